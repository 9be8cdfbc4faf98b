package lab.mars.m2m.nami.core;

import lab.mars.m2m.nami.util.registry.Key;
import lab.mars.m2m.nami.util.registry.Keys;

/**
 * The address of an agent. Two ids with the same text are the same agent, whatever their keys.
 */
public class AgentID {
    public final Key key;

    public AgentID(Key key) {
        this.key = key;
    }

    /**
     * @return the id of the key that the text decodes to, or null for text that is no key
     */
    public static AgentID decode(String text) {
        Key key = Keys.decode(text);
        return key == null ? null : new AgentID(key);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AgentID && other.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
