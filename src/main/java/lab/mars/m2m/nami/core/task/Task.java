package lab.mars.m2m.nami.core.task;

/**
 * Sent to an agent, it stays with that agent's TaskManager: each event of its class there runs its
 * function, and the output goes back to the sender.
 */
public class Task {
    public interface Function {
        Object apply(Event event);
    }

    Class<? extends Event> event;
    Function function;

    public Task when(Class<? extends Event> event) {
        this.event = event;
        return this;
    }

    public Task act(Function function) {
        this.function = function;
        return this;
    }
}
