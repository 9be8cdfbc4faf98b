package lab.mars.m2m.reflection;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.esotericsoftware.reflectasm.FieldAccess;

import lab.mars.m2m.protocol.resource.m2m_resource;

/**
 * Reads and writes a resource's attributes by field name.
 */
public class ResourceReflection {
    /**
     * @return the non-null fields of the resource by name
     */
    public static Map<String, Object> serialize(Object resource) {
        FieldAccess access = KryoConfiguration.get(resource.getClass()).fieldAccess;
        Map<String, Object> attributes = new LinkedHashMap<>();
        for (int i = 0; i < access.getFieldCount(); i++)
            if (access.get(resource, i) != null)
                attributes.put(access.getFieldNames()[i], access.get(resource, i));
        return attributes;
    }

    /**
     * Copies the non-null fields of source into target, an object of the same class.
     */
    public static void partialUpdate(Object target, Object source) {
        FieldAccess access = KryoConfiguration.get(source.getClass()).fieldAccess;
        for (int i = 0; i < access.getFieldCount(); i++)
            if (access.get(source, i) != null)
                access.set(target, i, access.get(source, i));
    }

    /**
     * @return the resource itself for an empty set of keys, else a resource of the same class
     * holding only the named fields; names the class lacks are left out
     */
    public static m2m_resource partialRetrieve(m2m_resource resource, Set<String> keys) {
        if (keys.isEmpty()) return resource;
        KryoConfiguration.ClassAccess access = KryoConfiguration.get(resource.getClass());
        m2m_resource part = newInstance(resource.getClass());
        for (String key : keys)
            try {
                int i = access.fieldIndex.get(key);
                access.fieldAccess.set(part, i, access.fieldAccess.get(resource, i));
            } catch (IllegalArgumentException e) {
                // the resource has no such attribute
            }
        return part;
    }

    /**
     * @return a new object of the class, made by its no-argument constructor
     */
    public static <T> T newInstance(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make a " + type.getName(), e);
        }
    }
}
