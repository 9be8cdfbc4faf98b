/*
 * One named attribute value, as the filter criteria list in atr.
 */
package lab.mars.m2m.protocol.common;

public class m2m_attribute {
    public String name;
    public Object value;
}
