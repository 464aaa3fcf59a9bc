// Stand-in of the Bukkit API for running the plug-in without a Minecraft server; holds only what the plug-in calls.
package org.bukkit.command;

/**
 * Holds no name, aliases or usage, unlike Bukkit's Command.
 */
public class Command {
}
