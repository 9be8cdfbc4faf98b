/*
 * Delete event subtype with no extra data, so handlers can tell it apart only by its type.
 */
package lab.mars.m2m.util.event;

import lab.mars.m2m.resource.common.ResourceAgent;

public class ParentUnwareDeleteEvent extends DeleteEvent {
    public ParentUnwareDeleteEvent(ResourceAgent resourceAgent) {
        super(resourceAgent);
    }
}
