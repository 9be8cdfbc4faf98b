package lab.mars.m2m.nami.core.task;

/**
 * A function sent to an agent and run there; an AsyncStream answer is waited for and its value is
 * the answer.
 */
public interface RPCFunction<T> {
    Object call(T agent);
}
