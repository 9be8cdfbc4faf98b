/*
 * Checks the resource agents' request handling end to end through ContainerAgent roots from
 * Example. It covers child creation, whole and partial retrieval, discovery, update, recursive
 * deletion, recovery mode and the store address. Refusals are forced with anonymous subclasses
 * that override one permission or validation hook each. Results are checked both in the agents'
 * responses and directly in the DBAgent record. Event tasks placed with watch check what parents
 * and watchers are told. Each test uses its own root name, so records and agent addresses never
 * clash between tests sharing the one store.
 */
package lab.mars.m2m.resource.common;

import static lab.mars.m2m.example.Example.discovery;
import static lab.mars.m2m.example.Example.on;
import static lab.mars.m2m.example.Example.partial;
import static lab.mars.m2m.example.Example.place;
import static lab.mars.m2m.example.Example.reading;
import static lab.mars.m2m.example.Example.ref;
import static lab.mars.m2m.example.Example.req;
import static lab.mars.m2m.example.Example.rsp;
import static lab.mars.m2m.protocol.enumeration.m2m_responseStatusCodeType.Create_error_no_privilege;
import static lab.mars.m2m.protocol.enumeration.m2m_responseStatusCodeType.Delete_error_no_privilege;
import static lab.mars.m2m.protocol.enumeration.m2m_responseStatusCodeType.Retrieve_error_does_not_exist;
import static lab.mars.m2m.protocol.enumeration.m2m_responseStatusCodeType.Retrieve_error_no_privilege;
import static lab.mars.m2m.protocol.enumeration.m2m_responseStatusCodeType.Success;
import static lab.mars.m2m.protocol.enumeration.m2m_responseStatusCodeType.Update_error_no_privilege;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import lab.mars.m2m.example.Container;
import lab.mars.m2m.example.ContainerAgent;
import lab.mars.m2m.example.Example;
import lab.mars.m2m.nami.core.AgentID;
import lab.mars.m2m.nami.core.Message;
import lab.mars.m2m.nami.core.OmniAgent;
import lab.mars.m2m.nami.core.Result;
import lab.mars.m2m.nami.core.task.Event;
import lab.mars.m2m.nami.core.task.Task;
import lab.mars.m2m.persistence.DBAgent;
import lab.mars.m2m.protocol.common.m2m_AnyURIList;
import lab.mars.m2m.protocol.resource.m2m_ContentInstance;
import lab.mars.m2m.protocol.primitive.m2m_rsp;
import lab.mars.m2m.protocol.resource.m2m_resource;
import lab.mars.m2m.util.Setting;
import lab.mars.m2m.util.event.CreationOfChildEvent;
import lab.mars.m2m.util.event.DeletionOfChildEvent;
import lab.mars.m2m.util.event.UpdateMainAttributeEvent;
import lab.mars.util.async.AsyncStream;
import lab.mars.util.async.action.ThenOnEventAction;

class ResourceAgentTest {
    /**
     * @return the outputs that the agent's task on the events sends back to root
     */
    private static List<Object> watch(ContainerAgent root, AgentID agent, Class<? extends Event> event, Task.Function f) {
        List<Object> outputs = new ArrayList<>();
        // The list is shared with the callback and grows as each event's output comes back to
        // root.
        root.sendAsync(agent, -1, new Task().when(event).act(f))
                .then((ThenOnEventAction) m -> outputs.add(((Message) m).data)).end();
        return outputs;
    }

    private static String create(ContainerAgent parent, int ty, m2m_resource resource) {
        // Returns the new child's id; it works only for a successful create.
        return ref(rsp(parent.createChildAsync(req(ty, resource))));
    }

    @Test
    void createsChild() {
        ContainerAgent root = Example.root("create");
        // The watcher is placed before the create so the creation event is caught.
        List<Object> created = watch(root, root.ID(), CreationOfChildEvent.class, e -> ((CreationOfChildEvent) e).ref.v);
        String id = create(root, 4, reading("celsius", 21));

        assertTrue(id.startsWith("/create/"));
        // The agent found at that id reports the same resource id.
        assertEquals(id, OmniAgent.await(on(root, id, ResourceAgent::getResourceID)));
        assertTrue(Example.store().retrieve(m2m_ContentInstance.class, id, true, false).success);
        // The parent's stored record, not just its agent, lists the new child first.
        Container stored = (Container) Example.store().retrieve(Container.class, "/create", false, true).data;
        assertEquals(id, stored.ch.get(0).v);
        // Exactly one creation event reached root, carrying the child's id.
        assertEquals(List.of(id), created);
    }

