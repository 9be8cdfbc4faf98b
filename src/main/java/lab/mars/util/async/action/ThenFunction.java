package lab.mars.util.async.action;

/**
 * A step that runs once the step before is done; it takes no value, and what it returns is the
 * next value (the values of a returned AsyncStream come next instead).
 */
public interface ThenFunction {
    Object apply();
}
