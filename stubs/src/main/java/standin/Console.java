// The console of the stand-in hosts: a Bukkit server alone ("server"), a Velocity proxy alone
// ("proxy"), or a proxy with one backend server joined over plugin messages ("network [Name]").
package standin;

import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Server;
import org.bukkit.entity.Player;

public final class Console {
    private static final String CHANNEL = "referralx:sync";

    private final PrintStream out;
    private Server backend;
    private ProxyServer proxy;
    private MojangStandIn mojang;
    private RegisteredServer backendInProxy;
    private final Map<String, Player> backendPlayers = new ConcurrentHashMap<>();
    private final Map<String, com.velocitypowered.api.proxy.Player> proxyPlayers = new ConcurrentHashMap<>();

    public Console(String mode, String serverName, File folder, PrintStream out) throws Exception {
        this.out = out;
        boolean network = mode.equals("network");
        if (!mode.equals("server") && !mode.equals("proxy") && !network) {
            throw new IllegalArgumentException("Mode is server, proxy or network [Name], not " + mode);
        }
        if (!mode.equals("proxy")) {
            backend = new Server(network ? new File(folder, serverName) : folder, out);
        }
        if (!mode.equals("server")) {
            mojang = new MojangStandIn();
            System.setProperty("referralx.mojang.sessionserver", mojang.baseUrl());
            System.setProperty("referralx.mojang.api", mojang.baseUrl());
            proxy = new ProxyServer(network ? new File(folder, "proxy") : folder, out);
        }
        if (network) {
            backendInProxy = new RegisteredServer(new ServerInfo(serverName), backend::receivePluginMessage);
            proxy.registerServer(backendInProxy);
            MinecraftChannelIdentifier channel = MinecraftChannelIdentifier.from(CHANNEL);
            backend.setProxy((player, message) -> proxy.post(new PluginMessageEvent(
                    proxy.getPlayer(player.getUniqueId()).flatMap(p -> p.getCurrentServer()).orElse(null), channel, message)));
        }
    }

    public void start() throws Exception {
        if (proxy != null) {
            proxy.start();
        }
        if (backend != null) {
            backend.start();
        }
    }

    public void stop() throws Exception {
        if (backend != null) {
            backend.stop();
        }
        // The shutdown event is queued behind the backend's last messages.
        if (proxy != null) {
            proxy.stop();
            mojang.stop();
        }
    }

    /** An offline-mode server's UUID for a name: the same on every start. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Runs one console line and waits until the messages it set off are delivered; false once the line is stop. */
    public boolean line(String line) throws Exception {
        String[] words = line.trim().split("\\s+", 3);
        String command = words[0];
        if (command.isEmpty()) {
            return true;
        }
        if (command.equals("stop")) {
            return false;
        } else if (command.equals("join") && words.length >= 3) {
            String[] rest = words[2].split("\\s+");
            join(words[1], rest[0], rest.length > 1 ? Double.parseDouble(rest[1]) : 0);
        } else if (command.equals("quit") && words.length == 2) {
            quit(words[1]);
        } else if (command.equals("wait") && words.length == 2) {
            Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
        } else if (command.startsWith("/") && backend != null) {
            backend.call(() -> backend.dispatchCommand(backend.getConsoleSender(), line.trim().substring(1)));
        } else if (words.length >= 2 && words[1].startsWith("/") && backendPlayers.containsKey(command.toLowerCase())) {
            Player player = backendPlayers.get(command.toLowerCase());
            backend.call(() -> backend.dispatchCommand(player, line.trim().substring(command.length()).trim().substring(1)));
        } else if (command.equals("perm") && words.length == 3 && backendPlayers.containsKey(words[1].toLowerCase())) {
            backendPlayers.get(words[1].toLowerCase()).addPermission(words[2]);
        } else if (command.equals("papi") && words.length == 3 && backendPlayers.containsKey(words[1].toLowerCase())) {
            Player player = backendPlayers.get(words[1].toLowerCase());
            backend.call(() -> out.println("[papi] " + PlaceholderAPI.setPlaceholders(player, words[2])));
        } else {
            out.println("Unknown line or player: " + line);
        }
        settle();
        return true;
    }

    /** Connects the player to the proxy, then to the backend; hours is how long ago the account first joined. */
    private void join(String name, String address, double hours) throws Exception {
        UUID uuid = offlineUuid(name);
        // Every player gets port 25565, where a real client connects from its own port.
        InetSocketAddress socket = new InetSocketAddress(InetAddress.getByName(address), 25565);
        com.velocitypowered.api.proxy.Player proxyPlayer = null;
        if (proxy != null) {
            mojang.addAccount(uuid, name, hours > 0 ? System.currentTimeMillis() - (long) (hours * 3_600_000) : 0);
            proxyPlayer = proxy.login(name, uuid, socket);
            proxyPlayers.put(name.toLowerCase(), proxyPlayer);
        }
        if (backend != null) {
            backendPlayers.put(name.toLowerCase(), backend.join(name, uuid, socket));
        }
        if (backendInProxy != null) {
            proxy.connect(proxyPlayer, backendInProxy);
        }
    }

    private void quit(String name) {
        Player player = backendPlayers.remove(name.toLowerCase());
        if (player != null) {
            backend.quit(player);
            settle();
        }
        com.velocitypowered.api.proxy.Player proxyPlayer = proxyPlayers.remove(name.toLowerCase());
        if (proxyPlayer != null) {
            proxy.disconnect(proxyPlayer);
        }
    }

    /** Waits, on each host's thread in turn, until what the hosts queued for each other has run. */
    private void settle() {
        // Runs a fixed eight rounds, so messages chained deeper than that are not awaited.
        for (int round = 0; round < 8; round++) {
            if (proxy != null) {
                proxy.fire(Boolean.TRUE);
            }
            if (backend != null) {
                backend.call(() -> { });
            }
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s %4$s] %5$s%6$s%n");
        Console console = new Console(args.length > 0 ? args[0] : "server", args.length > 1 ? args[1] : "Survival", new File("."), System.out);
        console.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            try {
                if (!console.line(line)) {
                    break;
                }
            } catch (Exception e) {
                System.out.println("Error: " + e);
            }
        }
        console.stop();
        System.exit(0);
    }
}