    @Test
    void createIsRefused() {
        ContainerAgent root = Example.root("refuse");
        assertEquals(Create_error_no_privilege, rsp(root.createChildAsync(req(2, new m2m_resource()))).rsc);

        // A type-4 reading that the plain root accepts is refused once canCreateChildResource says
        // no.
        ContainerAgent closed = place("closed", new ContainerAgent(null, new Container()) {
            @Override
            protected boolean canCreateChildResource() {
                return false;
            }
        });
        assertEquals(Create_error_no_privilege, rsp(closed.createChildAsync(req(4, reading("celsius", 1)))).rsc);

        ContainerAgent strict = place("strict", new ContainerAgent(null, new Container()) {
            @Override
            protected AsyncStream validateAndCreateAsync(int ty, m2m_resource newborn) {
                // The failed Result's code is passed through to the response as is, even though it
                // is an update code.
                return AsyncStream.instantAsync(Result.result(false, Update_error_no_privilege));
            }
        });
        assertEquals(Update_error_no_privilege, rsp(strict.createChildAsync(req(4, reading("celsius", 1)))).rsc);
    }

    @Test
    void retrievesWholeAndInPart() {
        ContainerAgent root = Example.root("retrieve");
        String id = create(root, 4, reading("celsius", 21, "temperature"));

        // Without a partial list the whole container comes back, with its id and children.
        Container whole = (Container) rsp(root.retrieveAsync(req(null, null))).pc.value;
        assertEquals("/retrieve", whole.ri);
        assertEquals(id, whole.ch.get(0).v);
        Container children = (Container) rsp(root.retrieveAsync(req(null, partial("ch")))).pc.value;
        // A partial retrieve of ch fills only ch, so ri stays null.
        assertNull(children.ri);
        assertEquals(id, children.ch.get(0).v);
        // "ch" and "xyz" are absent from a content instance and skipped; cs was not asked for and
        // comes back null.
        m2m_ContentInstance part = (m2m_ContentInstance) rsp(on(root, id, a -> a.retrieveAsync(req(null, partial("lbl", "ch", "xyz"))))).pc.value;
        assertEquals(List.of("temperature"), part.lbl);
        assertNull(part.cs);
    }

    @Test
    void retrieveIsRefused() {
        ContainerAgent gone = Example.root("gone");
        // Removes the root's record straight from the store while its agent stays placed.
        OmniAgent.await(gone.sendFuncAsync(Setting.database_addr, -1, db -> ((DBAgent) db).delete(Container.class, "/gone")));
        assertEquals(Retrieve_error_does_not_exist, rsp(gone.retrieveAsync(req(null, null))).rsc);

        ContainerAgent hidden = place("hidden", new ContainerAgent(null, new Container()) {
            @Override
            protected boolean canBeRetrieved() {
                return false;
            }
        });
        // canBeRetrieved returning false refuses even a whole retrieve.
        assertEquals(Retrieve_error_no_privilege, rsp(hidden.retrieveAsync(req(null, null))).rsc);

        ContainerAgent picky = place("picky", new ContainerAgent(null, new Container()) {
            @Override
            protected Set<String> retrieveValidation(Set<String> definition) {
                // A null result from the validation refuses the partial retrieve.
                return null;
            }
        });
        assertEquals(Retrieve_error_no_privilege, rsp(picky.retrieveAsync(req(null, partial("ri")))).rsc);
    }

