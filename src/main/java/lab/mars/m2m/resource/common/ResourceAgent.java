package lab.mars.m2m.resource.common;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lab.mars.m2m.nami.core.AgentID;
import lab.mars.m2m.nami.core.Message;
import lab.mars.m2m.nami.core.OmniAgent;
import lab.mars.m2m.nami.core.Result;
import lab.mars.m2m.nami.core.cluster.serializer.annotation.NamiSerializable;
import lab.mars.m2m.nami.core.task.RPCFunction;
import lab.mars.m2m.nami.core.task.Task;
import lab.mars.m2m.nami.util.registry.HierarchyKey;
import lab.mars.m2m.nami.util.registry.Key;
import lab.mars.m2m.nami.util.registry.Keys;
import lab.mars.m2m.persistence.DBAgent;
import lab.mars.m2m.protocol.HasChildren;
import lab.mars.m2m.protocol.common.m2m_AnyURIList;
import lab.mars.m2m.protocol.common.m2m_ID;
import lab.mars.m2m.protocol.common.m2m_childResourceRef;
import lab.mars.m2m.protocol.common.m2m_filterCriteria;
import lab.mars.m2m.protocol.enumeration.m2m_responseStatusCodeType;
import lab.mars.m2m.protocol.informal.PartialRetrieve;
import lab.mars.m2m.protocol.primitive.m2m_primitiveContentType;
import lab.mars.m2m.protocol.primitive.m2m_req;
import lab.mars.m2m.protocol.primitive.m2m_rsp;
import lab.mars.m2m.protocol.resource.m2m_resource;
import lab.mars.m2m.reflection.ResourceReflection;
import lab.mars.m2m.util.Setting;
import lab.mars.m2m.util.Utils;
import lab.mars.m2m.util.event.CreationOfChildEvent;
import lab.mars.m2m.util.event.DeleteEvent;
import lab.mars.m2m.util.event.DeletionOfChildEvent;
import lab.mars.m2m.util.event.ParentKnownDeleteEvent;
import lab.mars.m2m.util.event.ParentUnwareDeleteEvent;
import lab.mars.m2m.util.event.UpdateMainAttributeEvent;
import lab.mars.util.async.AsyncStream;
import lab.mars.util.async.action.ThenAction;
import lab.mars.util.async.action.ThenFunction;
import lab.mars.util.async.action.ThenOnEventAction;
import lab.mars.util.async.action.ThenOnEventFunction;

public abstract class ResourceAgent<R extends m2m_resource> extends OmniAgent {
    public static class briefResourceInfo {
        public String ri;
        public int ty;

        public briefResourceInfo(String ri, int ty) {
            this.ty = ty;
            this.ri = ri;
        }
    }
    ///////////////////create request//////////////////

    /**
     * default handler for DeleteEvent.
     * just return a instant AsyncStream
     */
    public static final Task.Function defaultChildDeletionTask = ((Task.Function & Serializable) (given) -> {
        // Answers the deleted agent's id and type at once; by default this is the object
        // childRemovedUpdate receives.
        ResourceAgent r = ((DeleteEvent) given).resourceAgent;
        return AsyncStream.instantAsync(new briefResourceInfo(r.getResourceID(), r.resourceType()));
    });


    ////////////////////////////////////////

    private static boolean recover = false;

    /**
     * The recover flag is static, so beginRecover and endRecover switch recovery on and off for
     * every ResourceAgent at once. While it is set, DB writes and update events are skipped.
     */
    public static boolean isRecovering() {
        return recover;
    }

    public static void beginRecover() {
        recover = true;
    }

    public static void endRecover() {
        recover = false;
    }

    /**
     * get the resource id of an agent, the id is actually the url of this agent
     *
     * @return resource id
     */
    public String getResourceID() {
        return myURL.toString();
    }

    ////////////////////////////////////////////

    public ResourceURL parentURL;

    @NamiSerializable
    protected ResourceURL myURL;

    @NamiSerializable
    protected SoftReference<R> resourceRef;


    /**
     * called when creating the resource.
     *
     * @param pri     url of the parent, null if there is none
     * @param ref     resource ref
     * @param recover when recovering, we copy back states from DBAgent
     * @return return proper resource for the agent.
     */
    protected R createThisResource(String pri, R ref, boolean recover) {
        return null;
    }

    /**
     * return the resource type of the resource.
     *
     * @return resource type
     */
    protected int resourceType() {
        return -1;
    }

