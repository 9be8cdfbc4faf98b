package lab.mars.m2m.nami.core.task;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import lab.mars.m2m.nami.core.AgentID;
import lab.mars.util.async.AsyncStream;

/**
 * Holds the tasks other agents sent to one agent, and runs them on its events.
 */
public class TaskManager {
    private record Sent(AgentID sender, Task task, Function<Object, AsyncStream> answer) {
    }

    private final List<Sent> tasks = new ArrayList<>();

    /**
     * @param answer sends a task's output back to the sender; its stream is done once sent
     */
    public void add(AgentID sender, Task task, Function<Object, AsyncStream> answer) {
        tasks.add(new Sent(sender, task, answer));
    }

    public void fireEvent(Event event) {
        processEventAsync(event).end();
    }

    /**
     * Done, holding no value, once every task that the event matches has answered.
     */
    public AsyncStream processEventAsync(Event event) {
        List<AsyncStream> answered = new ArrayList<>();
        for (Sent sent : new ArrayList<>(tasks))
            if (sent.task.event.isInstance(event))
                answered.add(sent.answer.apply(sent.task.function.apply(event)));
        return AsyncStream.whenAsync(answered);
    }

    /**
     * Drops the tasks that the agent sent here.
     */
    public void removeAll(AgentID sender) {
        tasks.removeIf(sent -> sent.sender.equals(sender));
    }
}
