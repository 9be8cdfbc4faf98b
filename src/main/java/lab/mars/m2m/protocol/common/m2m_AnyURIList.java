/*
 * A list of URI texts, kept in reference.
 */
package lab.mars.m2m.protocol.common;

import java.util.List;

public class m2m_AnyURIList {
    public List<String> reference;
}
