// Stand-in for the server API's Java player, who holds no permission; not the real API.
package org.bukkit.entity;

import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
    /** What this player was shown: each message, and each pack sent as "pack URL SHA-1". */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final String name;

    public Player(String name) { this.name = name; }

    public String getName() { return name; }

    @Override
    public boolean hasPermission(String permission) { return false; }

    @Override
    public void sendMessage(String message) { show(message); }

    public void setResourcePack(String url, byte[] sha1) { show("pack " + url + " " + HexFormat.of().formatHex(sha1)); }

    private void show(String line) {
        received.add(line);
        System.out.println(name + " <- " + line);
    }
}