    @Test
    void discoversMatchingChildren() {
        ContainerAgent root = Example.root("discover");
        String first = create(root, 4, reading("celsius", 21, "temperature"));
        create(root, 4, reading("percent", 40, "humidity"));
        String third = create(root, 4, reading("celsius", 22, "temperature"));

        // Only the two temperature readings match, listed in creation order.
        assertEquals(List.of(first, third), ((m2m_AnyURIList) rsp(root.retrieveAsync(discovery(null, "temperature"))).pc.value).reference);
        assertEquals(1, ((m2m_AnyURIList) rsp(root.retrieveAsync(discovery(1, null))).pc.value).reference.size());
        // The discovery limits do not touch ch, which still lists all three children.
        assertEquals(3, ((Container) rsp(root.retrieveAsync(req(null, partial("ch")))).pc.value).ch.size());

        // A root that never had children answers discovery with success but no value.
        m2m_rsp none = rsp(Example.root("childless").retrieveAsync(discovery(null, null)));
        assertEquals(Success, none.rsc);
        assertNull(none.pc.value);
        ContainerAgent emptied = Example.root("emptied");
        String only = create(emptied, 4, reading("celsius", 1));
        // caches the children, so deleting the only child leaves an empty list, not none
        rsp(emptied.retrieveAsync(discovery(null, null)));
        rsp(on(emptied, only, a -> a.deleteAsync(req(null, null), true)));
        assertEquals(Success, rsp(emptied.retrieveAsync(discovery(null, null))).rsc);
        // Discovery on a content instance answers does_not_exist rather than an empty success.
        assertEquals(Retrieve_error_does_not_exist, rsp(on(root, first, a -> a.retrieveAsync(discovery(null, null)))).rsc);
    }

    @Test
    void updatesAndTellsWatchers() {
        ContainerAgent root = Example.root("update");
        String id = create(root, 4, reading("celsius", 21, "temperature"));
        // Watches the child's agent, not root, since the update happens there.
        List<Object> seen = watch(root, ResourceURL.parse(id).agentID, UpdateMainAttributeEvent.class,
                e -> ((UpdateMainAttributeEvent) e).updatedPart.lbl);
        m2m_ContentInstance change = new m2m_ContentInstance();
        change.lbl = List.of("outdoor");

        assertEquals(Success, rsp(on(root, id, a -> a.updateMainAttributeAsync(req(null, change)))).rsc);
        // One update event, whose updatedPart carries the new labels.
        assertEquals(List.of(List.of("outdoor")), seen);
        m2m_ContentInstance cached = (m2m_ContentInstance) rsp(on(root, id, a -> a.retrieveAsync(req(null, null)))).pc.value;
        m2m_ContentInstance stored = (m2m_ContentInstance) Example.store().retrieve(m2m_ContentInstance.class, id, true, false).data;
        // The agent's copy and the stored record both take the new labels and keep cs at 21,
        // because the change left cs null.
        for (m2m_ContentInstance resource : List.of(cached, stored)) {
            assertEquals(List.of("outdoor"), resource.lbl);
            assertEquals(21, resource.cs);
        }

        ContainerAgent fixed = place("fixed", new ContainerAgent(null, new Container()) {
            @Override
            protected boolean canBeUpdated() {
                return false;
            }
        });
        assertEquals(Update_error_no_privilege, rsp(fixed.updateMainAttributeAsync(req(null, new Container()))).rsc);
    }

