/*
 * Connects a Velocity proxy to a referral database and relays referral data to chosen backend
 * servers over the "referralx:sync" plugin channel. Backends send colon-separated commands such as
 * FIND_CODE, PROCESS_REFERRAL, UPDATE_DATA and REQUEST_DATA, and the proxy answers with
 * colon-separated replies such as SYNC_DATA, CODE_FOUND and GIVE_REWARDS. Login records each
 * player's join time and IP in in-memory maps, and those two maps feed the playtime saves and the
 * per-IP referral limits. Startup must run in order: configuration first, then the database, which
 * reads the loaded config, then channel registration and the periodic save task. Shutdown saves
 * playtime before closing the database.
 */
package com.example.referralx.velocity;

import com.example.referralx.database.DatabaseManager;
import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.ScheduledTask;

import java.io.File;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.slf4j.Logger;
import org.spongepowered.configurate.ConfigurationNode;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

/**
 * Velocity reads this annotation to find the plugin's id and metadata, and creates the class
 * through the injected constructor below.
 */
@Plugin(
    id = "referralx",
    name = "ReferralX",
    version = "1.4.0-VELOCITY-ADVANCED",
    description = "COMPLETE referral system with Velocity proxy support, MySQL database, time limits and IP tracking",
    authors = {"ExampleAuthor"}
)
public class ReferralXVelocity {

    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;
    
    // Stays null until loadConfiguration succeeds, and initializeDatabase reads its database
    // section afterwards.
    private ConfigurationNode config;
    // Null until initializeDatabase runs, so every use checks both for null and for isConnected
    // before calling it.
    private DatabaseManager database;
    
    // Session playtime tracking
    private Map<UUID, Long> playerJoinTimes = new ConcurrentHashMap<>();
    // Keyed by player UUID from login until disconnect, and it is what lets the referral checks
    // find an IP for an online player. Both this map and the join-time map are concurrent because
    // event handlers and the scheduler task touch them from different threads.
    private Map<UUID, String> playerIPs = new ConcurrentHashMap<>();
    
    // Configuration
    private int maxReferralsPerPlayer = 5;
    // Passed to isPlayerEligibleToRefer and also sent to backends inside SYNC_DATA.
    private long referralTimeLimit = 24; // hours
    // Passed to canIPMakeReferral as the per-IP cap, and also sent in SYNC_DATA.
    private int maxReferralsPerIP = 3;
    // Enables the extra info-level traces, such as received messages and code lookups, throughout
    // the handlers.
    private boolean debugMode = false;
    private boolean logReferralAttempts = true;
    private boolean logIPTracking = true;
    
    // Plugin channel for server communication
    private static final MinecraftChannelIdentifier SYNC_CHANNEL = 
        MinecraftChannelIdentifier.from("referralx:sync");
    
    // Enabled servers
    private Set<String> enabledServers = new HashSet<>();
    
    // Kept so shutdown can cancel the five-minute save loop before the final save.
    private ScheduledTask saveTask;

    // Velocity injects the proxy, the logger and the plugin's own data directory, and no other
    // work happens until the initialize event.
    @Inject
    public ReferralXVelocity(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    // The data directory is created before loadConfiguration because that method writes config.yml
    // into it when the file is missing.
    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        // Create data directory
        dataDirectory.toFile().mkdirs();
        
        // Load configuration
        loadConfiguration();
        
        // Initialize database
        initializeDatabase();
        
        // Register plugin channel
        server.getChannelRegistrar().register(SYNC_CHANNEL);
        
        // Start periodic save task
        startPeriodicSaveTask();
        
        // Startup log that reports the configured limits and enabled servers once they have been
        // loaded.
        logger.info("ReferralX Velocity v1.4.0 with ADVANCED FEATURES LOADED!");
        logger.info("Enabled servers: " + enabledServers);
        logger.info("Referral time limit: " + referralTimeLimit + " hours");
        logger.info("Max referrals per IP: " + maxReferralsPerIP);
        logger.info("Max referrals per player: " + maxReferralsPerPlayer);
    }

