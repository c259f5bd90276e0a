// Stand-in for the server API's listener marker; not the real API.
package org.bukkit.event;

public interface Listener { }
