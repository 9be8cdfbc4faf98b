package lab.mars.m2m.protocol.primitive;

import lab.mars.m2m.protocol.common.m2m_ID;
import lab.mars.m2m.protocol.enumeration.m2m_responseStatusCodeType;

/**
 * A response: the request's id (rqi), the status code (rsc) and content (pc).
 */
public class m2m_rsp {
    public m2m_ID rqi;
    public m2m_responseStatusCodeType rsc;
    public m2m_primitiveContentType pc;

    public m2m_rsp() {
    }

    public m2m_rsp(m2m_ID rqi, m2m_responseStatusCodeType rsc, m2m_primitiveContentType pc) {
        this.rqi = rqi;
        this.rsc = rsc;
        this.pc = pc;
    }
}
