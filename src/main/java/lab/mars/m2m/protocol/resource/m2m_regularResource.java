package lab.mars.m2m.protocol.resource;

import java.util.Date;

/**
 * A resource that expires at et.
 */
public class m2m_regularResource extends m2m_resource {
    public Date et;
}