    /**
     * Constructors for creating a resource.
     *
     * @param parentURL url of parent. If it is top ResourceAgent, put as null
     * @param ref       resource of the agent. It is handed to <code>createThisResource</code> when the agent enrolls
     */
    public ResourceAgent(ResourceURL parentURL, R ref) {
        // ref is only held until enroll, which passes it to createThisResource together with the
        // recover flag.
        this.dbRef = ref;
        this.parentURL = parentURL;
        enable_task();
    }

    /**
     * Called before onBirth.
     * Here, subclass may need to create resource if there's no resource available.
     */
    protected void enroll() {
        // getResourceID reads myURL, which is first set here, so calling it before enroll fails on
        // the null myURL.
        myURL = new ResourceURL(myID);
        // The same resource goes to dbRef, to be written in onBirth, and to oneTimeRef, for the
        // create response. If createThisResource returns null, neither is set and the cache stays
        // empty.
        dbRef = oneTimeRef = createThisResource(parentURL != null ? parentURL.toString() : null, dbRef, recover);
        if (dbRef != null) {
            // A resource just created holds all its main attributes, so the cache starts synced
            // for them. Children are never marked synced here.
            mainAttrSynced = true;
            resourceRef = new SoftReference<>(dbRef);
        }
    }

    private boolean mainAttrSynced = false;
    private boolean childrenAttrSynced = false;

    @NamiSerializable
    protected R dbRef = null;

    @NamiSerializable
    private R oneTimeRef = null;

    @Override
    public void onBirth() {
        super.onBirth();
        /*
          If we are recovering, there should NOT be any attributes that needed to be inserted into DB.
         */
        if (!recover) {
            // A fresh agent writes its resource with DBAgent.create exactly once. dbRef is cleared
            // inside the function, so the resource is not kept after that write.
            if (dbRef != null)
                db((RPCFunction & Serializable) given -> {
                    R tempRef = dbRef;
                    dbRef = null;
                    return ((DBAgent) given).create(tempRef.getClass(), ResourceReflection.serialize(tempRef));
                });
        } else
            dbRef = null;
    }

    /**
     * The referred resource when a agent creates the the corresponding resource.
     * Actually, it is only serialized by ResourceReflection and then sent to DBAgent.
     * Thus, we need not to save the resource into memory.
     * Also, we provide this method for the convenience of the resource text generation when responding to the create request.
     * This method should only be called on the action of responding to create requests(since the resource is only used once).
     * And anywhere else, the proper method to access the resource is <code>getResourceAsync()</code>.
     * @return resource
     */
    public R oneTimeRef() {
        // The resource is handed out once; every later call returns null, so only the create
        // response can use it.
        if (oneTimeRef != null) {
            R tempRef = oneTimeRef;
            oneTimeRef = null;
            return tempRef;
        } else return null;
    }
    //////////////////////// interfaces to overridden for create/////////////

    /**
     * Methods for creating child resource.
     *
     * @param req request for creation
     * @return AsyncStream stream executed async. If the ResourceAgent of this type can NOT create any child resource, the stream holds a Create_error_no_privilege response.
     */
    public AsyncStream createChildAsync(final m2m_req req) {
        if (!canCreateChildResource()) {
            final m2m_rsp rsp = new m2m_rsp(req.rqi, m2m_responseStatusCodeType.Create_error_no_privilege, null);
            return AsyncStream.instantAsync(Result.result(true, rsp));
        }
        return createChildResourceAsync(req);
    }

