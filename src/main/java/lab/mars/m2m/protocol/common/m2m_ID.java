/*
 * Wraps the request id text that m2m_req and m2m_rsp carry in rqi.
 */
package lab.mars.m2m.protocol.common;

/**
 * A request id.
 */
public class m2m_ID {
    public String value;

    public m2m_ID(String value) {
        this.value = value;
    }
}
