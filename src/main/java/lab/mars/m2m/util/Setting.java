/*
 * Holds the agent IDs of the program's named endpoints as mutable static fields. Each field
 * defaults to an ID built from a fixed string key, and init can replace all six together.
 */
package lab.mars.m2m.util;

import lab.mars.m2m.nami.core.AgentID;
import lab.mars.m2m.nami.util.registry.StringKey;

public class Setting {
    public static AgentID outbound_addr = new AgentID(new StringKey("outbound"));
    public static AgentID database_addr = new AgentID(new StringKey("database"));
    public static AgentID bootstrap_addr = new AgentID(new StringKey("bootstrap"));
    public static AgentID httpInbound_addr = new AgentID(new StringKey("httpInbound"));
    public static AgentID webServer_addr = new AgentID(new StringKey("WebServerProxy"));
    public static AgentID forward_addr = new AgentID(new StringKey("forwarder"));

    /**
     * Overwrites every address, so callers that want other values must call it before any code
     * reads these fields. Each argument is wrapped by key into a StringKey-based AgentID.
     */
    public static void init(String outbound_addr,
                            String database_addr,
                            String bootstrap_addr,
                            String httpInbound_addr,
                            String webServer_addr,
                            String forward_addr) {
        Setting.outbound_addr = key(outbound_addr);
        Setting.database_addr = key(database_addr);
        Setting.bootstrap_addr = key(bootstrap_addr);
        Setting.httpInbound_addr = key(httpInbound_addr);
        Setting.webServer_addr = key(webServer_addr);
        Setting.forward_addr = key(forward_addr);
    }

    private static AgentID key(String key) {
        return new AgentID(new StringKey(key));
    }
}
