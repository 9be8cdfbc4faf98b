/*
 * Builds a running example of the resource agents: it places one shared DBAgent and a root
 * ContainerAgent, then drives creates, retrieves, discoveries, an update with a watcher, and
 * deletes through the agents' async methods. The static helpers build requests and sample content
 * instances. They also run jobs on a child's agent by sending a function from the root, then wait
 * for and print the responses. The test classes import these helpers. They rely on root placing
 * the store only once and on req numbering every request from one counter.
 */
package lab.mars.m2m.example;

import java.util.Date;
import java.util.List;

import lab.mars.m2m.nami.core.AgentID;
import lab.mars.m2m.nami.core.Message;
import lab.mars.m2m.nami.core.OmniAgent;
import lab.mars.m2m.nami.core.Result;
import lab.mars.m2m.nami.core.task.RPCFunction;
import lab.mars.m2m.nami.core.task.Task;
import lab.mars.m2m.nami.util.registry.StringKey;
import lab.mars.m2m.persistence.DBAgent;
import lab.mars.m2m.protocol.common.m2m_AnyURIList;
import lab.mars.m2m.protocol.common.m2m_ID;
import lab.mars.m2m.protocol.common.m2m_childResourceRef;
import lab.mars.m2m.protocol.common.m2m_filterCriteria;
import lab.mars.m2m.protocol.informal.PartialRetrieve;
import lab.mars.m2m.protocol.primitive.m2m_primitiveContentType;
import lab.mars.m2m.protocol.primitive.m2m_req;
import lab.mars.m2m.protocol.primitive.m2m_rsp;
import lab.mars.m2m.protocol.resource.m2m_ContentInstance;
import lab.mars.m2m.protocol.resource.m2m_regularResource;
import lab.mars.m2m.protocol.resource.m2m_resource;
import lab.mars.m2m.reflection.ResourceReflection;
import lab.mars.m2m.resource.common.ResourceAgent;
import lab.mars.m2m.resource.common.ResourceURL;
import lab.mars.m2m.util.Setting;
import lab.mars.m2m.util.event.UpdateMainAttributeEvent;
import lab.mars.util.async.AsyncStream;
import lab.mars.util.async.action.ThenOnEventAction;
import lab.mars.util.async.action.ThenOnEventFunction;

/**
 * Plays the platform that uses this library: places the DBAgent and a root container, and runs
 * each job on them, printing the responses.
 */
public class Example {
    /**
     * Set by the first call to root and shared by every root placed afterwards; stays null until
     * then.
     */
    private static DBAgent store;
    /**
     * Counts requests across the whole run, so request ids never repeat between roots or tests.
     */
    private static int requests;

    public static void main(String[] args) {
        ContainerAgent root = root("root");
        // The created child's id lands under the root's path, for example "/root/…", and is the
        // target of the later per-child jobs.
        String first = ref(show("create", root.createChildAsync(req(4, reading("celsius", 21, "temperature")))));
        show("create", root.createChildAsync(req(4, reading("percent", 40, "humidity"))));
        // A bare m2m_resource with type 2 is answered with Create_error_no_privilege, as the tests
        // expect.
        show("create of an unsupported type", root.createChildAsync(req(2, new m2m_resource())));
        // No content means no partial list, so the whole container comes back, including its ch.
        show("retrieve the root", root.retrieveAsync(req(null, null)));
        show("retrieve lbl and cs of " + first, on(root, first, agent -> agent.retrieveAsync(req(null, partial("lbl", "cs")))));
        // The extra "kitchen" label does not stop the temperature discovery below from matching
        // this reading.
        show("create", root.createChildAsync(req(4, reading("celsius", 22, "temperature", "kitchen"))));
        // Lists the ids of the children whose labels include "temperature", here the first reading
        // and the kitchen one, in creation order.
        show("discover label temperature", root.retrieveAsync(discovery(null, "temperature")));
        // Three readings exist, so the limit cuts the list to two ids.
        show("discover at most 2", root.retrieveAsync(discovery(2, null)));
        // Installs a task on the first child's agent that answers each main-attribute update with
        // the new labels; each answer comes back to root's stream and is printed.
        root.sendAsync(ResourceURL.parse(first).agentID, -1, new Task().when(UpdateMainAttributeEvent.class)
                        .act(event -> ((UpdateMainAttributeEvent) event).updatedPart.lbl))
                .then((ThenOnEventAction) output -> System.out.println("watcher of " + first + " got " + ((Message) output).data))
                .end();
        // Only lbl is set; fields left null keep their stored values, as the update test shows cs
        // staying at 21.
        m2m_ContentInstance labels = new m2m_ContentInstance();
        labels.lbl = List.of("temperature", "outdoor");
        show("update lbl of " + first, on(root, first, agent -> agent.updateMainAttributeAsync(req(null, labels))));
        show("retrieve lbl of " + first, on(root, first, agent -> agent.retrieveAsync(req(null, partial("lbl")))));
        show("delete " + first, on(root, first, agent -> agent.deleteAsync(req(null, null), true)));
        // The deleted reading drops out of the root's ch, leaving the humidity and kitchen
        // readings.
        show("retrieve ch of the root", root.retrieveAsync(req(null, partial("ch"))));
        show("delete the root", root.deleteAsync(req(null, null), true));
    }

