package lab.mars.m2m.protocol.resource;

import java.util.Date;
import java.util.List;

/**
 * The attributes every resource has: its id (ri), type (ty), creation and last modification times
 * (ct, lt) and labels (lbl).
 */
public class m2m_resource {
    public String ri;
    public Integer ty;
    public Date ct;
    public Date lt;
    public List<String> lbl;
}
