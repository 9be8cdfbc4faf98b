package lab.mars.m2m.nami.util.registry;

public class Keys {
    /**
     * "a" gives a StringKey, "a/b/c" a HierarchyKey whose my is "c"; a leading "/" is skipped.
     * Text with an empty name in it is no key and gives null.
     */
    public static Key decode(String text) {
        if (text.startsWith("/")) text = text.substring(1);
        int cut = text.lastIndexOf('/');
        if (cut < 0) return text.isEmpty() ? null : new StringKey(text);
        Key parent = decode(text.substring(0, cut));
        String my = text.substring(cut + 1);
        return parent == null || my.isEmpty() ? null : new HierarchyKey(parent, my);
    }
}
