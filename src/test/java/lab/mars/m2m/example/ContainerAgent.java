/*
 * The example's agent for a container resource: it builds its resource through Example.stamp with
 * its own id and type 3, says it may have children, accepts the types 3 and 4, and turns a newborn
 * of either type into a child agent under its own URL.
 */
package lab.mars.m2m.example;

import lab.mars.m2m.nami.core.Result;
import lab.mars.m2m.protocol.resource.m2m_ContentInstance;
import lab.mars.m2m.protocol.resource.m2m_resource;
import lab.mars.m2m.resource.common.ResourceAgent;
import lab.mars.m2m.resource.common.ResourceURL;
import lab.mars.util.async.AsyncStream;

/**
 * The agent of a container: it holds containers (type 3) and content instances (type 4).
 */
public class ContainerAgent extends ResourceAgent<Container> {
    public ContainerAgent(ResourceURL parentURL, Container ref) {
        super(parentURL, ref);
    }

    @Override
    protected Container createThisResource(String pri, Container ref, boolean recover) {
        return Example.stamp(ref, getResourceID(), resourceType(), recover);
    }

    @Override
    protected int resourceType() {
        return 3;
    }

    @Override
    protected Class<Container> getResourceClass() {
        return Container.class;
    }

    @Override
    protected boolean support(Integer resource_type) {
        // The Integer is unboxed for the comparison, so a null type throws here instead of
        // answering false.
        return resource_type == 3 || resource_type == 4;
    }

    @Override
    protected boolean canHaveChildren() {
        return true;
    }

    @Override
    protected AsyncStream validateAndCreateAsync(int ty, m2m_resource newborn) {
        // Type 3 gets a ContainerAgent and any other type a ContentInstanceAgent; the newborn's
        // class must fit that choice, or the cast throws.
        ResourceAgent child = ty == 3 ? new ContainerAgent(myURL, (Container) newborn)
                : new ContentInstanceAgent(myURL, (m2m_ContentInstance) newborn);
        // The answer is always Result(true, child), ready at once; this method does not place the
        // child.
        return AsyncStream.instantAsync(Result.result(true, child));
    }
}
