package lab.mars.util.async.action;

/**
 * A step that takes each value; what it returns is the next value (the values of a returned
 * AsyncStream come next instead).
 */
public interface ThenOnEventFunction {
    Object apply(Object value);
}
