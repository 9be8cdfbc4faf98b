package lab.mars.m2m.protocol.resource;

/**
 * A content instance: its content size (cs) and content format (cnf).
 */
public class m2m_ContentInstance extends m2m_regularResource {
    public Integer cs;
    public String cnf;
}