    private AsyncStream createChildResourceAsync(final m2m_req req) {
        // Unsupported types get Create_error_no_privilege without validateAndCreateAsync being
        // called.
        if (!support(req.ty)) return AsyncStream.instantAsync(createResult(req.rqi, null));
        final m2m_resource refResource = (m2m_resource) req.pc.value;

        return validateAndCreateAsync(req.ty, refResource)
                .then((ThenOnEventFunction) given -> {
                    Result result = (Result) given;
                    if (!result.success)
                        return AsyncStream.instantAsync(createResult(req.rqi, (m2m_responseStatusCodeType) result.data));
                    ResourceAgent toCreate = (ResourceAgent) result.data;
                    // During recovery the child is registered under the id taken from the
                    // HierarchyKey decoded from the resource's ri, not under a new one. An ri that
                    // does not decode to a HierarchyKey answers Create_error_no_privilege.
                    if (recover) {
                        Key k = Keys.decode(refResource.ri);
                        if (k instanceof HierarchyKey && toCreate != null) {
                            return addHierarchyAsync(toCreate, ((HierarchyKey) k).my.toString())
                                    .then((ThenOnEventFunction) next -> {
                                        Result r = ((Result) next);
                                        if (!r.success)
                                            return AsyncStream.instantAsync(createResult(req, null));
                                        ResourceAgent createdAgent = (ResourceAgent) r.data;
                                        // oneTimeRef() is consumed here to build the child ref, so
                                        // the child cannot hand its resource out again.
                                        return updateChildrenAttributeForCreationAsync(createdAgent.ID(), createdAgent.oneTimeRef(), req);
                                    });
                        } else {
                            return AsyncStream.instantAsync(createResult(req, null));
                        }
                    } else {
                        // Outside recovery, a successful validation that yields no agent still
                        // answers Create_error_no_privilege.
                        if (toCreate == null) return AsyncStream.instantAsync(createResult(req, null));
                        return addHierarchyAsync(toCreate)
                                .then((ThenOnEventFunction) n -> {
                                    Result p = (Result) n;
                                    if (!p.success)
                                        return AsyncStream.instantAsync(createResult(req, null));
                                    ResourceAgent createdAgent = (ResourceAgent) p.data;
                                    return updateChildrenAttributeForCreationAsync(createdAgent.ID(), createdAgent.oneTimeRef(), req);
                                });
                    }

                });
    }

    private AsyncStream updateChildrenAttributeForCreationAsync(AgentID childID, m2m_resource childResource, m2m_req req) {
        final m2m_childResourceRef ref = new m2m_childResourceRef(childResource);
        Task t = new Task();
        // This task makes the child report back when it is deleted without the parent asking. The
        // child runs actionForChildDeletion(ty), and the output reaches childRemovedUpdate.
        t.when(ParentUnwareDeleteEvent.class).act(actionForChildDeletion(req.ty));
        int ty = req.ty;
        // On that report the parent drops the child from its hierarchy and its children attribute,
        // applies childRemovedUpdate and then removes the child's tasks. None of this is waited
        // for here.
        sendAsync(childID, -1, t)
                .then((ThenOnEventAction) e -> {
                    //after child deleted
                    removeHierarchy(childID);
                    updateChildrenAttributeAsync(ref, false)
                            .then((ThenAction) () -> {
                                R updated = childRemovedUpdate(ty, ((Message) e).data);
                                updateMainAttribute(updated);
                                taskManager.removeAll(childID);
                            }).end();
                }).end();
        // The create response is built only after the child ref has been added to the children
        // attribute, and outside recovery also to DB.
        return updateChildrenAttributeAsync(ref, true)
                .then((ThenFunction) () -> {
                    R updated = childAddedUpdate(ty, childResource, recover);
                    updateMainAttribute(updated);
                    return createResult(req, ref);
                });
    }

    /**
     * Fills the response with the given status code, or Create_error_no_privilege if none is given.
     *
     * @param rsp response to master
     * @param rsc response status code type
     * @return result
     */
    protected Result createResult(m2m_rsp rsp, m2m_responseStatusCodeType rsc) {
        if (rsc == null)
            rsp.rsc = m2m_responseStatusCodeType.Create_error_no_privilege;
        else
            rsp.rsc = rsc;
        // The Result is successful even for error codes; the outcome lies only in rsp.rsc.
        return Result.result(true, rsp);
    }

    /**
     * Builds a response for a child creation that did not go through.
     *
     * @param rqi request id.
     * @param rsc response status code type, Create_error_no_privilege if null.
     * @return result
     */
    protected Result createResult(m2m_ID rqi, m2m_responseStatusCodeType rsc) {
        m2m_rsp rsp = new m2m_rsp();
        rsp.rqi = rqi;
        if (rsc == null)
            rsp.rsc = m2m_responseStatusCodeType.Create_error_no_privilege;
        else
            rsp.rsc = rsc;
        return Result.result(true, rsp);
    }

