// Stand-in for the server API's plug-in type; not the real API.
package org.bukkit.plugin;

public interface Plugin {
    /** The name from plugin.yml. */
    String getName();
}