    @Test
    void deletesChildrenFirstAndTellsParent() {
        ContainerAgent root = Example.root("delete");
        List<Object> deleted = watch(root, root.ID(), DeletionOfChildEvent.class, e -> ((DeletionOfChildEvent) e).ref.v);
        String child = create(root, 4, reading("celsius", 1));
        // Type 3 with a Container makes a child that can hold children of its own.
        String box = create(root, 3, new Container());
        // The grandchild is created through the box's agent, so its path lies under the box.
        String grandchild = ref(rsp(on(root, box, a -> a.createChildAsync(req(4, reading("celsius", 2))))));

        assertEquals(Success, rsp(on(root, child, a -> a.deleteAsync(req(null, null), true))).rsc);
        // After the first delete, the box is the root's only listed child.
        assertEquals(box, ((Container) rsp(root.retrieveAsync(req(null, partial("ch")))).pc.value).ch.get(0).v);
        assertEquals(Success, rsp(on(root, box, a -> a.deleteAsync(req(null, null), true))).rsc);
        // Root hears of its own children only, in deletion order; the grandchild's deletion is not
        // reported here.
        assertEquals(List.of(child, box), deleted);
        // Once the last child is gone, the stored root's children() is null rather than empty.
        assertNull(((Container) Example.store().retrieve(Container.class, "/delete", false, true).data).children());
        for (String id : List.of(child, box, grandchild)) {
            assertFalse(Example.store().retrieve(m2m_resource.class, id, false, false).success);
            // Placing a new agent at each deleted address succeeds, so the deleted agents no
            // longer occupy them.
            assertTrue(OmniAgent.place(ResourceURL.parse(id).agentID, new OmniAgent()));
        }

        ContainerAgent kept = place("kept", new ContainerAgent(null, new Container()) {
            @Override
            protected boolean canBeDeleted() {
                return false;
            }
        });
        assertEquals(Delete_error_no_privilege, rsp(kept.deleteAsync(req(null, null), true)).rsc);
        // The refused delete leaves the stored record in place.
        assertTrue(Example.store().retrieve(Container.class, "/kept", true, false).success);
    }

    @Test
    void recoversAgentsWithoutWriting() {
        // endRecover sits in finally so a failing assertion does not leave recovery on for later
        // tests.
        ResourceAgent.beginRecover();
        ContainerAgent root;
        try {
            root = Example.root("recover");
            m2m_ContentInstance c7 = reading("celsius", 7);
            c7.ri = "/recover/c7";
            // In recovery the given id is kept and returned as the child reference.
            assertEquals("/recover/c7", ref(rsp(root.createChildAsync(req(4, c7)))));
            m2m_ContentInstance c8 = reading("celsius", 8);
            c8.ri = "c8";
            // A bare "c8", not a path under "/recover", is refused.
            assertEquals(Create_error_no_privilege, rsp(root.createChildAsync(req(4, c8))).rsc);
            m2m_ContentInstance change = new m2m_ContentInstance();
            change.cs = 70;
            assertEquals(Success, rsp(on(root, "/recover/c7", a -> a.updateMainAttributeAsync(req(null, change)))).rsc);
        } finally {
            ResourceAgent.endRecover();
        }
        // The update made during recovery holds in the agent after recovery ends.
        assertEquals(70, ((m2m_ContentInstance) rsp(on(root, "/recover/c7", a -> a.retrieveAsync(req(null, partial("cs"))))).pc.value).cs);
        // Neither the root nor the child placed during recovery was written to the store.
        for (String id : List.of("/recover", "/recover/c7"))
            assertFalse(Example.store().retrieve(m2m_resource.class, id, false, false).success);
        // After endRecover, creates are written again.
        String fresh = create(root, 4, reading("celsius", 9));
        assertTrue(Example.store().retrieve(m2m_resource.class, fresh, false, false).success);
    }

    @Test
    void reachesTheStoreAtTheSetAddress() {
        // The six names map in order to the outbound, database, bootstrap, httpInbound, web server
        // and forward addresses.
        Setting.init("out2", "db2", "boot2", "in2", "web2", "fw2");
        try {
            assertEquals(List.of("out2", "db2", "boot2", "in2", "web2", "fw2"), Stream.of(Setting.outbound_addr,
                    Setting.database_addr, Setting.bootstrap_addr, Setting.httpInbound_addr, Setting.webServer_addr,
                    Setting.forward_addr).map(AgentID::toString).toList());
            DBAgent store = new DBAgent();
            // A separate store at the new database address; the root below writes its record
            // there, not to Example's shared store.
            OmniAgent.place(Setting.database_addr, store);
            ContainerAgent root = place("set", new ContainerAgent(null, new Container()));
            String id = create(root, 4, reading("celsius", 1));
            assertEquals(id, ((Container) store.retrieve(Container.class, "/set", false, true).data).ch.get(0).v);
        } finally {
            // Restores the names the other tests rely on, so Setting.database_addr points back at
            // the shared store.
            Setting.init("outbound", "database", "bootstrap", "httpInbound", "WebServerProxy", "forwarder");
        }
    }
}