    /**
     * if method AsyncStream returned by <code>validateAndCreateAsync</code> is not null
     * and outputs a ResourceAgent to create, this method will be called to create response primitive for requests.
     *
     * @param req     request for creation
     * @param created newly created child resource.
     * @return result
     */
    protected Result createResult(m2m_req req, m2m_childResourceRef created) {
        m2m_rsp rsp = new m2m_rsp();
        rsp.rqi = req.rqi;
        if (created != null) {
            rsp.rsc = m2m_responseStatusCodeType.Success;
            rsp.pc = new m2m_primitiveContentType();
            rsp.pc.value = created;
        } else
            rsp.rsc = m2m_responseStatusCodeType.Create_error_no_privilege;
        return Result.result(true, rsp);
    }

    /**
     * to tell the caller of this agent whether it can create child resource.
     *
     * @return true if it is ok to create child resource asynchronously
     */
    protected boolean canCreateChildResource() {
        return true;
    }

    protected boolean support(Integer resource_type) {
        return false;
    }

    /**
     * after adding the child resource as my child, you may need to update your attribute.
     *
     * @param ty            the resource type of child
     * @param childResource the child resource.
     * @return updated self resource
     */
    protected R childAddedUpdate(int ty, m2m_resource childResource, boolean recover) {
        return null;
    }

    /**
     * after removing the child resource as my child, you may need to update your attribute.
     * This method will be called when the child have already removed itself
     *
     * @param ty          the resource type of child object
     * @param childObject result produced by the function from <code>actionForChildDeletion</code>
     * @return updated self resource
     */
    protected R childRemovedUpdate(int ty, Object childObject) {
        return null;
    }

    /**
     * Returns the function a child runs when it is deleted without its parent's knowledge.
     * Its output is handed to <code>childRemovedUpdate</code> as the result of the deletion.
     *
     * @param ty resource type
     * @return function producing the deletion result
     * @see Task.Function
     */
    protected Task.Function actionForChildDeletion(int ty) {
        return defaultChildDeletionTask;
    }

    /////////////////retrieve request////////////////

    /**
     * Validates a creation request and prepares the child agent.
     *
     * @param ty                 resource type of request. To tell you which type of resource to be created.
     * @param newborn req.pc.value.value. Newborn resource.
     * @return AsyncStream stream to execute. The final Object from the stream is Result. If result is successful, its data is the ResourceAgent to create; otherwise its data is the response status code.
     */
    protected AsyncStream validateAndCreateAsync(int ty, m2m_resource newborn) {
        return null;
    }

    /**
     * Get manipulations about attributes of this resource.
     *
     * @param req request to get attribute value
     * @return AsyncStream
     */
    public AsyncStream retrieveAsync(final m2m_req req) {
        final m2m_rsp rsp = new m2m_rsp();
        rsp.rqi = req.rqi;
        rsp.pc = new m2m_primitiveContentType();
        if (!canBeRetrieved()) {
            rsp.rsc = m2m_responseStatusCodeType.Retrieve_error_no_privilege;
            return AsyncStream.instantAsync(Result.result(false, rsp));
        }

        // When pc is present it must hold a PartialRetrieve. Its attribute list is copied into a
        // mutable set, which the remove below relies on.
        List<String> listkeys = req.pc != null ? ((PartialRetrieve) req.pc.value).attributes : null;
        Set<String> keys = listkeys == null ? null : Sets.newHashSet(listkeys);
        // retrieveValidation returns null to refuse the retrieve. The default turns a missing list
        // into the empty set, which means every attribute.
        final Set<String> _keys = retrieveValidation(keys);

        // Discovery is checked before the null-keys refusal, so it is served even when
        // retrieveValidation refuses the keys.
        if (null != req.fc && req.fc.fu != null && req.fc.fu.equalsIgnoreCase("discovery")) {
            return discoveryAsync(req, rsp);
        } else if (_keys == null) {
            rsp.rsc = m2m_responseStatusCodeType.Retrieve_error_no_privilege;
            return AsyncStream.instantAsync(Result.result(false, rsp));
        }
        boolean mainAttr;
        boolean childrenAttr;
        // An empty set asks for everything, so children are read too wherever this resource can
        // have them. This branch also keeps the immutable empty set away from the remove below.
        if (_keys.isEmpty()) {
            mainAttr = true;
            childrenAttr = canHaveChildren();
        } else {
            if (!canHaveChildren())
                _keys.remove("ch");
            childrenAttr = _keys.contains("ch");
            // "ch" names the children attribute, and main attributes are loaded only if some other
            // key is asked. For example {"ch"} loads children only, while "ch" plus any other key
            // loads both.
            mainAttr = childrenAttr ? _keys.size() > 1 : _keys.size() > 0;
        }
        return getResourceAsync(mainAttr, childrenAttr).then((ThenOnEventFunction) given -> {
            m2m_resource resource = (m2m_resource) given;
            if (resource != null) {
                rsp.pc.value = ResourceReflection.partialRetrieve(resource, _keys);
                rsp.rsc = m2m_responseStatusCodeType.Success;
                return Result.result(true, rsp);
            } else {
                rsp.rsc = m2m_responseStatusCodeType.Retrieve_error_does_not_exist;
                return Result.result(false, rsp);
            }
        });
    }

