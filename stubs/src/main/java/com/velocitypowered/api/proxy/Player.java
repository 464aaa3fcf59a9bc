// Stand-in of the Velocity API for running the plug-in without a Velocity proxy; holds only what the plug-in calls.
package com.velocitypowered.api.proxy;

import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

public final class Player {
    private final String username;
    private final UUID uniqueId;
    private final InetSocketAddress remoteAddress;
    private final PrintStream out;
    private volatile ServerConnection currentServer;

    public Player(String username, UUID uniqueId, InetSocketAddress remoteAddress, PrintStream out) {
        this.username = username;
        this.uniqueId = uniqueId;
        this.remoteAddress = remoteAddress;
        this.out = out;
    }

    public String getUsername() {
        return username;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    public Optional<ServerConnection> getCurrentServer() {
        return Optional.ofNullable(currentServer);
    }

    public void setCurrentServer(ServerConnection connection) {
        this.currentServer = connection;
    }

    /** Shows the text of the message, as a chat line. */
    public void sendMessage(Component message) {
        StringBuilder text = new StringBuilder();
        appendText(message, text);
        out.println("[" + username + "] " + text);
    }

    /**
     * Keeps only the text of TextComponents and their children, so colours and all other component
     * kinds are dropped; Velocity sends the whole component to the client.
     */
    private static void appendText(Component component, StringBuilder text) {
        if (component instanceof TextComponent) {
            text.append(((TextComponent) component).content());
        }
        component.children().forEach(child -> appendText(child, text));
    }
}