    // Cancelling the task first keeps a periodic save from running alongside the final
    // saveAllPlaytimes.
    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        // Cancel save task
        if (saveTask != null) {
            saveTask.cancel();
        }
        
        // Save all sessions
        saveAllPlaytimes();
        
        // Disconnect from database
        if (database != null) {
            // Runs after the playtime save, because that save needs a live connection.
            database.disconnect();
        }
        
        logger.info("ReferralX Velocity saved all data and shut down!");
    }

    // The join time and IP are recorded even when the database is down, so later saves and IP
    // checks still have them once it reconnects.
    @Subscribe
    public void onPlayerLogin(PostLoginEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        String ipAddress = getPlayerIP(player);
        
        // Record join time and IP
        playerJoinTimes.put(uuid, System.currentTimeMillis());
        // This stored IP is the one the referral handlers later use for the per-IP limit.
        playerIPs.put(uuid, ipAddress);
        
        if (logIPTracking) {
            logger.info("Player " + player.getUsername() + " connected from IP: " + ipAddress);
        }
        
        // Ensure player exists in database
        if (database != null && database.isConnected()) {
            // Called before getPlayerData so that a first-time player already has a row to load.
            database.ensurePlayerExists(uuid, ipAddress);
            
            // Only used for debug output here; the data is read again whenever it is sent to a
            // backend.
            DatabaseManager.PlayerData data = database.getPlayerData(uuid);
            if (data != null && debugMode) {
                logger.info("LOADED PLAYER " + player.getUsername() + " with code " + data.code);
                logger.info("Player eligibility check - Time limit: " + referralTimeLimit + "h");
                if (data.mojangFirstJoin > 0) {
                    // Integer division truncates to whole hours: a gap of 9,000,000 ms divided by
                    // 3,600,000 gives 2, not 2.5.
                    long hoursSinceFirst = (System.currentTimeMillis() - data.mojangFirstJoin) / (1000 * 60 * 60);
                    logger.info("Hours since Mojang first join: " + hoursSinceFirst);
                }
            }
        } else {
            logger.warn("Database not connected! Player data may not be saved.");
        }
    }

    // The session has to be saved before the join time is removed, because savePlayerSessionTime
    // returns early when there is no join time.
    @Subscribe
    public void onPlayerDisconnect(DisconnectEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        savePlayerSessionTime(uuid);
        // Removing the entry here also makes the replace inside savePlayerSessionTime skip this
        // player, so the player is not added back to the map.
        playerJoinTimes.remove(uuid);
        playerIPs.remove(uuid);
    }

    // Each switch to an enabled backend pushes a fresh SYNC_DATA. Servers that are not in the
    // config list get nothing.
    @Subscribe
    public void onServerConnected(ServerConnectedEvent event) {
        Player player = event.getPlayer();
        String serverName = event.getServer().getServerInfo().getName();
        
        // Only process for enabled servers
        if (enabledServers.contains(serverName)) {
            // Send COMPLETE player data
            sendCompleteDataToServer(player, event.getServer());
            
            if (debugMode) {
                logger.info("SENT COMPLETE DATA to " + serverName + " for " + player.getUsername());
            }
        }
    }

    @Subscribe
    public void onPluginMessage(PluginMessageEvent event) {
        // Messages on other channels are left for the proxy to handle as usual.
        if (!event.getIdentifier().equals(SYNC_CHANNEL)) {
            return;
        }
        
        // Marked as handled before the source check, so the proxy forwards nothing on this
        // channel, even when a client sent it and it is then dropped below.
        event.setResult(PluginMessageEvent.ForwardResult.handled());
        
        // Only backend servers may issue commands, and messages that come straight from a player
        // connection are ignored.
        if (!(event.getSource() instanceof ServerConnection)) {
            return;
        }
        
        try {
            // Decoded with the platform default charset, which matches the getBytes call in
            // sendMessageToServer.
            String message = new String(event.getData());
            if (debugMode) {
                logger.info("RECEIVED MESSAGE: " + message);
            }
            
            // The format is COMMAND:serverId:uuid:...; for example, FIND_CODE:lobby:<uuid>:abc
            // splits into 4 parts. Trailing empty fields are dropped by split, so a message made
            // only of colons gives zero parts.
            String[] parts = message.split(":");
            if (parts.length == 0) return;
            
            String command = parts[0];
            
            switch (command) {
                case "FIND_CODE":
                    handleFindCode(parts);
                    break;
                case "PROCESS_REFERRAL":
                    handleProcessReferral(parts);
                    break;
                case "UPDATE_DATA":
                    handleUpdateData(parts);
                    break;
                case "REQUEST_DATA":
                    handleRequestData(parts);
                    break;
                default:
                    if (debugMode) {
                        logger.warn("Unknown command: " + command);
                    }
            }
        } catch (Exception e) {
            logger.error("Error processing plugin message", e);
        }
    }

    // Reply to a backend that asks for a player's data again. The format is
    // REQUEST_DATA:serverId:uuid, and the reply goes to the server named in the message, not to
    // the sender.
    private void handleRequestData(String[] parts) {
        if (parts.length < 3) return;
        
        String serverId = parts[1];
        // A malformed UUID throws here, and onPluginMessage catches and logs the exception.
        UUID playerUUID = UUID.fromString(parts[2]);
        Player player = server.getPlayer(playerUUID).orElse(null);
        
        if (player == null) return;
        
        RegisteredServer targetServer = server.getServer(serverId).orElse(null);
        if (targetServer == null) return;
        
        sendCompleteDataToServer(player, targetServer);
        
        if (debugMode) {
            logger.info("SENT REQUESTED DATA to " + serverId + " for " + player.getUsername());
        }
    }

    // Handles FIND_CODE:serverId:uuid:code. Exactly one reply is always sent, provided the player
    // is online and the target server exists. The checks run in this order: time limit, then IP
    // limit, then owner lookup. Each reply has the form STATUS:uuid:code.
    private void handleFindCode(String[] parts) {
        if (parts.length < 4) return;
        
        String serverId = parts[1];
        String playerUUIDStr = parts[2];
        // Upper-casing makes the lookup case-insensitive on input, so abc and ABC both resolve to
        // ABC.
        String code = parts[3].toUpperCase();
        
        UUID playerUUID = UUID.fromString(playerUUIDStr);
        Player player = server.getPlayer(playerUUID).orElse(null);
        if (player == null) return;
        
        RegisteredServer targetServer = server.getServer(serverId).orElse(null);
        if (targetServer == null) return;
        
        if (logReferralAttempts) {
            logger.info("REFERRAL ATTEMPT: " + player.getUsername() + " trying to use code " + code);
        }
        
        // Check if player is eligible to refer (time limit)
        if (database != null && database.isConnected() && !database.isPlayerEligibleToRefer(playerUUID, referralTimeLimit)) {
            // When the database is disconnected, the eligibility and IP checks are skipped.
            // codeOwner then stays null, and the reply falls through to CODE_NOT_FOUND.
            String response = "TIME_EXPIRED:" + playerUUIDStr + ":" + code;
            sendMessageToServer(player, targetServer, response);
            logger.info("BLOCKED REFERRAL - TIME EXPIRED: " + playerUUID + " tried to use code " + code);
            return;
        }
        
        // Check IP limit
        String playerIP = playerIPs.get(playerUUID);
        // A player with no recorded IP skips the per-IP check.
        if (playerIP != null && database != null && database.isConnected() && !database.canIPMakeReferral(playerIP, maxReferralsPerIP)) {
            String response = "IP_LIMIT_REACHED:" + playerUUIDStr + ":" + code;
            sendMessageToServer(player, targetServer, response);
            if (logIPTracking) {
                logger.info("BLOCKED REFERRAL - IP LIMIT: " + playerUUID + " (IP: " + playerIP + ") tried to use code " + code);
            }
            return;
        }
        
        // Find code owner
        UUID codeOwner = null;
        if (database != null && database.isConnected()) {
            codeOwner = database.getCodeOwner(code);
        }
        
        // A null owner covers both an unknown code and a database that is not connected.
        if (codeOwner != null) {
            // Check if trying to use own code
            if (codeOwner.equals(playerUUID)) {
                // The player's own code gets the same reply as an unknown code, so the backend
                // handles both cases the same way.
                String response = "CODE_NOT_FOUND:" + playerUUIDStr + ":" + code;
                sendMessageToServer(player, targetServer, response);
                logger.info("BLOCKED SELF-REFERRAL: " + playerUUID + " tried to use their own code " + code);
                return;
            }
            
            // Only this reply has a fourth field, the owner's UUID, which the backend can send
            // back as the referrer in PROCESS_REFERRAL.
            String response = "CODE_FOUND:" + playerUUIDStr + ":" + code + ":" + codeOwner.toString();
            sendMessageToServer(player, targetServer, response);
            
            if (debugMode) {
                logger.info("FOUND CODE " + code + " owned by " + codeOwner + " for " + playerUUID);
            }
        } else {
            String response = "CODE_NOT_FOUND:" + playerUUIDStr + ":" + code;
            sendMessageToServer(player, targetServer, response);
            
            if (debugMode) {
                logger.info("CODE NOT FOUND: " + code + " for " + playerUUID);
            }
        }
    }

    // Handles PROCESS_REFERRAL:serverId:referredUUID:referrerUUID. The checks from FIND_CODE are
    // repeated here because this message arrives on its own. The guards run in this order:
    // self-referral, time limit, referrer IP limit, already referred, and referrer cap. The first
    // one that fails ends the method silently, and nothing is sent back to the backend.
    private void handleProcessReferral(String[] parts) {
        if (parts.length < 4) return;
        
        String serverId = parts[1];
        UUID referredUUID = UUID.fromString(parts[2]);
        UUID referrerUUID = UUID.fromString(parts[3]);
        
        // Prevent self-referral
        if (referredUUID.equals(referrerUUID)) {
            // Checked before the database is touched, so a self-referral is rejected even while
            // the database is down.
            logger.warn("Player tried to refer themselves: " + referredUUID);
            return;
        }
        
        if (database != null && database.isConnected()) {
            // Check if referred player is eligible (within time limit)
            if (!database.isPlayerEligibleToRefer(referredUUID, referralTimeLimit)) {
                // This check applies to the referred player's UUID, the one who is entering the
                // code.
                logger.warn("Player not eligible to refer (time expired): " + referredUUID);
                return;
            }
            
            // Get IPs
            String referredIP = playerIPs.get(referredUUID);
            // Either IP is null when that player is offline. A null referrer IP skips the IP
            // check, and both values are passed as they are to processReferral.
            String referrerIP = playerIPs.get(referrerUUID);
            
            // Check IP limit for referrer
            if (referrerIP != null && !database.canIPMakeReferral(referrerIP, maxReferralsPerIP)) {
                // This limit is checked against the referrer's IP, while in FIND_CODE it was
                // checked against the player entering the code.
                if (logIPTracking) {
                    logger.warn("IP limit reached for referrer: " + referrerUUID + " (IP: " + referrerIP + ")");
                }
                return;
            }
            
            // Check if already referred
            DatabaseManager.PlayerData referredData = database.getPlayerData(referredUUID);
            // A player can be referred only once, and the referral record is what stops a second
            // one.
            if (referredData != null && referredData.hasBeenReferred) {
                logger.warn("Player already referred: " + referredUUID);
                return;
            }
            
            // Check if referrer reached max
            DatabaseManager.PlayerData referrerData = database.getPlayerData(referrerUUID);
            // With the default cap of 5, a referrer at 4 may make one more referral and a referrer
            // at 5 is refused.
            if (referrerData != null && referrerData.referralsMade >= maxReferralsPerPlayer) {
                logger.warn("Referrer reached max referrals: " + referrerUUID);
                return;
            }
            
            // Process referral in database (with IPs)
            boolean success = database.processReferral(referredUUID, referrerUUID, serverId, referredIP, referrerIP);
            
            // Nobody is notified and no rewards are sent unless the database write succeeded.
            if (!success) {
                logger.warn("Failed to process referral in database");
                return;
            }
            
            // Notify players
            Player referred = server.getPlayer(referredUUID).orElse(null);
            Player referrer = server.getPlayer(referrerUUID).orElse(null);
            
            // Each player is told and rewarded only while online. The rewards go only to that
            // player's current server, and only if that server is enabled.
            if (referred != null) {
                referred.sendMessage(
                    Component.text("✅ Successfully used referral code!")
                        .color(NamedTextColor.GREEN)
                );
                // The rewards sent here are the ones for the player who was referred. The one who
                // referred gets REFERRER below.
                sendRewardsToServer(referred, "REFERRED_PLAYER");
            }
            
            if (referrer != null) {
                referrer.sendMessage(
                    Component.text("🎉 " + (referred != null ? referred.getUsername() : "Someone") + " used your referral code!")
                        .color(NamedTextColor.GOLD)
                );
                sendRewardsToServer(referrer, "REFERRER");
            }
            
            if (logReferralAttempts) {
                logger.info("PROCESSED REFERRAL: " + referredUUID + " referred by " + referrerUUID + " (IPs: " + referredIP + " <- " + referrerIP + ")");
            }
        } else {
            logger.warn("Database not connected! Cannot process referral.");
        }
    }

    // Handles UPDATE_DATA:serverId:uuid:playtime:…, and overwrites the stored total with the value
    // the backend sent.
    private void handleUpdateData(String[] parts) {
        if (parts.length < 5) return;
        
        UUID playerUUID = UUID.fromString(parts[2]);
        // A non-numeric value throws NumberFormatException, which the plugin-message handler
        // catches.
        long playtime = Long.parseLong(parts[3]);
        
        if (database != null && database.isConnected()) {
            database.updatePlayerPlaytime(playerUUID, playtime);
        }
    }

    // Builds SYNC_DATA with ten colon-separated fields: tag, uuid, code, referralsMade,
    // hasBeenReferred, totalPlaytime, eligible, ipCanRefer, time limit and IP cap. The current
    // session is saved and the data read again first, so that totalPlaytime includes time played
    // up to now.
    private void sendCompleteDataToServer(Player player, RegisteredServer server) {
        UUID uuid = player.getUniqueId();
        
        if (database != null && database.isConnected()) {
            DatabaseManager.PlayerData data = database.getPlayerData(uuid);
            // Nothing is sent when the player has no row, for example because ensurePlayerExists
            // had not created one.
            if (data == null) {
                logger.warn("No data found for player " + uuid);
                return;
            }
            
            // Save current session time first
            savePlayerSessionTime(uuid);
            
            // Get updated data after saving session time
            data = database.getPlayerData(uuid);
            
            // Check eligibility and IP status
            boolean eligible = database.isPlayerEligibleToRefer(uuid, referralTimeLimit);
            // The IP comes from the in-memory map, so it is present only while the player is
            // connected through this proxy.
            String playerIP = playerIPs.get(uuid);
            // With no known IP, the IP limit is reported as not reached (true).
            boolean ipCanRefer = playerIP == null || database.canIPMakeReferral(playerIP, maxReferralsPerIP);
            
            // Build complete data message
            String message = "SYNC_DATA:" + 
                uuid.toString() + ":" +
                data.code + ":" +
                data.referralsMade + ":" +
                data.hasBeenReferred + ":" +
                data.totalPlaytime + ":" +
                eligible + ":" +
                ipCanRefer + ":" +
                referralTimeLimit + ":" +
                maxReferralsPerIP;
            
            // The server parameter shadows the ProxyServer field, so this send goes to the backend
            // that was passed in.
            sendMessageToServer(player, server, message);
        } else {
            logger.warn("Database not connected! Cannot send data to server.");
        }
    }

    // The rewardType travels unchanged as the last field of GIVE_REWARDS:uuid:type, and the
    // backend decides what it grants.
    private void sendRewardsToServer(Player player, String rewardType) {
        // Empty while the player is between servers, and in that case no rewards message is sent.
        String serverName = player.getCurrentServer()
            .map(s -> s.getServerInfo().getName())
            .orElse(null);
        
        if (serverName != null && enabledServers.contains(serverName)) {
            RegisteredServer server = this.server.getServer(serverName).orElse(null);
            if (server == null) return;
            
            // Sent to the player's current backend, looked up again by name among the registered
            // servers.
            String message = "GIVE_REWARDS:" + player.getUniqueId().toString() + ":" + rewardType;
            sendMessageToServer(player, server, message);
        }
    }

    private void sendMessageToServer(Player player, RegisteredServer server, String message) {
        try {
            // Encoded with the platform default charset, the same one the receive path uses. A
            // failure is logged and does not reach the caller.
            server.sendPluginMessage(SYNC_CHANNEL, message.getBytes());
            if (debugMode) {
                logger.debug("SENT TO " + server.getServerInfo().getName() + ": " + message);
            }
        } catch (Exception e) {
            logger.error("Failed to send message to server", e);
        }
    }

    // Adds the time since the last checkpoint to the stored total and then moves the checkpoint to
    // now, so each interval is counted once. For example, with a join time of 1,000,000, a current
    // time of 1,300,000 and a stored total of 50,000, the new total is 350,000 and the join time
    // becomes 1,300,000. Synchronized so the save task and the event threads cannot both add the
    // same interval.
    private synchronized void savePlayerSessionTime(UUID uuid) {
        Long joinTime = playerJoinTimes.get(uuid);
        // Players with no join time are not tracked, and such a call is a no-op.
        if (joinTime == null) return;
        
        if (database != null && database.isConnected()) {
            try {
                DatabaseManager.PlayerData data = database.getPlayerData(uuid);
                if (data != null) {
                    // Milliseconds of wall-clock time since login or since the last save.
                    long sessionTime = System.currentTimeMillis() - joinTime;
                    long newTotal = data.totalPlaytime + sessionTime;
                    database.updatePlayerPlaytime(uuid, newTotal);
                    
                    // Reset join time for next session, unless the player has left meanwhile
                    playerJoinTimes.replace(uuid, System.currentTimeMillis());
                }
            } catch (Exception e) {
                // The join time is left unchanged when the save fails, so the next save counts
                // this interval again.
                logger.error("Error saving session time for " + uuid, e);
            }
        }
    }

    // Iterating the concurrent map's key set is allowed while players join or leave. The entries
    // added or removed during the loop may or may not be visited.
    private void saveAllPlaytimes() {
        for (UUID uuid : playerJoinTimes.keySet()) {
            savePlayerSessionTime(uuid);
        }
    }

    private void startPeriodicSaveTask() {
        // The first run follows the default scheduler delay, and then the task repeats every five
        // minutes on a scheduler thread.
        saveTask = server.getScheduler().buildTask(this, this::saveAllPlaytimes)
            .repeat(Duration.ofMinutes(5))
            .schedule();
        logger.info("Started periodic save task (every 5 minutes)");
    }
    
    private String getPlayerIP(Player player) {
        // Gives the remote address in text form, as stored in the IP map and passed to the
        // database IP checks.
        return player.getRemoteAddress().getAddress().getHostAddress();
    }

    // A missing config.yml is created with default values and then read back through the same
    // node. Every value is read with a fallback, so a key missing from the file uses the field
    // default. If an exception occurs before the values are read, the fields keep their initial
    // values.
    private void loadConfiguration() {
        try {
            File configFile = new File(dataDirectory.toFile(), "config.yml");
            
            // Only the first run writes a file, and later runs load it and keep any edits.
            if (!configFile.exists()) {
                // Create default config
                YamlConfigurationLoader loader = YamlConfigurationLoader.builder()
                    .file(configFile)
                    .build();
                
                config = loader.createNode();
                
                // Set defaults
                config.node("enabledServers").setList(String.class, 
                    Arrays.asList("SurvivalBW", "Survival"));
                
                config.node("database", "host").set("localhost");
                config.node("database", "port").set(3306);
                config.node("database", "database").set("referralx");
                config.node("database", "username").set("root");
                config.node("database", "password").set("your_password");
                
                config.node("referral", "maxReferralsPerPlayer").set(5);
                config.node("referral", "referralTimeLimit").set(24);
                config.node("referral", "maxReferralsPerIP").set(3);
                
                config.node("logging", "debug").set(false);
                config.node("logging", "logReferralAttempts").set(true);
                config.node("logging", "logIPTracking").set(true);
                
                // Written before the values are read below, so the first run and later runs use
                // the same read path.
                loader.save(config);
                logger.info("Created default config");
            } else {
                YamlConfigurationLoader loader = YamlConfigurationLoader.builder()
                    .file(configFile)
                    .build();
                config = loader.load();
            }
            
            // Load values
            List<String> servers = config.node("enabledServers")
                .getList(String.class, Arrays.asList("SurvivalBW", "Survival"));
            // The set is cleared and then refilled rather than replaced, so the list from the file
            // replaces the old one completely.
            enabledServers.clear();
            enabledServers.addAll(servers);
            
            maxReferralsPerPlayer = config.node("referral", "maxReferralsPerPlayer").getInt(5);
            // Read as a whole number of hours, so a value of 48 gives a two-day window.
            referralTimeLimit = config.node("referral", "referralTimeLimit").getLong(24);
            maxReferralsPerIP = config.node("referral", "maxReferralsPerIP").getInt(3);
            debugMode = config.node("logging", "debug").getBoolean(false);
            logReferralAttempts = config.node("logging", "logReferralAttempts").getBoolean(true);
            logIPTracking = config.node("logging", "logIPTracking").getBoolean(true);
            
        } catch (Exception e) {
            logger.error("Could not load configuration!", e);
        }
    }

    // Builds a DatabaseManager from the database section, with a fallback for each key. The
    // reconnect check is scheduled only when the first connect succeeds. If it fails, the manager
    // is kept but disconnected, and the isConnected checks elsewhere skip database work.
    private void initializeDatabase() {
        try {
            String host = config.node("database", "host").getString("localhost");
            int port = config.node("database", "port").getInt(3306);
            String dbName = config.node("database", "database").getString("referralx");
            String username = config.node("database", "username").getString("root");
            String password = config.node("database", "password").getString("password");
            
            database = new DatabaseManager(host, port, dbName, username, password, logger);
            
            if (database.connect()) {
                logger.info("Successfully connected to MySQL database!");
                
                // Start reconnection task
                server.getScheduler().buildTask(this, () -> {
                    // Runs every minute and calls reconnect only when isConnected reports the
                    // connection as lost.
                    if (!database.isConnected()) {
                        logger.warn("Database connection lost! Attempting to reconnect...");
                        database.reconnect();
                    }
                }).repeat(Duration.ofMinutes(1)).schedule();
            } else {
                logger.error("Failed to connect to database! Plugin will not function properly.");
            }
        } catch (Exception e) {
            logger.error("Error initializing database!", e);
        }
    }
}