    private AsyncStream discoveryAsync(m2m_req req, m2m_rsp rsp) {
        if (!canHaveChildren()) {
            rsp.rsc = m2m_responseStatusCodeType.Retrieve_error_does_not_exist;
            return AsyncStream.instantAsync(Result.result(false, rsp));
        }
        return getResourceAsync(false, true)
                .then((ThenOnEventFunction) given -> {
                    m2m_resource resource = (m2m_resource) given;
                    if (resource == null) {
                        rsp.rsc = m2m_responseStatusCodeType.Retrieve_error_does_not_exist;
                        return Result.result(false, rsp);
                    }
                    List<m2m_childResourceRef> ch = ((HasChildren) resource).children();
                    // A resource without children answers Success with no content.
                    if (ch == null || ch.isEmpty()) {
                        rsp.rsc = m2m_responseStatusCodeType.Success;
                        return Result.result(true, rsp);
                    }
                    return properSearchAsync(req, rsp, ch);
                });
    }

    private static final int defaultLimit = 10;

    private AsyncStream properSearchAsync(m2m_req req, m2m_rsp rsp, List<m2m_childResourceRef> ch) {
        m2m_AnyURIList result = new m2m_AnyURIList();
        result.reference = new LinkedList<>();
        // Worked example: with 25 children and fc.lim 3, lim is 3. A lim of 0 or below is raised
        // to 1, and a lim above the child count is cut down to it. Without fc.lim every child may
        // match.
        int lim = req.fc.lim != null ? Math.min(ch.size(), Math.max(1, req.fc.lim)) : ch.size();
        // At most defaultLimit seeks run at once. With 25 children and no lim, 10 seeks start and
        // the rest are fed in one at a time as answers arrive.
        int seeker = Math.min(defaultLimit, lim);
        // number of seeks still awaiting an answer
        int[] pending = new int[]{seeker};
        // Answers from the children arrive on this port. It is bound first, and seeks are only
        // sent in the action that follows the bind.
        final int port = offerPort();

        return bindAsync(port, true)
                .then((ThenAction) () -> {
                    int n = seeker;
                    while (!ch.isEmpty() && n-- > 0)
                        seekAsync(port, ch.remove(0), req.fc);
                }).loop((e) -> {
                    // A failed result from seekAsync means the child did not pass the filter
                    // criteria; it only frees a slot.
                    if (((Result) ((Message) e).data).success)
                        result.reference.add((String) ((Result) ((Message) e).data).data);
                    pending[0]--;
                    // potential counts the matches found plus the seeks still pending, and a new
                    // seek starts only while that falls short of lim. Example: with lim 3, one
                    // match and two pending give 3, so nothing new starts. If a pending seek then
                    // fails, potential drops to 2 and the next child is sought.
                    int potential = result.reference.size() + pending[0];
                    if (potential < lim && !ch.isEmpty()) {
                        seekAsync(port, ch.remove(0), req.fc);
                        pending[0]++;
                    } else if (pending[0] == 0) {
                        return false;
                    }
                    return true;
                })
                .then((ThenFunction) () -> {
                    rsp.pc.value = result;
                    rsp.rsc = m2m_responseStatusCodeType.Success;
                    return Result.result(true, rsp);
                });
    }

    private AsyncStream seekAsync(int port, m2m_childResourceRef ref, m2m_filterCriteria fc) {
        ResourceURL url = ResourceURL.parse(ref.v);
        // This function runs against the child agent. It reads the child's main attributes and
        // answers the child's resource id when they pass fc.
        return sendFuncAsync(port, url.agentID, -1, ((RPCFunction & Serializable) given -> {
            ResourceAgent agent = (ResourceAgent) given;
            return agent.getResourceAsync(true, false)
                    .then((ThenOnEventFunction) re -> Utils.check_fc(fc, (m2m_resource) re) ?
                            Result.result(true, agent.getResourceID()) :
                            Result.result(false, null));
        }));
    }

