/*
 * Event pairing the resource agent whose attributes changed with a resource object holding the
 * updated part. Both fields are final and are set once in the constructor.
 */
package lab.mars.m2m.util.event;

import lab.mars.m2m.nami.core.task.Event;
import lab.mars.m2m.protocol.resource.m2m_resource;
import lab.mars.m2m.resource.common.ResourceAgent;

public class UpdateMainAttributeEvent implements Event {
    public final ResourceAgent resourceAgent;
    public final m2m_resource updatedPart;

    public UpdateMainAttributeEvent(ResourceAgent resourceAgent, m2m_resource updatedPart) {
        this.resourceAgent = resourceAgent;
        this.updatedPart = updatedPart;
    }
}
