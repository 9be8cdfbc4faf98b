/*
 * Event carrying a reference to a removed child resource in one final public field.
 */
package lab.mars.m2m.util.event;

import lab.mars.m2m.nami.core.task.Event;
import lab.mars.m2m.protocol.common.m2m_childResourceRef;

public class DeletionOfChildEvent implements Event {
    public final m2m_childResourceRef ref;

    public DeletionOfChildEvent(m2m_childResourceRef ref) {
        this.ref = ref;
    }
}