    /**
     * whether this resource can be retrieved
     *
     * @return true if allowed
     */
    protected boolean canBeRetrieved() {
        return true;
    }

    /**
     * get a valid subset of input.
     * Here we only ensure that the object returned contains a subset of keys
     * stored in this resource.
     *
     * @param definition set of keys
     * @return new set of keys subsets of definition keys
     */
    protected Set<String> retrieveValidation(Set<String> definition) {
        return definition == null ? Collections.EMPTY_SET : definition;
    }

    //////////////update request//////////////////////
    public AsyncStream updateMainAttributeAsync(m2m_req req) {
        m2m_rsp rsp = new m2m_rsp();
        rsp.rqi = req.rqi;
        if (!canBeUpdated()) {
            rsp.rsc = m2m_responseStatusCodeType.Update_error_no_privilege;
            return AsyncStream.instantAsync(Result.result(false, rsp));
        } else if (recover) {
            // During recovery the stored value is taken as it comes: it is passed as both the
            // current and the proposed resource, and nothing is read first.
            R ref = (R) req.pc.value;
            return updateValidation(ref, ref).then((ThenOnEventFunction) given -> {
                Result result = (Result) given;
                if (!result.success)
                    return AsyncStream.instantAsync(createResult(rsp, (m2m_responseStatusCodeType) result.data));
                R validated = (R) result.data;
                return updateMainAttributeAsync(validated, rsp);
            });
        } else if (readBeforeUpdate()) {
            return getResourceAsync(true, false).then((ThenOnEventFunction) e ->
                    updateValidation((R) e, (R) req.pc.value)
                            .then((ThenOnEventFunction) given -> {
                                Result result = (Result) given;
                                if (!result.success)
                                    return AsyncStream.instantAsync(createResult(rsp, (m2m_responseStatusCodeType) result.data));
                                R validated = (R) result.data;
                                return updateMainAttributeAsync(validated, rsp);
                            }));
        } else
            return updateValidation((R) req.pc.value, null)
                    .then((ThenOnEventFunction) given -> {
                        Result result = (Result) given;
                        if (!result.success)
                            return AsyncStream.instantAsync(createResult(rsp, (m2m_responseStatusCodeType) result.data));
                        R validated = (R) result.data;
                        return updateMainAttributeAsync(validated, rsp);
                    });
    }


    /**
     * Updates the main attributes without waiting for the DB.
     * No response is produced, so the caller never sees a failure.
     *
     * @param validated validated resource
     * @see #updateMainAttributeAsync(m2m_resource, m2m_rsp)
     */
    protected void updateMainAttribute(R validated) {
        if (validated == null)
            return;
        R resource = resourceRef.get();
        // The cache is patched only when it holds the main attributes; otherwise the next
        // getResourceAsync reads them from DBAgent.
        if (resource != null && mainAttrSynced)
            ResourceReflection.partialUpdate(resource, validated);
        // Recovery restores memory only: no event is fired and nothing is written back.
        if (recover) return;

        // Here the event fires before the DB write is sent, and the write is not awaited.
        taskManager.fireEvent(new UpdateMainAttributeEvent(this, validated));
        Map<String, Object> result = ResourceReflection.serialize(validated);
        db((RPCFunction & Serializable) given -> ((DBAgent) given).update(getResourceClass(), getResourceID(), result));
    }

    /**
     * Updates the main attributes and answers once the DB has been updated.
     * When recovering, the DB is left untouched and the answer is instant.
     *
     * @param validated validated resource
     * @param rsp       response to master
     * @return AsyncStream
     */
    protected AsyncStream updateMainAttributeAsync(R validated, m2m_rsp rsp) {
        // A null validated answers Update_error_no_privilege, still wrapped in a successful
        // Result.
        if (validated == null) {
            if (rsp != null)
                rsp.rsc = m2m_responseStatusCodeType.Update_error_no_privilege;
            return AsyncStream.instantAsync(Result.result(true, rsp));
        }
        R resource = resourceRef.get();
        if (resource != null && mainAttrSynced)
            ResourceReflection.partialUpdate(resource, validated);
        if (recover) return AsyncStream.instantAsync().then((ThenFunction) () -> {
            if (rsp != null)
                rsp.rsc = m2m_responseStatusCodeType.Success;
            return Result.result(true, rsp);
        });

        Map<String, Object> result = ResourceReflection.serialize(validated);
        return dbAsync((RPCFunction & Serializable) given -> ((DBAgent) given).update(getResourceClass(), getResourceID(), result))
                .then((ThenOnEventFunction) e2 -> {
                    // The event fires only after DBAgent has answered the update.
                    taskManager.fireEvent(new UpdateMainAttributeEvent(this,validated));
                    if (rsp != null)
                        rsp.rsc = m2m_responseStatusCodeType.Success;
                    return Result.result(true, rsp);
                });
    }

