/*
 * A key of one name, whose text is that name alone.
 */
package lab.mars.m2m.nami.util.registry;

public class StringKey implements Key {
    public final String key;

    public StringKey(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}
