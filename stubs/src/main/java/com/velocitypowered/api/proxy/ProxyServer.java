// Stand-in of a Velocity proxy for running the plug-in without one: it creates the plug-in named by
// velocity-plugin.json through its @Inject constructor and hands events to its @Subscribe methods,
// all on the proxy's one event thread.
package com.velocitypowered.api.proxy;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;

import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyServer {
    private final File folder;
    private final PrintStream out;
    /**
     * One thread runs every event and scheduled task in turn, whereas Velocity spreads both over
     * thread pools, so here no two handlers or tasks ever run at once.
     */
    private final ScheduledExecutorService eventThread = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Velocity event thread"));
    private final Scheduler scheduler = new Scheduler(eventThread);
    private final ChannelRegistrar channelRegistrar = new ChannelRegistrar();
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final Map<String, RegisteredServer> servers = new ConcurrentHashMap<>();
    private final List<Object> plugins = new ArrayList<>();

    public ProxyServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
    }

    /** Creates each plug-in found by its velocity-plugin.json and fires ProxyInitializeEvent. */
    public void start() throws Exception {
        // Plug-in descriptions come from the classpath here, not from jars in a plugins folder as
        // Velocity loads them.
        for (URL url : Collections.list(getClass().getClassLoader().getResources("velocity-plugin.json"))) {
            JsonObject description;
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                description = JsonParser.parseReader(reader).getAsJsonObject();
            }
            String id = description.get("id").getAsString();
            Path dataDirectory = new File(folder, "plugins/" + id).toPath();
            // Binds only the proxy, a logger and the data directory; Velocity also injects objects
            // such as the plug-in's PluginContainer and PluginDescription.
            Injector injector = Guice.createInjector(binder -> {
                binder.bind(ProxyServer.class).toInstance(this);
                binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
                binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
            });
            plugins.add(injector.getInstance(Class.forName(description.get("main").getAsString())));
        }
        fire(new ProxyInitializeEvent());
    }

    /** Fires ProxyShutdownEvent and ends the event thread. */
    public void stop() throws InterruptedException {
        fire(new ProxyShutdownEvent());
        eventThread.shutdownNow();
        eventThread.awaitTermination(10, TimeUnit.SECONDS);
    }

    /** Hands the event to the plug-ins on the event thread and waits until they are done with it. */
    public void fire(Object event) {
        // Blocks until every handler is done, while Velocity's fire returns a CompletableFuture at
        // once.
        try {
            eventThread.submit(() -> dispatch(event)).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands the event to the plug-ins on the event thread, without waiting. */
    public void post(Object event) {
        eventThread.execute(() -> dispatch(event));
    }

    private void dispatch(Object event) {
        for (Object plugin : plugins) {
            for (Method method : plugin.getClass().getMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(plugin, event);
                    } catch (ReflectiveOperationException e) {
                        System.err.println("Could not pass " + event.getClass().getSimpleName() + " to " + plugin.getClass().getName());
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public Player login(String name, UUID uuid, java.net.InetSocketAddress address) {
        Player player = new Player(name, uuid, address, out);
        players.put(uuid, player);
        // Only PostLoginEvent fires; Velocity fires events such as LoginEvent before it.
        fire(new PostLoginEvent(player));
        return player;
    }

    public void connect(Player player, RegisteredServer server) {
        player.setCurrentServer(new ServerConnection(server));
        fire(new ServerConnectedEvent(player, server));
    }

    public void disconnect(Player player) {
        fire(new DisconnectEvent(player));
        players.remove(player.getUniqueId());
        player.setCurrentServer(null);
    }

    public void registerServer(RegisteredServer server) {
        servers.put(server.getServerInfo().getName(), server);
    }

    public Optional<Player> getPlayer(UUID uuid) {
        return Optional.ofNullable(players.get(uuid));
    }

    public Optional<RegisteredServer> getServer(String name) {
        return Optional.ofNullable(servers.get(name));
    }

    public ChannelRegistrar getChannelRegistrar() {
        return channelRegistrar;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }
}
