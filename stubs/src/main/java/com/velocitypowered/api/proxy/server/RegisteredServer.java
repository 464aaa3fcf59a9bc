// Stand-in of the Velocity API for running the plug-in without a Velocity proxy; holds only what the plug-in calls.
package com.velocitypowered.api.proxy.server;

import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import java.util.function.BiPredicate;

/** A backend server behind the proxy; its link takes a channel's message and tells whether a player there carried it. */
public final class RegisteredServer {
    private final ServerInfo serverInfo;
    private final BiPredicate<String, byte[]> link;

    public RegisteredServer(ServerInfo serverInfo, BiPredicate<String, byte[]> link) {
        this.serverInfo = serverInfo;
        this.link = link;
    }

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    public boolean sendPluginMessage(MinecraftChannelIdentifier identifier, byte[] data) {
        return link.test(identifier.getId(), data);
    }
}
