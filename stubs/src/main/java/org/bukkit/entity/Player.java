// Stand-in of the Bukkit API for running the plug-in without a Minecraft server; holds only what the plug-in calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public class Player extends OfflinePlayer implements CommandSender {
    private final Server server;
    private final InetSocketAddress address;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private volatile boolean online = true;

    public Player(Server server, String name, UUID uniqueId, InetSocketAddress address) {
        super(name, uniqueId);
        this.server = server;
        this.address = address;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public void sendMessage(String message) {
        server.print(getName(), message);
    }

    @Override
    public boolean hasPermission(String name) {
        // Only nodes added through addPermission count; Bukkit also grants operators and
        // permission defaults.
        return permissions.contains(name);
    }

    /** Grants a permission node, as a permissions plug-in would. */
    public void addPermission(String name) {
        permissions.add(name);
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        // Sends without checking the outgoing channel registration, which Bukkit enforces.
        server.sendPluginMessage(this, channel, message);
    }
}
