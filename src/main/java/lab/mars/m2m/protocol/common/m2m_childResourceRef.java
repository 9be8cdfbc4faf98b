package lab.mars.m2m.protocol.common;

import lab.mars.m2m.protocol.resource.m2m_resource;

/**
 * A reference to a child resource; v is the child's resource id.
 */
public class m2m_childResourceRef {
    public String v;

    public m2m_childResourceRef(m2m_resource child) {
        this.v = child.ri;
    }

    @Override
    public String toString() {
        return v;
    }
}