    /**
     * Update the children attribute.
     * Note when being retrieved, if children attribute is synced, then the parent can get the latest ones even if we don't wait for the returned AsyncStream by calling this method.
     *
     * @param ref         the target added or removed
     * @param isAddMethod true when adding the ref,  false when removing
     * @return AsyncStream
     */
    protected AsyncStream updateChildrenAttributeAsync(m2m_childResourceRef ref, final boolean isAddMethod) {
        R resource = resourceRef.get();
        // Children are patched in memory only if they were loaded; otherwise the next children
        // read goes to DBAgent.
        if (resource != null && childrenAttrSynced) {
            HasChildren hasChildren = (HasChildren) resource;
            if (isAddMethod)
                hasChildren.add(ref);
            else
                hasChildren.remove(ref);
        }
        if (recover) return AsyncStream.instantAsync();
        // CreationOfChildEvent or DeletionOfChildEvent fires only after DBAgent has answered.
        return dbAsync((RPCFunction & Serializable) given -> isAddMethod ? ((DBAgent) given).addChild(getResourceID(), ref) : ((DBAgent) given).removeChild(getResourceID(), ref.v))
                .then((ThenOnEventAction) e -> taskManager.fireEvent(isAddMethod ? new CreationOfChildEvent(ref) : new DeletionOfChildEvent(ref)));
    }

    protected boolean canBeUpdated() {
        return true;
    }

    /**
     * Subclass can update some of the *Immutable* attributes by itself.
     *
     * @param ref    the reference of the original agent attributes
     * @param source the proposed attribute.
     * @return new attributes derived from source
     */
    protected AsyncStream updateValidation(R ref, R source) {
        // The default accepts ref unchanged and ignores source. Callers put the incoming value in
        // ref, except under readBeforeUpdate.
        return AsyncStream.instantAsync(Result.result(true, ref));
    }

    protected boolean readBeforeUpdate() {
        return false;
    }
    /////////////delete request////////////////////////

    /**
     * delete request.
     *
     * @param req               request.
     * @param respondToParent   true when the parent does not know about the deletion and has to be told
     * @return AsyncStream
     */
    public AsyncStream deleteAsync(m2m_req req, boolean respondToParent) {
        if (!canBeDeleted()) {
            m2m_rsp rsp = new m2m_rsp();
            rsp.rqi = req.rqi;
            rsp.rsc = m2m_responseStatusCodeType.Delete_error_no_privilege;
            return AsyncStream.instantAsync(Result.result(false, rsp));
        }
        // Children are deleted before this resource. Each gets a null request and respondToParent
        // false, so it builds no response and fires ParentKnownDeleteEvent instead of reporting
        // back.
        if (canHaveChildren())
            return getResourceAsync(false, true)
                    .then((ThenOnEventFunction) given -> {
                        List<m2m_childResourceRef> children = ((HasChildren) given).children();
                        if (children == null || children.isEmpty())
                            return _deleteAsync(req, respondToParent);
                        else {
                            List<AsyncStream> asyncs = new LinkedList<>();
                            for (m2m_childResourceRef ref : children) {
                                ResourceURL url = ResourceURL.parse(ref.v);
                                // Each child is dropped from the hierarchy as soon as its own
                                // deletion finishes.
                                asyncs.add(sendFuncAsync(url.agentID, -1, (RPCFunction & Serializable) (c) -> ((ResourceAgent) c).deleteAsync(null, false))
                                        .then((ThenOnEventFunction) e -> removeHierarchy(url.agentID)));
                            }
                            // Only after every child is done are the DB child links removed and
                            // this resource deleted.
                            return AsyncStream.whenAsync(asyncs).then((ThenFunction) () -> {
                                db((RPCFunction & Serializable) given2 -> ((DBAgent) given2).removeChildren(getResourceID()));
                                if (log.isInfoEnabled())
                                    log.info(myURL + " child has deleted, now remove self");
                                return _deleteAsync(req, respondToParent);
                            });
                        }
                    });
        return _deleteAsync(req, respondToParent);
    }

