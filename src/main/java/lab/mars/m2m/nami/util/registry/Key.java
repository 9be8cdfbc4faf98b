package lab.mars.m2m.nami.util.registry;

/**
 * The name of an agent; its text (toString) tells it apart.
 */
public interface Key {
}
