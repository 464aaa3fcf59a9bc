// Stand-in of the Bukkit API for running the plug-in without a Minecraft server; holds only what the plug-in calls.
package org.bukkit.command;

import org.bukkit.Server;

/** The server console: it holds every permission. */
public class ConsoleCommandSender implements CommandSender {
    private final Server server;

    public ConsoleCommandSender(Server server) {
        this.server = server;
    }

    @Override
    public String getName() {
        // Bukkit's console sender names itself CONSOLE.
        return "console";
    }

    @Override
    public void sendMessage(String message) {
        server.print(getName(), message);
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }
}
