// Stand-in for the server API's command type; not the real API.
package org.bukkit.command;

public abstract class Command { }
