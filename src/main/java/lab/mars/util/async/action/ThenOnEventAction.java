package lab.mars.util.async.action;

/**
 * A step that takes each value and adds none.
 */
public interface ThenOnEventAction {
    void act(Object value);
}
