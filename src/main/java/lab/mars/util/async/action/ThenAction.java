package lab.mars.util.async.action;

/**
 * A step that runs once the step before is done; it takes no value and adds none.
 */
public interface ThenAction {
    void act();
}
