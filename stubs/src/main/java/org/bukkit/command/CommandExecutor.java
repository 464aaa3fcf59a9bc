// Stand-in of the Bukkit API for running the plug-in without a Minecraft server; holds only what the plug-in calls.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
