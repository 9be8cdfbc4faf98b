package lab.mars.m2m.persistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.esotericsoftware.reflectasm.FieldAccess;

import lab.mars.m2m.nami.core.OmniAgent;
import lab.mars.m2m.nami.core.Result;
import lab.mars.m2m.protocol.HasChildren;
import lab.mars.m2m.protocol.common.m2m_childResourceRef;
import lab.mars.m2m.reflection.KryoConfiguration;
import lab.mars.m2m.reflection.ResourceReflection;

/**
 * The store behind every resource, placed at Setting.database_addr. It keeps in memory each
 * resource's attributes by resource id, and each resource's child refs. Every call answers a
 * Result, successful when the id was held (create always is).
 */
public class DBAgent extends OmniAgent {
    private final Map<String, Map<String, Object>> attributes = new HashMap<>();
    private final Map<String, List<m2m_childResourceRef>> children = new HashMap<>();

    /**
     * @param attributes the resource's attributes by name; its id is the "ri" one
     */
    public Result create(Class<?> type, Map<String, Object> attributes) {
        String id = (String) attributes.get("ri");
        this.attributes.put(id, new HashMap<>(attributes));
        return Result.result(true, id);
    }

    /**
     * Merges the attributes into those held.
     */
    public Result update(Class<?> type, String id, Map<String, Object> attributes) {
        Map<String, Object> held = this.attributes.get(id);
        if (held != null) held.putAll(attributes);
        return Result.result(held != null, id);
    }

    public Result delete(Class<?> type, String id) {
        children.remove(id);
        return Result.result(attributes.remove(id) != null, id);
    }

    public Result addChild(String id, m2m_childResourceRef ref) {
        children.computeIfAbsent(id, k -> new ArrayList<>()).add(ref);
        return Result.result(true, id);
    }

    public Result removeChild(String id, String uri) {
        List<m2m_childResourceRef> refs = children.get(id);
        return Result.result(refs != null && refs.removeIf(ref -> ref.v.equals(uri)), id);
    }

    public Result removeChildren(String id) {
        return Result.result(children.remove(id) != null, id);
    }

    /**
     * @param main     whether to fill in the main attributes
     * @param children whether to fill in the child refs
     * @return Result(true, r), r a new resource of the type holding what was asked, or
     * Result(false, null) for an id not held
     */
    public Result retrieve(Class<?> type, String id, boolean main, boolean children) {
        Map<String, Object> held = attributes.get(id);
        if (held == null) return Result.result(false, null);
        Object resource = ResourceReflection.newInstance(type);
        if (main) {
            FieldAccess access = KryoConfiguration.get(type).fieldAccess;
            held.forEach((name, value) -> access.set(resource, access.getIndex(name), value));
        }
        if (children)
            for (m2m_childResourceRef ref : this.children.getOrDefault(id, List.of()))
                ((HasChildren) resource).add(ref);
        return Result.result(true, resource);
    }
}
