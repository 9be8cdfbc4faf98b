/*
 * The example's agent for a content instance: it builds its resource through Example.stamp with
 * its own id and type 4, and names m2m_ContentInstance as its resource class.
 */
package lab.mars.m2m.example;

import lab.mars.m2m.protocol.resource.m2m_ContentInstance;
import lab.mars.m2m.resource.common.ResourceAgent;
import lab.mars.m2m.resource.common.ResourceURL;

/**
 * The agent of a content instance.
 */
public class ContentInstanceAgent extends ResourceAgent<m2m_ContentInstance> {
    public ContentInstanceAgent(ResourceURL parentURL, m2m_ContentInstance ref) {
        super(parentURL, ref);
    }

    @Override
    protected m2m_ContentInstance createThisResource(String pri, m2m_ContentInstance ref, boolean recover) {
        return Example.stamp(ref, getResourceID(), resourceType(), recover);
    }

    @Override
    protected int resourceType() {
        // The type 4 that ContainerAgent accepts for content instances, next to its own type 3.
        return 4;
    }

    @Override
    protected Class<m2m_ContentInstance> getResourceClass() {
        return m2m_ContentInstance.class;
    }
}
