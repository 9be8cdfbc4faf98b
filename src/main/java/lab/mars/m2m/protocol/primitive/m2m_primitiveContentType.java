/*
 * The content of a request or response, held as any object.
 */
package lab.mars.m2m.protocol.primitive;

public class m2m_primitiveContentType {
    public Object value;
}
