package lab.mars.m2m.reflection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.esotericsoftware.reflectasm.FieldAccess;

/**
 * Field access to the non-private fields of a class and its superclasses, made once a class.
 */
public class KryoConfiguration {
    private static final Map<Class<?>, ClassAccess> accesses = new ConcurrentHashMap<>();

    public static ClassAccess get(Class<?> type) {
        return accesses.computeIfAbsent(type, ClassAccess::new);
    }

    public static class ClassAccess {
        public final FieldAccess fieldAccess;
        public final FieldIndex fieldIndex;

        private ClassAccess(Class<?> type) {
            fieldAccess = FieldAccess.get(type);
            fieldIndex = new FieldIndex(fieldAccess);
        }
    }

    public static class FieldIndex {
        private final FieldAccess fieldAccess;

        private FieldIndex(FieldAccess fieldAccess) {
            this.fieldAccess = fieldAccess;
        }

        /**
         * @return the index of the named field
         * @throws IllegalArgumentException for a name the class lacks
         */
        public int get(String name) {
            return fieldAccess.getIndex(name);
        }
    }
}
