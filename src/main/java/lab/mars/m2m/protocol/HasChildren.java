package lab.mars.m2m.protocol;

import java.util.List;

import lab.mars.m2m.protocol.common.m2m_childResourceRef;

/**
 * A resource holding references to its children.
 */
public interface HasChildren {
    /**
     * @return a list of the refs that the caller may change, null or empty when there are none
     */
    List<m2m_childResourceRef> children();

    void add(m2m_childResourceRef ref);

    /**
     * Removes the refs with the same v.
     */
    void remove(m2m_childResourceRef ref);
}
