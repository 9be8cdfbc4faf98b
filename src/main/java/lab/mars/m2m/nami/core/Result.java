/*
 * Pairs a success flag with its data: addHierarchyAsync answers the placed child, and DBAgent the
 * resource or id.
 */
package lab.mars.m2m.nami.core;

public class Result {
    public final boolean success;
    public final Object data;

    private Result(boolean success, Object data) {
        this.success = success;
        this.data = data;
    }

    public static Result result(boolean success, Object data) {
        return new Result(success, data);
    }
}
