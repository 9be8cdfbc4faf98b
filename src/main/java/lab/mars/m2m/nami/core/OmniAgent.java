package lab.mars.m2m.nami.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lab.mars.m2m.nami.core.task.RPCFunction;
import lab.mars.m2m.nami.core.task.Task;
import lab.mars.m2m.nami.core.task.TaskManager;
import lab.mars.m2m.nami.util.registry.HierarchyKey;
import lab.mars.util.async.AsyncStream;
import lab.mars.util.async.action.ThenAction;
import lab.mars.util.async.action.ThenOnEventAction;

/**
 * The base of every agent. The agents of this JVM are found by the text of their ids, and talk by
 * messages kept in one queue: they run one at a time, in the order sent, while a caller waits in
 * {@link #await}. So an answer always comes later, never inside the sender's own call.
 * Timeouts are not kept: every caller passes -1, no limit.
 */
public class OmniAgent {
    private static final Map<String, OmniAgent> agents = new HashMap<>();
    private static final Queue<Runnable> messages = new ArrayDeque<>();
    private static int lastName;

    protected final Logger log = LoggerFactory.getLogger(getClass());
    protected AgentID myID;
    protected TaskManager taskManager;

    private final Map<String, OmniAgent> hierarchy = new HashMap<>();
    private final Map<Integer, AsyncStream> ports = new HashMap<>();
    private int lastPort;

    public AgentID ID() {
        return myID;
    }

    /**
     * Runs when the agent is placed, after its id is set and before onBirth.
     */
    protected void enroll() {
    }

    public void onBirth() {
    }

    protected void enable_task() {
        taskManager = new TaskManager();
    }

    /**
     * Places a top agent at the id, running its enroll and then its onBirth.
     *
     * @return false, placing nothing, if the id is taken
     */
    public static boolean place(AgentID id, OmniAgent agent) {
        if (agents.containsKey(id.toString())) return false;
        agent.myID = id;
        agents.put(id.toString(), agent);
        agent.enroll();
        agent.onBirth();
        return true;
    }

    /**
     * Runs the agents' messages until none is left, then gives the stream's first value.
     */
    public static Object await(AsyncStream stream) {
        List<Object> values = new ArrayList<>();
        stream.then((ThenOnEventAction) values::add).end();
        while (!messages.isEmpty())
            messages.poll().run();
        if (values.isEmpty()) throw new IllegalStateException("the stream yielded no value");
        return values.get(0);
    }

    /**
     * Places the child under this agent with a new unique name.
     */
    public AsyncStream addHierarchyAsync(OmniAgent child) {
        String name;
        do name = "n" + ++lastName;
        while (agents.containsKey(new HierarchyKey(myID.key, name).toString()));
        return addHierarchyAsync(child, name);
    }

    /**
     * Places the child under this agent, at HierarchyKey(my key, name).
     *
     * @return a stream holding Result(true, child), or Result(false, child) if the id is taken
     */
    public AsyncStream addHierarchyAsync(OmniAgent child, String name) {
        AgentID id = new AgentID(new HierarchyKey(myID.key, name));
        boolean placed = place(id, child);
        if (placed) hierarchy.put(id.toString(), child);
        return AsyncStream.instantAsync(Result.result(placed, child));
    }

    /**
     * Takes the child out of this agent and of the system.
     *
     * @return whether it was a child of this agent
     */
    public boolean removeHierarchy(AgentID child) {
        if (hierarchy.remove(child.toString()) == null) return false;
        agents.remove(child.toString());
        return true;
    }

    /**
     * Leaves the task with the agent's TaskManager.
     *
     * @return a stream of the task's outputs, each a Message
     */
    public AsyncStream sendAsync(AgentID to, int timeout, Task task) {
        AsyncStream outputs = new AsyncStream();
        AgentID sender = myID;
        later(() -> {
            OmniAgent target = find(to);
            if (target != null)
                target.taskManager.add(sender, task, output -> answer(output, v -> outputs.emit(new Message(v))));
        });
        return outputs;
    }

    public void sendFunc(AgentID to, int timeout, RPCFunction function) {
        call(to, function, v -> {
        });
    }

    /**
     * @return a stream holding the answer as a Message
     */
    public AsyncStream sendFuncAsync(AgentID to, int timeout, RPCFunction function) {
        AsyncStream answer = new AsyncStream();
        call(to, function, v -> {
            answer.emit(new Message(v));
            answer.finish();
        });
        return answer;
    }

    /**
     * Sends the function; its answer reaches the port of this agent as a Message.
     */
    public AsyncStream sendFuncAsync(int port, AgentID to, int timeout, RPCFunction function) {
        call(to, function, v -> {
            AsyncStream bound = ports.get(port);
            if (bound != null) bound.emit(new Message(v));
        });
        return AsyncStream.instantAsync();
    }

    public int offerPort() {
        return ++lastPort;
    }

    /**
     * @return a stream done once bound, then yielding each Message that reaches the port
     */
    public AsyncStream bindAsync(int port, boolean persistent) {
        AsyncStream bound = new AsyncStream();
        ports.put(port, bound);
        bound.finish();
        return bound;
    }

    private static void call(AgentID to, RPCFunction function, Consumer<Object> reply) {
        later(() -> {
            OmniAgent target = find(to);
            if (target != null) answer(function.call(target), reply);
        });
    }

    private static OmniAgent find(AgentID id) {
        OmniAgent agent = agents.get(id.toString());
        if (agent == null) LoggerFactory.getLogger(OmniAgent.class).warn("no agent at " + id + ", message dropped");
        return agent;
    }

    private static void later(Runnable message) {
        messages.add(message);
    }

    /**
     * Hands the output, or the first value of an output stream (null if it yields none), to reply
     * in a later message.
     *
     * @return a stream done once the output is handed on
     */
    private static AsyncStream answer(Object output, Consumer<Object> reply) {
        AsyncStream answered = new AsyncStream();
        boolean[] given = {false};
        Consumer<Object> once = v -> {
            if (given[0]) return;
            given[0] = true;
            later(() -> reply.accept(v));
            answered.finish();
        };
        AsyncStream stream = output instanceof AsyncStream ? (AsyncStream) output : AsyncStream.instantAsync(output);
        stream.then((ThenOnEventAction) once::accept).then((ThenAction) () -> once.accept(null)).end();
        return answered;
    }
}