    private AsyncStream _deleteAsync(m2m_req req, boolean respondToParent) {
        // ParentUnwareDeleteEvent triggers the task the parent registered at creation. The DB
        // delete is sent only after the event handlers have run.
        return taskManager.processEventAsync(respondToParent ? new ParentUnwareDeleteEvent(this) : new ParentKnownDeleteEvent(this))
                .then((ThenFunction) () -> {
                    db(((RPCFunction & Serializable) given -> ((DBAgent) given).delete(getResourceClass(), getResourceID())));
                    if (log.isInfoEnabled())
                        log.info(myURL + " remove self");
                    // With a null request, as for children deleted by their parent, the result
                    // holds no response.
                    m2m_rsp rsp = null;
                    if (req != null) {
                        rsp = new m2m_rsp(req.rqi, m2m_responseStatusCodeType.Success, null);
                        rsp.pc = new m2m_primitiveContentType();
                        rsp.pc.value = m2m_responseStatusCodeType.Success;
                    }
                    return AsyncStream.instantAsync(Result.result(true, rsp));
                });
    }

    /**
     * whether this resource can be deleted
     */
    protected boolean canBeDeleted() {
        return true;
    }

    /////////////////////////////////////
    @SuppressWarnings("unchecked")
    protected Class<R> getResourceClass() {
        return null;
    }

    protected boolean canHaveChildren() {
        return false;
    }

    protected AsyncStream dbAsync(RPCFunction<DBAgent> rpc) {
        return sendFuncAsync(Setting.database_addr, -1, rpc);
    }

    /**
     * The call is sent without waiting, so the caller never sees whether the DB call succeeded;
     * dbAsync is the waiting form.
     */
    protected void db(RPCFunction<DBAgent> rpc) {
        sendFunc(Setting.database_addr, -1, rpc);
    }

    /**
     * Get resource.
     * If the cached resource already holds the requested attributes, it is returned at once.
     * Otherwise the missing attributes are read from DBAgent and merged into the cached resource
     * (or cached as a new one) before the resource is returned.
     *
     * @param mainAttr     main attribute
     * @param childrenAttr children attribute. If false then either it is meaningless for this resource to have children or children attribute is cached
     * @return resource, or null if DBAgent could not provide it
     */
    @SuppressWarnings("unchecked")
    public AsyncStream getResourceAsync(boolean mainAttr, boolean childrenAttr) {
        R resource = resourceRef.get();
        if (resource != null) {
            // The cache is served only when each requested part is already synced. For example,
            // asking for children while only main attributes are synced still goes to DBAgent.
            if ((mainAttrSynced || !mainAttr) &&
                    (childrenAttrSynced || !childrenAttr))
                return AsyncStream.instantAsync(resource);
        } else {
            // The soft reference was cleared, so nothing is cached any more. Both flags are reset
            // and everything requested is read from DBAgent.
            mainAttrSynced = false;
            childrenAttrSynced = false;
        }
        // Only parts that are both requested and not yet synced are fetched, so a cached resource
        // is completed rather than replaced.
        boolean needToUpdateMainAttr = !mainAttrSynced && mainAttr;
        boolean needToUpdateChildrenAttr = !childrenAttrSynced && childrenAttr;
        return dbAsync(((RPCFunction & Serializable) given ->
                ((DBAgent) given).retrieve(getResourceClass(), getResourceID(), needToUpdateMainAttr, needToUpdateChildrenAttr))).then((ThenOnEventFunction) given -> {
                    Message e = (Message) given;
                    Result result = (Result) e.data;
                    if (result.success) {
                        R ref = (R) result.data;
                        // resource is the value read before the call. If it was null, the fetched
                        // copy becomes the new cache; otherwise the fetched parts are merged into
                        // it.
                        if (resource == null) {
                            resourceRef = new SoftReference<>(ref);
                        } else
                            ResourceReflection.partialUpdate(resource, ref);
                        if (needToUpdateMainAttr)
                            mainAttrSynced = true;
                        if (needToUpdateChildrenAttr)
                            childrenAttrSynced = true;
                        // The soft reference can be cleared again, so callers must handle null
                        // here as well as on a failed retrieve.
                        return resourceRef.get() ; // may be null...
                    } else
                        return null;
                }

        );

    }
}
