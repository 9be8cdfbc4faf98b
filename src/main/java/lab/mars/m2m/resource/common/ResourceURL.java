/*
 * Maps an agent ID to a path of "/" plus the ID's text, and back again. parse returns null unless
 * the string starts with "/" and the rest decodes to an ID; otherwise it keeps the given string
 * unchanged as full.
 */
package lab.mars.m2m.resource.common;

import lab.mars.m2m.nami.core.AgentID;
import lab.mars.m2m.nami.util.registry.StringKey;

/**
 * 用于表示一个URL资源路径
 */
public class ResourceURL {
    public final AgentID agentID;
    public final String full;

    private ResourceURL(AgentID agentID, String full) {
        this.agentID = agentID;
        this.full = full;
    }

    public ResourceURL(AgentID agentID) {
        this.agentID = agentID;
        this.full = "/" + encode(agentID);
    }

    public static String encode(AgentID agentID) {
        return agentID.toString();
    }

    public static ResourceURL parse(String uri) {
        if (!uri.startsWith("/")) return null;
        AgentID decoded = AgentID.decode(uri.substring(1));
        if (decoded == null) return null;
        // Rebuilds the ID around a StringKey made from the decoded key's text, so the stored ID
        // always wraps a StringKey.
        AgentID agentID = new AgentID(new StringKey(decoded.key.toString()));
        return new ResourceURL(agentID, uri);
    }

    @Override
    public String toString() {
        return full;
    }
}
