package lab.mars.m2m.protocol.primitive;

import lab.mars.m2m.protocol.common.m2m_ID;
import lab.mars.m2m.protocol.common.m2m_filterCriteria;

/**
 * A request: its id (rqi), the resource type to create (ty), content (pc) and filter criteria (fc).
 */
public class m2m_req {
    public m2m_ID rqi;
    public Integer ty;
    public m2m_primitiveContentType pc;
    public m2m_filterCriteria fc;
}
