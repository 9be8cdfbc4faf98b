package lab.mars.m2m.nami.util.registry;

/**
 * The key of a child agent: its parent's key and its own name, as text "parent/my".
 */
public class HierarchyKey implements Key {
    public final Key parent;
    public final String my;

    public HierarchyKey(Key parent, String my) {
        this.parent = parent;
        this.my = my;
    }

    @Override
    public String toString() {
        return parent + "/" + my;
    }
}