    /**
     * Places the DBAgent at Setting.database_addr, once, and a root container at the name.
     */
    public static ContainerAgent root(String name) {
        // The assignment inside the call makes the null check true only once, so a second root
        // reuses the same store rather than placing another at the same address.
        if (store == null) OmniAgent.place(Setting.database_addr, store = new DBAgent());
        // The root's record is stored as "/" plus the name, which the tests read back as "/create"
        // or "/set".
        return place(name, new ContainerAgent(null, new Container()));
    }

    /**
     * Places a top agent at the name.
     */
    public static <A extends OmniAgent> A place(String name, A agent) {
        // The boolean that place returns is not checked here.
        OmniAgent.place(new AgentID(new StringKey(name)), agent);
        return agent;
    }

    public static DBAgent store() {
        return store;
    }

    /**
     * Gives a new resource its id, type and times, and a regular one an expiry a day on; a
     * recovered resource is taken as stored.
     */
    static <R extends m2m_resource> R stamp(R ref, String ri, int ty, boolean recover) {
        // Recovery keeps the id, type and times the resource already carries and skips the expiry
        // too.
        if (recover) return ref;
        ref.ri = ri;
        ref.ty = ty;
        // ct and lt share one Date, so a fresh resource starts with equal creation and
        // modification times.
        ref.ct = ref.lt = new Date();
        // An expiry the caller already set is kept. Otherwise, for example, ct at 10:00 gives et
        // at 10:00 the next day, since 86,400,000 ms is 24 × 60 × 60 × 1000.
        if (ref instanceof m2m_regularResource regular && regular.et == null)
            regular.et = new Date(ref.ct.getTime() + 86_400_000L);
        return ref;
    }

    public static m2m_req req(Integer ty, Object content) {
        m2m_req req = new m2m_req();
        // Pre-increment makes the first id "req1"; show prints it to match responses to jobs.
        req.rqi = new m2m_ID("req" + ++requests);
        req.ty = ty;
        // pc stays null without content; agents then treat a retrieve as asking for the whole
        // resource, and show prints no value.
        if (content != null) {
            req.pc = new m2m_primitiveContentType();
            req.pc.value = content;
        }
        return req;
    }

    public static m2m_ContentInstance reading(String cnf, int cs, String... labels) {
        m2m_ContentInstance reading = new m2m_ContentInstance();
        reading.cnf = cnf;
        reading.cs = cs;
        // An empty label list when no labels are passed; List.of rejects a null label.
        reading.lbl = List.of(labels);
        return reading;
    }

    /**
     * A discovery of at most lim children (any number if null), with the label if one is given.
     */
    public static m2m_req discovery(Integer lim, String label) {
        m2m_req req = req(null, null);
        req.fc = new m2m_filterCriteria();
        // Turns a retrieve into a listing of matching child ids, returned as an m2m_AnyURIList.
        req.fc.fu = "discovery";
        req.fc.lim = lim;
        // A null label leaves lbl unset, so labels do not narrow the result.
        req.fc.lbl = label == null ? null : List.of(label);
        return req;
    }

    public static PartialRetrieve partial(String... attributes) {
        PartialRetrieve partial = new PartialRetrieve();
        // Names the resource lacks, such as "xyz" or "ch" on a content instance, are skipped, and
        // unnamed attributes come back null.
        partial.attributes = List.of(attributes);
        return partial;
    }

    /**
     * Runs a job on the agent of the resource, as the platform does, by a function sent from root.
     *
     * @return a stream holding the job's result
     */
    public static AsyncStream on(OmniAgent root, String ri, RPCFunction<ResourceAgent> job) {
        // The resource id parses to the address of the agent holding it. The job runs there, and
        // the reply Message is unwrapped so awaiting gives the job's own value, for example the id
        // from getResourceID.
        return root.sendFuncAsync(ResourceURL.parse(ri).agentID, -1, job)
                .then((ThenOnEventFunction) answer -> ((Message) answer).data);
    }

    public static String ref(m2m_rsp rsp) {
        // Expects a successful create response, whose content is the child reference; v is the new
        // child's id.
        return ((m2m_childResourceRef) rsp.pc.value).v;
    }

    /**
     * Waits for a job's response.
     */
    public static m2m_rsp rsp(AsyncStream job) {
        // await yields a Result whose data is the agent's response.
        return (m2m_rsp) ((Result) OmniAgent.await(job)).data;
    }

    /**
     * Waits for the job's response and prints it.
     *
     * @return the response
     */
    static m2m_rsp show(String job, AsyncStream stream) {
        m2m_rsp rsp = rsp(stream);
        Object value = rsp.pc == null ? null : rsp.pc.value;
        // Resources print through ResourceReflection.serialize and discovery lists as their bare
        // reference lists, giving lines like "req5 retrieve the root: <rsc> <value>".
        if (value instanceof m2m_resource) value = ResourceReflection.serialize(value);
        else if (value instanceof m2m_AnyURIList) value = ((m2m_AnyURIList) value).reference;
        System.out.println(rsp.rqi.value + " " + job + ": " + rsp.rsc + (value == null ? "" : " " + value));
        return rsp;
    }
}
