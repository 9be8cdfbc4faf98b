package lab.mars.m2m.nami.core;

/**
 * What reaches an agent: the answer of an RPC function or the output of a task.
 */
public class Message {
    public final Object data;

    public Message(Object data) {
        this.data = data;
    }
}
