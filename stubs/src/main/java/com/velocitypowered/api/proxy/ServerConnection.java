// Stand-in of the Velocity API for running the plug-in without a Velocity proxy; holds only what the plug-in calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

/** A player's connection from the proxy to a backend server. */
public final class ServerConnection {
    private final RegisteredServer server;

    public ServerConnection(RegisteredServer server) {
        this.server = server;
    }

    public ServerInfo getServerInfo() {
        return server.getServerInfo();
    }
}
