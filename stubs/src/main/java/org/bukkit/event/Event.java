// Stand-in for the server API's event type; not the real API.
package org.bukkit.event;

public abstract class Event { }
