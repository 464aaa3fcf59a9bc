// Stand-in of a Bukkit server for running the plug-in without a Minecraft server: it loads the
// plug-ins whose plugin.yml is on the classpath and runs all their code on one main thread.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private static final long TICK_MS = 50;

    private final File folder;
    private final PrintStream out;
    private final ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Server thread"));
    private final PluginManager pluginManager = new PluginManager();
    private final Messenger messenger = new Messenger();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Player> online = Collections.synchronizedList(new ArrayList<>());
    private final Map<UUID, String> knownNames = new ConcurrentHashMap<>();
    private BiConsumer<Player, byte[]> proxy = (player, message) -> { };

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
    }

    /** Loads every plug-in found by its plugin.yml, with PlaceholderAPI present, and enables them. */
    public void start() throws Exception {
        Bukkit.setServer(this);
        pluginManager.addPlugin(() -> "PlaceholderAPI");
        for (URL url : Collections.list(getClass().getClassLoader().getResources("plugin.yml"))) {
            Map<String, Object> description;
            try (InputStream in = url.openStream()) {
                description = new Yaml().load(in);
            }
            String name = (String) description.get("name");
            JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
            plugin.init(this, name, new File(folder, "plugins/" + name));
            Object declared = description.get("commands");
            if (declared instanceof Map) {
                ((Map<?, ?>) declared).keySet().forEach(command -> commands.put(String.valueOf(command), new PluginCommand()));
            }
            plugins.add(plugin);
            pluginManager.addPlugin(plugin);
        }
        // Only onEnable runs; Bukkit calls every plug-in's onLoad first and orders plug-ins by
        // their depend and softdepend lists, which this ignores.
        for (JavaPlugin plugin : plugins) {
            call(plugin::onEnable);
        }
    }

    /** Disables the plug-ins and ends the main thread. */
    public void stop() throws InterruptedException {
        for (JavaPlugin plugin : plugins) {
            call(plugin::onDisable);
        }
        mainThread.shutdownNow();
        mainThread.awaitTermination(10, TimeUnit.SECONDS);
    }

    /** Runs the task on the main thread and waits for it. */
    public void call(Runnable task) {
        try {
            mainThread.submit(guarded(task)).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the task on the main thread after a delay, and again every period when that is positive (in ticks). */
    public void schedule(Runnable task, long delayTicks, long periodTicks) {
        // A tick is fixed at 50 ms of wall-clock time, not a server tick as in Bukkit: delay 20,
        // period 40 runs after 1000 ms, then every 2000 ms.
        if (periodTicks > 0) {
            mainThread.scheduleAtFixedRate(guarded(task), delayTicks * TICK_MS, periodTicks * TICK_MS, TimeUnit.MILLISECONDS);
        } else {
            mainThread.schedule(guarded(task), delayTicks * TICK_MS, TimeUnit.MILLISECONDS);
        }
    }

    private static Runnable guarded(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        };
    }

    public Player join(String name, UUID uuid, InetSocketAddress address) {
        Player player = new Player(this, name, uuid, address);
        call(() -> {
            online.add(player);
            knownNames.put(uuid, name);
            pluginManager.callEvent(new PlayerJoinEvent(player));
        });
        return player;
    }

    public void quit(Player player) {
        call(() -> {
            pluginManager.callEvent(new PlayerQuitEvent(player));
            online.remove(player);
            player.setOnline(false);
        });
    }

    /** Runs a command the server has; any other command (such as a reward's) is printed as run. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || command.getExecutor() == null) {
            // Bukkit tells the sender the command is unknown, while this prints the line as if it
            // ran.
            print(sender.getName(), "ran /" + commandLine);
            return false;
        }
        String[] args = new String[words.length - 1];
        System.arraycopy(words, 1, args, 0, args.length);
        return command.getExecutor().onCommand(sender, command, words[0], args);
    }

    /** Sets where the players' plugin messages go: the proxy in front of this server. */
    public void setProxy(BiConsumer<Player, byte[]> proxy) {
        this.proxy = proxy;
    }

    public void sendPluginMessage(Player player, String channel, byte[] message) {
        // A channel not registered for outgoing messages is dropped silently here; Bukkit throws
        // ChannelNotRegisteredException instead.
        if (messenger.isOutgoingChannelRegistered(channel)) {
            proxy.accept(player, message);
        }
    }

    /** A message from the proxy, taken on the main thread through a player on this server; false with nobody online. */
    public boolean receivePluginMessage(String channel, byte[] message) {
        PluginMessageListener listener = messenger.getIncomingListener(channel);
        if (listener == null || online.isEmpty()) {
            return false;
        }
        mainThread.execute(guarded(() -> {
            if (!online.isEmpty()) {
                // Delivered as from the first online player, whereas Bukkit passes the player
                // whose connection carried the message.
                listener.onPluginMessageReceived(channel, online.get(0), message);
            }
        }));
        return true;
    }

    public void print(String who, String text) {
        out.println("[" + who + "] " + ChatColor.stripColor(text));
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(online);
    }

    public Player getPlayer(UUID uuid) {
        return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    public Player getPlayer(String name) {
        // Matches the whole name only; Bukkit's getPlayer(String) also accepts a name prefix, as
        // getPlayerExact does not.
        return getOnlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        return new OfflinePlayer(knownNames.get(uuid), uuid);
    }
}
