/*
 * Event carrying the resource agent being deleted, in a final public field that subclasses
 * inherit.
 */
package lab.mars.m2m.util.event;

import lab.mars.m2m.nami.core.task.Event;
import lab.mars.m2m.resource.common.ResourceAgent;

public class DeleteEvent implements Event {
    public final ResourceAgent resourceAgent;

    public DeleteEvent(ResourceAgent resourceAgent) {
        this.resourceAgent = resourceAgent;
    }
}
