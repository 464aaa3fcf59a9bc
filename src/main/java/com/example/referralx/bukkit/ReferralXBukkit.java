/*
 * Runs a referral system on a Bukkit server in one of two modes, chosen once at startup from
 * config. In standalone mode, codes, counts, referred flags, playtime, first-join times and
 * per-address referral sets live in in-memory maps backed by a YAML file. In proxy mode the same
 * maps are a cache, filled by colon-separated plugin messages on the referralx:sync channel. Join,
 * quit and a five-minute timer fold session time into stored playtime, then save the file or push
 * an update upstream. Redeeming a code is validated locally in standalone mode or handed to the
 * proxy, and rewards are configured console commands and messages run per player type.
 */
package com.example.referralx.bukkit;

import com.example.referralx.ReferralXPlaceholders;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Plugin entry point that is also the event listener and the plugin-message receiver. The four
 * command executors are inner classes that share its maps and its mode flag.
 */
public class ReferralXBukkit extends JavaPlugin implements Listener, PluginMessageListener {

    // Proxy configuration
    private boolean hasVelocityProxy = false;
    /**
     * Sent as the second colon-separated field of every outgoing proxy message. This and the mode
     * flag above are read only in onEnable, and the reload admin command does not read them again,
     * so switching modes needs a restart.
     */
    private String serverId;

    // Configuration - all values loaded from config.yml
    private int maxReferralsPerPlayer = 5;
    /**
     * Measured from a player's recorded first join. Zero or negative turns the window off: the
     * standalone check passes everyone, and getPlayerTimeRemaining returns Long.MAX_VALUE.
     */
    private long referralTimeLimit = 24; // hours - loaded from config
    /**
     * Upper bound on the size of one address's set in ipReferralTracking. Zero or negative turns
     * the address limit off, and so does enableIPCheck being false.
     */
    private int maxReferralsPerIP = 3; // loaded from config
    private boolean enableIPCheck = true; // loaded from config
    private long requiredPlayTimeHours = 0; // loaded from config

    // Plugin behavior settings - all loaded from config
    private boolean debugMode = false;
    /**
     * When false, the banner lines around reward execution and the processed-referral log line are
     * left out. debugMode separately gates the per-tier and message traces.
     */
    private boolean logRewards = true;

    // Standalone mode data storage
    private File standaloneDataFile;
    /**
     * Loaded once from standalone_data.yml and kept as the live document: saves set keys on this
     * same object and then write all of it back to standaloneDataFile.
     */
    private FileConfiguration standaloneData;

    // Local cache for quick access (used in both modes)
    private Map<String, String> playerCodes = new ConcurrentHashMap<>();
    /**
     * Every map here is keyed by the player's UUID string. This one holds the referral count per
     * referrer; a standalone referral increments it, and SYNC_DATA overwrites it in proxy mode.
     */
    private Map<String, Integer> playerReferrals = new ConcurrentHashMap<>();
    /**
     * Becomes true once the player has used a code. /refer checks it first, so a referred player
     * never reaches the code lookup.
     */
    private Map<String, Boolean> playerHasBeenReferred = new ConcurrentHashMap<>();
    /**
     * Accumulated playtime in milliseconds, not counting the session in progress; getTotalPlaytime
     * adds that from playerJoinTimes.
     */
    private Map<String, Long> playerPlaytimes = new ConcurrentHashMap<>();
    /**
     * Start of the interval not yet counted, present only while the player is online. It is reset
     * to now each time the session is folded into playerPlaytimes, and removed on quit.
     */
    private Map<String, Long> playerJoinTimes = new ConcurrentHashMap<>();

    // Standalone mode specific data
    private Map<String, String> playerReferredBy = new ConcurrentHashMap<>();
    /**
     * The eligibility check, the remaining-time getter and the save all treat a missing entry as
     * the current time, so such a player counts as having just joined.
     */
    private Map<String, Long> playerFirstJoinTimes = new ConcurrentHashMap<>(); // When player first joined (for time restriction)
    /**
     * Recorded on every join in both modes, but written to disk only in standalone mode, because
     * the save returns early in proxy mode.
     */
    private Map<String, String> playerLastKnownIPs = new ConcurrentHashMap<>();
    /**
     * As processReferralStandalone fills it, the key is the address of the player redeeming a
     * code. The set holds the UUIDs of players referred from that address, and its size is what
     * the per-address limit counts.
     */
    private Map<String, Set<String>> ipReferralTracking = new ConcurrentHashMap<>(); // IP -> Set of player UUIDs they referred

    /**
     * Maps a UUID to the uppercased code of a proxy lookup that has had no reply yet. An entry
     * blocks a second /refer until a reply handler or the ten-second timeout removes it.
     */
    private Map<String, String> pendingReferralRequests = new ConcurrentHashMap<>();
    /**
     * UUIDs whose SYNC_DATA has arrived since they joined. In proxy mode /referral waits for
     * membership before it shows a code, and quit removes the entry.
     */
    private Set<String> syncedPlayers = new HashSet<>();

    /**
     * Null unless PlaceholderAPI was present at enable time; onDisable unregisters it only when it
     * is set.
     */
    private ReferralXPlaceholders placeholderExpansion;

    /**
     * The order matters. The default config is saved before values are read from it, and the
     * mode's storage is set up before listeners and commands can touch the maps. The timers start
     * last.
     */
    @Override
    public void onEnable() {
        // Save default config if not exists
        saveDefaultConfig();

        // Load ALL configuration values from config.yml
        loadConfigValues();

        // Check if running behind a Velocity proxy
        hasVelocityProxy = getConfig().getBoolean("velocity.enabled", false);
        serverId = getConfig().getString("velocity.serverId", "standalone");

        if (hasVelocityProxy) {
            getLogger().info("VELOCITY PROXY MODE ENABLED - Server ID: " + serverId);
            initializeVelocityMode();
        } else {
            getLogger().info("STANDALONE BUKKIT MODE ENABLED");
            initializeStandaloneMode();
        }

        // Register events, commands and placeholders
        getServer().getPluginManager().registerEvents(this, this);
        // Each executor is a non-static inner class, so it reads this instance's maps and mode
        // flag directly.
        getCommand("referral").setExecutor(new ReferralCommand());
        getCommand("refer").setExecutor(new ReferCommand());
        getCommand("referraladmin").setExecutor(new ReferralAdminCommand());
        getCommand("referraltop").setExecutor(new ReferralTopCommand());

        // Register PlaceholderAPI expansion
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            placeholderExpansion = new ReferralXPlaceholders(this);
            placeholderExpansion.register();
            getLogger().info("PlaceholderAPI support enabled!");
        }

        // Start tasks
        startRewardCheckTask();
        // Both timers start with zero delay, so the first playtime fold runs on the first tick
        // after enable. In standalone mode the first file save runs then too.
        startPlaytimeTracker();

        getLogger().info("ReferralX Bukkit v1.4.0 with " + (hasVelocityProxy ? "VELOCITY" : "STANDALONE") + " mode loaded!");
    }

    /**
     * Registers the same channel name in both directions. Outgoing messages go through
     * sendToVelocity, and incoming ones arrive at onPluginMessageReceived.
     */
    private void initializeVelocityMode() {
        // Register plugin messaging channels for Velocity
        getServer().getMessenger().registerOutgoingPluginChannel(this, "referralx:sync");
        getServer().getMessenger().registerIncomingPluginChannel(this, "referralx:sync", this);

        getLogger().info("Velocity plugin messaging enabled");
        getLogger().info("Referral time limit: " + referralTimeLimit + " hours");
        getLogger().info("Max referrals per IP: " + maxReferralsPerIP);
    }

    /**
     * Creates an empty data file on the first run. If creating it fails, the error is logged and
     * loading still proceeds.
     */
    private void initializeStandaloneMode() {
        // Initialize standalone data file
        standaloneDataFile = new File(getDataFolder(), "standalone_data.yml");
        if (!standaloneDataFile.exists()) {
            try {
                standaloneDataFile.createNewFile();
            } catch (IOException e) {
                getLogger().severe("Could not create standalone data file: " + e.getMessage());
            }
        }

        standaloneData = YamlConfiguration.loadConfiguration(standaloneDataFile);
        loadStandaloneData();
        getLogger().info("Standalone data file loaded");
    }

    /**
     * Merges the file into the maps without clearing them first, overwriting entries for every
     * UUID present in the file; the admin reload calls it again the same way.
     */
    private void loadStandaloneData() {
        // Load all player data from file
        if (standaloneData.contains("players")) {
            // Each key under players is a UUID string, and getKeys(false) lists only that direct
            // level.
            for (String uuid : standaloneData.getConfigurationSection("players").getKeys(false)) {
                String path = "players." + uuid;
                String code = standaloneData.getString(path + ".code");
                int referrals = standaloneData.getInt(path + ".referrals", 0);
                boolean hasBeenReferred = standaloneData.getBoolean(path + ".hasBeenReferred", false);
                long playtime = standaloneData.getLong(path + ".playtime", 0);
                String referredBy = standaloneData.getString(path + ".referredBy");
                // A stored player without firstJoin gets the load time, which starts their
                // referral window again from this load.
                long firstJoin = standaloneData.getLong(path + ".firstJoin", System.currentTimeMillis());
                String lastIP = standaloneData.getString(path + ".lastIP");

                // Entries without a code are skipped entirely, so none of their other fields reach
                // the maps.
                if (code != null) {
                    playerCodes.put(uuid, code);
                    playerReferrals.put(uuid, referrals);
                    playerHasBeenReferred.put(uuid, hasBeenReferred);
                    playerPlaytimes.put(uuid, playtime);
                    playerFirstJoinTimes.put(uuid, firstJoin);

                    if (referredBy != null) {
                        playerReferredBy.put(uuid, referredBy);
                    }
                    if (lastIP != null) {
                        playerLastKnownIPs.put(uuid, lastIP);
                    }
                }
            }
        }

        // Load IP tracking data
        if (standaloneData.contains("ip_tracking")) {
            for (String ip : standaloneData.getConfigurationSection("ip_tracking").getKeys(false)) {
                List<String> referrals = standaloneData.getStringList("ip_tracking." + ip);
                // Reverses the underscore encoding used when saving, turning the key back into the
                // dotted form that the address lookups use.
                ipReferralTracking.put(ip.replace('_', '.'), new HashSet<>(referrals));
            }
        }

        getLogger().info("Loaded " + playerCodes.size() + " players from standalone data");
    }

    /**
     * Writes every player that has a code, so ensurePlayerExistsStandalone is what makes a player
     * persistent. The early return lets callers save without checking the mode.
     */
    private void saveStandaloneData() {
        if (hasVelocityProxy) return;

        // Save all player data
        for (String uuid : playerCodes.keySet()) {
            String path = "players." + uuid;
            standaloneData.set(path + ".code", playerCodes.get(uuid));
            standaloneData.set(path + ".referrals", playerReferrals.getOrDefault(uuid, 0));
            standaloneData.set(path + ".hasBeenReferred", playerHasBeenReferred.getOrDefault(uuid, false));
            standaloneData.set(path + ".playtime", playerPlaytimes.getOrDefault(uuid, 0L));
            // Uses the same fallbacks as the readers: a missing count is written as 0, and a
            // missing first join as the save time.
            standaloneData.set(path + ".firstJoin", playerFirstJoinTimes.getOrDefault(uuid, System.currentTimeMillis()));

            if (playerReferredBy.containsKey(uuid)) {
                standaloneData.set(path + ".referredBy", playerReferredBy.get(uuid));
            }
            if (playerLastKnownIPs.containsKey(uuid)) {
                standaloneData.set(path + ".lastIP", playerLastKnownIPs.get(uuid));
            }
        }

        // Save IP tracking data
        for (String ip : ipReferralTracking.keySet()) {
            // Each address is written as a list of the referred UUIDs, its dots as '_' so that
            // the path does not split it into sections.
            standaloneData.set("ip_tracking." + ip.replace('.', '_'), new ArrayList<>(ipReferralTracking.get(ip)));
        }

        // A failed write is only logged. The maps still hold the data, and the next save writes
        // all of it again.
        try {
            standaloneData.save(standaloneDataFile);
        } catch (IOException e) {
            getLogger().severe("Could not save standalone data: " + e.getMessage());
        }
    }

    /**
     * In standalone mode each online session is folded into playtime before the single final save.
     * In proxy mode each online player's total, including the running session, is sent upstream.
     */
    @Override
    public void onDisable() {
        // Unregister PlaceholderAPI expansion
        if (placeholderExpansion != null) {
            placeholderExpansion.unregister();
        }

        // Save all online players
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (hasVelocityProxy) {
                sendPlayerDataToVelocity(player);
            } else {
                updatePlayerSessionTime(player);
            }
        }

        if (!hasVelocityProxy) {
            saveStandaloneData();
        }

        getLogger().info("ReferralX Bukkit disabled!");
    }

    /**
     * Called on enable and by the admin reload. Each value falls back to the default given here
     * when its key is missing.
     */
    private void loadConfigValues() {
        // Referral settings - loaded from config
        maxReferralsPerPlayer = getConfig().getInt("maxReferralsPerPlayer", 5);
        referralTimeLimit = getConfig().getLong("referralTimeLimit", 24); // hours
        maxReferralsPerIP = getConfig().getInt("maxReferralsPerIP", 3);
        enableIPCheck = getConfig().getBoolean("enableIPCheck", true);
        requiredPlayTimeHours = getConfig().getLong("requiredPlayTimeHours", 0);

        // Debug and logging - loaded from config
        debugMode = getConfig().getBoolean("logging.debug", false);
        logRewards = getConfig().getBoolean("logging.logRewards", true);
    }

    // ==================== PLAYER EVENT HANDLERS ====================

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        String uuid = player.getUniqueId().toString();
        // The join time is recorded before anything else, so playtime reads during this join
        // already include the session. The standalone address checks read the live connection
        // address, not the last-known address stored here.
        String playerIP = player.getAddress().getAddress().getHostAddress();

        // Record join time
        playerJoinTimes.put(uuid, System.currentTimeMillis());
        playerLastKnownIPs.put(uuid, playerIP);

        // The proxy data request is delayed 20 ticks, about one second at the normal 20 ticks per
        // second. Until a SYNC_DATA reply is handled, the player is not in syncedPlayers.
        if (hasVelocityProxy) {
            // Request player data from Velocity
            new BukkitRunnable() {
                @Override
                public void run() {
                    requestPlayerDataFromVelocity(player);
                }
            }.runTaskLater(this, 20L); // Wait 1 second
        } else {
            // Standalone mode - ensure player exists in data
            ensurePlayerExistsStandalone(uuid);
        }

        // Check and give rewards if needed
        checkAndGivePendingRewards(player);
    }

    /**
     * Creates a record only for a player without a code. The first-join time set here is what
     * starts that player's referral window.
     */
    private void ensurePlayerExistsStandalone(String uuid) {
        if (!playerCodes.containsKey(uuid)) {
            String code = generateUniqueCodeStandalone();
            playerCodes.put(uuid, code);
            playerReferrals.put(uuid, 0);
            playerHasBeenReferred.put(uuid, false);
            playerPlaytimes.put(uuid, 0L);
            playerFirstJoinTimes.put(uuid, System.currentTimeMillis());

            if (debugMode) {
                getLogger().info("Created new player " + uuid + " with code " + code + " (standalone mode)");
            }
        }
    }

    /**
     * Draws six characters uniformly from 26 letters and 10 digits, giving 36^6 = 2,176,782,336
     * possible codes. It draws again while any player already owns the result, and that test scans
     * every stored code.
     */
    private String generateUniqueCodeStandalone() {
        String code;
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                // Math.random() is below 1, so the product floors to an index from 0 to 35 and
                // never runs past the last digit.
                sb.append(chars.charAt((int) (Math.random() * chars.length())));
            }
            code = sb.toString();
        } while (playerCodes.containsValue(code));

        return code;
    }

    /**
     * In both modes the session is folded into playtime before the data is sent or saved. The join
     * time is removed last, so later reads for this player no longer add a running session.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        String uuid = player.getUniqueId().toString();

        if (hasVelocityProxy) {
            // Send final data to Velocity
            updatePlayerSessionTime(player);
            sendPlayerDataToVelocity(player);
            // Clearing sync state means the player's next join waits for fresh SYNC_DATA before
            // /referral shows a code.
            syncedPlayers.remove(uuid);
        } else {
            // Save standalone data
            updatePlayerSessionTime(player);
            saveStandaloneData();
        }

        playerJoinTimes.remove(uuid);
    }

    /**
     * Does nothing for a player without a join time. Example: with 3,600,000 ms stored and a join
     * 1,800,000 ms ago, 5,400,000 ms is stored and the join time becomes now.
     */
    private void updatePlayerSessionTime(Player player) {
        String uuid = player.getUniqueId().toString();
        Long joinTime = playerJoinTimes.get(uuid);
        if (joinTime != null) {
            long sessionTime = System.currentTimeMillis() - joinTime;
            long currentPlaytime = playerPlaytimes.getOrDefault(uuid, 0L);
            long newTotal = currentPlaytime + sessionTime;
            playerPlaytimes.put(uuid, newTotal);
            // Resetting the start to now keeps the timer, quit and disable from counting the same
            // interval twice when they call this one after another.
            playerJoinTimes.put(uuid, System.currentTimeMillis());
        }
    }

    /**
     * A read-only total: stored time plus the running session for an online player, changing
     * neither map.
     */
    private long getTotalPlaytime(String uuid) {
        long storedPlaytime = playerPlaytimes.getOrDefault(uuid, 0L);
        Long joinTime = playerJoinTimes.get(uuid);
        if (joinTime != null) {
            return storedPlaytime + (System.currentTimeMillis() - joinTime);
        }
        return storedPlaytime;
    }

    /**
     * Integer division truncates, so 5,400,000 ms (one and a half hours) reports 1 hour.
     */
    private long getPlaytimeInHours(String uuid) {
        return getTotalPlaytime(uuid) / (60 * 60 * 1000);
    }

    // ==================== IP LIMITATION & TIME RESTRICTION LOGIC ====================

    private boolean isPlayerEligibleToReferStandalone(String uuid) {
        // A player stays eligible while no more time than the limit has passed since first join,
        // the boundary included. With a 24-hour limit, timeLimitMs is 24 × 3,600,000 = 86,400,000.
        // A player first seen 86,400,000 ms ago still qualifies, and one millisecond later does
        // not.
        if (referralTimeLimit <= 0) return true; // No time limit

        // A player with no first-join entry counts as joining now and is therefore eligible.
        long firstJoin = playerFirstJoinTimes.getOrDefault(uuid, System.currentTimeMillis());
        long timeSinceFirstJoin = System.currentTimeMillis() - firstJoin;
        long timeLimitMs = referralTimeLimit * 60 * 60 * 1000; // Convert hours to milliseconds

        return timeSinceFirstJoin <= timeLimitMs;
    }

    private boolean canIPReferStandalone(String ip) {
        // Example with maxReferralsPerIP 3: an address whose set holds two UUIDs may be used
        // again, and one holding three may not.
        if (!enableIPCheck || maxReferralsPerIP <= 0) return true;

        // The empty default set is not stored, so checking an unknown address leaves the map
        // unchanged.
        Set<String> referrals = ipReferralTracking.getOrDefault(ip, new HashSet<>());
        return referrals.size() < maxReferralsPerIP;
    }

    private void incrementIPReferralCountStandalone(String ip, String uuid) {
        // Because this is a set, the same player recorded twice under one address counts once.
        ipReferralTracking.computeIfAbsent(ip, k -> new HashSet<>()).add(uuid);
    }

    // ==================== REFERRAL PROCESSING (STANDALONE) ====================

    private boolean processReferralStandalone(Player referred, String code) {
        // Checks run in a fixed order, and the first failure sends its message and returns false.
        // The order is: unknown code, own code, already referred, time window, address limit,
        // referrer's cap. The address is the redeeming player's, read from the live connection.
        String referredUUID = referred.getUniqueId().toString();
        String referredIP = referred.getAddress().getAddress().getHostAddress();

        // Find referrer by code
        String referrerUUID = null;
        // Codes are matched case-sensitively by a linear scan. /refer uppercases its input, which
        // matches the all-uppercase generated codes.
        for (Map.Entry<String, String> entry : playerCodes.entrySet()) {
            if (entry.getValue().equals(code)) {
                referrerUUID = entry.getKey();
                break;
            }
        }

        if (referrerUUID == null) {
            referred.sendMessage(getMessage("invalidCode"));
            return false;
        }

        // Check if trying to use own code
        if (referredUUID.equals(referrerUUID)) {
            referred.sendMessage(getMessage("cannotUseSelf"));
            return false;
        }

        // Check if already referred
        if (playerHasBeenReferred.getOrDefault(referredUUID, false)) {
            referred.sendMessage(getMessage("alreadyReferred"));
            return false;
        }

        // Check time limit (player must refer within X hours of first join)
        if (!isPlayerEligibleToReferStandalone(referredUUID)) {
            referred.sendMessage(getMessage("referralTimeExpired"));
            return false;
        }

        // Check IP limit
        if (!canIPReferStandalone(referredIP)) {
            referred.sendMessage(getMessage("ipLimitReached"));
            return false;
        }

        // Check max referrals for referrer
        int currentReferrals = playerReferrals.getOrDefault(referrerUUID, 0);
        // Example with maxReferralsPerPlayer 5: a referrer at 4 accepts this referral and moves to
        // 5, after which further uses of the code are refused.
        if (currentReferrals >= maxReferralsPerPlayer) {
            referred.sendMessage(getMessage("maxReferralsReached"));
            return false;
        }

        // Process referral
        playerHasBeenReferred.put(referredUUID, true);
        playerReferredBy.put(referredUUID, referrerUUID);
        // The referral is recorded in the flag, referred-by, count and address structures before
        // any reward is dispatched.
        playerReferrals.put(referrerUUID, currentReferrals + 1);
        // The redeeming player's address gains their UUID, which is what canIPReferStandalone
        // counts on later redemptions from that address.
        incrementIPReferralCountStandalone(referredIP, referredUUID);

        // Success messages
        referred.sendMessage(getMessage("referralSuccess"));

        // Execute rewards
        executeRewardCommands(referred, null, referrerUUID, "referredPlayer");

        // Notify referrer
        Player referrer = Bukkit.getPlayer(UUID.fromString(referrerUUID));
        // The referrer's rewards run only if they are online on this server at this moment.
        // Nothing here is queued for a referrer who is offline.
        if (referrer != null) {
            referrer.sendMessage(getMessage("referralReceived").replace("%player%", referred.getName()));
            executeRewardCommands(referrer, null, referrerUUID, "referrer");
        }

        // Saved straight away rather than at the next five-minute timer run.
        saveStandaloneData();

        if (logRewards) {
            getLogger().info("PROCESSED REFERRAL (STANDALONE): " + referredUUID + " referred by " + referrerUUID);
        }

        return true;
    }

    // ==================== MAIN TASKS ====================

    private void startPlaytimeTracker() {
        // Runs every 6000 ticks, five minutes at 20 ticks per second. Each online session is
        // folded into stored playtime and then pushed to the proxy or written to the file. In
        // standalone mode the file is saved even when no one is online.
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    updatePlayerSessionTime(player);
                    if (hasVelocityProxy) {
                        sendPlayerDataToVelocity(player); // Sync with Velocity every 5 minutes
                    }
                }

                // Save standalone data every 5 minutes
                if (!hasVelocityProxy) {
                    saveStandaloneData();
                }
            }
        }.runTaskTimer(this, 0L, 6000L); // Every 5 minutes
    }

    private void startRewardCheckTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                if (hasVelocityProxy) {
                    checkPendingRewards();
                }
            }
        }.runTaskTimer(this, 0L, 1200L); // Every minute
    }

    private void checkPendingRewards() {
        if (!hasVelocityProxy) return;

        // Nothing to do here; rewards arrive from Velocity as GIVE_REWARDS messages
    }

    private void checkAndGivePendingRewards(Player player) {
        if (hasVelocityProxy) {
            new BukkitRunnable() {
                @Override
                public void run() {
                    // No-op
                }
            }.runTaskLater(this, 20L);
        }
    }

    // ==================== REWARDS SYSTEM ====================

    private void executeRewardCommands(Player player, Player referrer, String referrerUUID, String playerType) {
        // playerType selects the config lists rewards.<type> and messages.<type>, and the callers
        // pass referredPlayer or referrer. These run and are sent before the permission-tier and
        // playtime-tier rewards, with %player% replaced by the player's name.
        if (logRewards) {
            getLogger().info("=== EXECUTING " + playerType.toUpperCase() + " REWARDS ===");
            getLogger().info("Player: " + player.getName());
        }

        // Execute standard rewards from config
        List<String> commands = getConfig().getStringList("rewards." + playerType);
        List<String> messages = getConfig().getStringList("messages." + playerType);

        // Execute commands
        for (String cmd : commands) {
            cmd = cmd.replace("%player%", player.getName());
            // Dispatched as the console sender, so each configured command runs with console
            // permissions, whatever permissions the player has.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
        }

        // Send messages
        for (String message : messages) {
            message = message.replace("%player%", player.getName());
            // Only messages have their '&' colour codes translated; commands are dispatched as
            // written apart from the name substitution.
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
        }

        // Permission-based rewards
        givePermissionRewards(player, playerType);

        // Playtime-based rewards (if enabled in config)
        givePlaytimeBasedRewards(player, playerType);

        if (logRewards) {
            getLogger().info("=== FINISHED " + playerType.toUpperCase() + " REWARDS ===");
        }
    }

    /**
     * Tiers are tried from premium down to 1, and only the first permission the player holds pays
     * out. The permission contains dots, so the config path nests:
     * permissionRewards.referralx.reward.vip.referrer.commands reads the sections referralx,
     * reward, vip and referrer in turn.
     */
    private void givePermissionRewards(Player player, String playerType) {
        if (debugMode) {
            getLogger().info("Checking " + playerType + " permission rewards for: " + player.getName());
        }

        String[] tiers = {"premium", "vip", "3", "2", "1"};
        for (String tier : tiers) {
            String permission = "referralx.reward." + tier;
            if (player.hasPermission(permission)) {
                if (debugMode) {
                    getLogger().info(player.getName() + " has " + permission + " - giving " + tier + " " + playerType + " rewards");
                }

                List<String> commands = getConfig().getStringList("permissionRewards." + permission + "." + playerType + ".commands");
                List<String> messages = getConfig().getStringList("permissionRewards." + permission + "." + playerType + ".messages");

                for (String cmd : commands) {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.replace("%player%", player.getName()));
                }

                for (String msg : messages) {
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg.replace("%player%", player.getName())));
                }
                break; // Give only the highest tier reward
            }
        }
    }

    /**
     * Example: with 12 hours played, tier3 requiring 50 and tier2 requiring 10, tier3 fails, tier2
     * pays, and tier1 is never checked. A tier without requiredHours defaults to 999999 hours and
     * so is passed over.
     */
    private void givePlaytimeBasedRewards(Player player, String playerType) {
        String uuid = player.getUniqueId().toString();
        // Counts whole hours, including the current session, truncated as in getPlaytimeInHours.
        long playtimeHours = getPlaytimeInHours(uuid);

        if (debugMode) {
            getLogger().info("Checking playtime-based " + playerType + " rewards for: " + player.getName() + " (" + playtimeHours + " hours)");
        }

        String[] tiers = {"tier3", "tier2", "tier1"};
        for (String tier : tiers) {
            int requiredHours = getConfig().getInt("playtimeBasedRewards." + playerType + "." + tier + ".requiredHours", 999999);

            if (playtimeHours >= requiredHours) {
                if (debugMode) {
                    getLogger().info(player.getName() + " has " + playtimeHours + " hours - giving " + tier + " playtime " + playerType + " rewards");
                }

                List<String> commands = getConfig().getStringList("playtimeBasedRewards." + playerType + "." + tier + ".commands");
                List<String> messages = getConfig().getStringList("playtimeBasedRewards." + playerType + "." + tier + ".messages");

                for (String cmd : commands) {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.replace("%player%", player.getName()));
                }

                for (String msg : messages) {
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg.replace("%player%", player.getName())));
                }
                break; // Give only the highest tier reward
            }
        }
    }

    // ==================== VELOCITY COMMUNICATION ====================

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // Messages are decoded as text and split on ':' into a command token and positional
        // fields, and unknown tokens fall through the switch. The player argument is only the
        // connection the message arrived on, so each handler takes its subject UUID from the
        // fields.
        if (!hasVelocityProxy || !channel.equals("referralx:sync")) return;

        try {
            String msg = new String(message);

            if (debugMode) {
                getLogger().info("RECEIVED FROM VELOCITY: " + msg);
            }

            String[] parts = msg.split(":");
            // split drops trailing empty strings, so a message made only of colons yields an empty
            // array and is ignored here.
            if (parts.length == 0) return;

            String command = parts[0];

            switch (command) {
                case "SYNC_DATA":
                    handleSyncData(parts);
                    break;

                case "CODE_FOUND":
                    handleCodeFound(parts);
                    break;

                case "CODE_NOT_FOUND":
                    handleCodeNotFound(parts);
                    break;

                case "TIME_EXPIRED":
                    handleTimeExpired(parts);
                    break;

                case "IP_LIMIT_REACHED":
                    handleIPLimitReached(parts);
                    break;

                case "GIVE_REWARDS":
                    handleGiveRewards(parts);
                    break;
            }

        } catch (Exception e) {
            // Malformed numbers or UUIDs in any handler throw and end up here, where they are
            // logged and the message is dropped.
            getLogger().severe("Error processing Velocity message: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void handleSyncData(String[] parts) {
        if (!hasVelocityProxy) return;
        // SYNC_DATA must have at least 10 fields even though only fields 1–5 are read here.
        // Layout: SYNC_DATA:uuid:code:referrals:hasBeenReferred:playtimeMs:…
        if (parts.length < 10) {
            if (debugMode) {
                getLogger().warning("Invalid SYNC_DATA message format: " + Arrays.toString(parts));
            }
            return;
        }

        // Fields 1 to 5 are the uuid, code, referral count, referred flag and playtime in
        // milliseconds. All parsing happens before any map is written, so a bad number leaves the
        // cache untouched.
        String uuid = parts[1];
        String code = parts[2];
        int referrals = Integer.parseInt(parts[3]);
        boolean hasBeenReferred = Boolean.parseBoolean(parts[4]);
        long playtime = Long.parseLong(parts[5]);

        playerCodes.put(uuid, code);
        playerReferrals.put(uuid, referrals);
        playerHasBeenReferred.put(uuid, hasBeenReferred);
        // Stored playtime is replaced by the proxy's value while the join time is left as it is,
        // so getTotalPlaytime still adds the running session on top.
        playerPlaytimes.put(uuid, playtime);
        // Membership here is what lets /referral show the code straight away instead of waiting.
        syncedPlayers.add(uuid);

        if (debugMode) {
            getLogger().info("SYNCED DATA for " + uuid + " - Code: " + code + ", Referrals: " + referrals);
        }
    }

    /**
     * The reply format is CODE_FOUND:searcherUUID:code:ownerUUID. Removing the pending entry
     * before processing means the ten-second timeout task finds nothing and stays silent.
     */
    private void handleCodeFound(String[] parts) {
        if (!hasVelocityProxy) return;
        if (parts.length < 4) return;

        String searcherUUID = parts[1];
        String code = parts[2];
        String ownerUUID = parts[3];

        Player searcher = Bukkit.getPlayer(UUID.fromString(searcherUUID));
        // A searcher who has left is ignored, and their pending entry stays until the timeout task
        // removes it.
        if (searcher == null) return;

        pendingReferralRequests.remove(searcherUUID);
        processReferralVelocity(searcher, code, ownerUUID);
    }

    /**
     * The not-found, time-expired and address-limit replies share one shape, COMMAND:searcherUUID
     * followed by more fields. Each needs at least three fields although only the UUID is read,
     * and each clears the pending search and sends its message.
     */
    private void handleCodeNotFound(String[] parts) {
        if (!hasVelocityProxy) return;
        if (parts.length < 3) return;

        String searcherUUID = parts[1];

        Player searcher = Bukkit.getPlayer(UUID.fromString(searcherUUID));
        if (searcher == null) return;

        pendingReferralRequests.remove(searcherUUID);
        searcher.sendMessage(getMessage("invalidCode"));
    }

    private void handleTimeExpired(String[] parts) {
        if (!hasVelocityProxy) return;
        if (parts.length < 3) return;

        String searcherUUID = parts[1];

        Player searcher = Bukkit.getPlayer(UUID.fromString(searcherUUID));
        if (searcher == null) return;

        pendingReferralRequests.remove(searcherUUID);
        searcher.sendMessage(getMessage("referralTimeExpired"));
    }

    private void handleIPLimitReached(String[] parts) {
        if (!hasVelocityProxy) return;
        if (parts.length < 3) return;

        String searcherUUID = parts[1];

        Player searcher = Bukkit.getPlayer(UUID.fromString(searcherUUID));
        if (searcher == null) return;

        pendingReferralRequests.remove(searcherUUID);
        searcher.sendMessage(getMessage("ipLimitReached"));
    }

    /**
     * The format is GIVE_REWARDS:uuid:type. REFERRED_PLAYER and REFERRER map to the config section
     * names; any other type is ignored, and so is a player not online here.
     */
    private void handleGiveRewards(String[] parts) {
        if (!hasVelocityProxy) return;
        if (parts.length < 3) return;

        String uuid = parts[1];
        String rewardType = parts[2];

        Player player = Bukkit.getPlayer(UUID.fromString(uuid));
        if (player == null) return;

        if (rewardType.equals("REFERRED_PLAYER")) {
            executeRewardCommands(player, null, null, "referredPlayer");
        } else if (rewardType.equals("REFERRER")) {
            executeRewardCommands(player, null, null, "referrer");
        }
    }

    /**
     * Checks the cached data before forwarding: self-referral, already referred, and the
     * referrer's cap. A referrer with no cached count counts as zero, so the cap applies here only
     * to referrers whose data this server holds. The success message follows the forward, and the
     * rewards arrive later as GIVE_REWARDS.
     */
    private void processReferralVelocity(Player player, String code, String referrerUUID) {
        if (!hasVelocityProxy) return;

        String playerUUID = player.getUniqueId().toString();

        if (playerUUID.equals(referrerUUID)) {
            player.sendMessage(getMessage("cannotUseSelf"));
            return;
        }

        if (playerHasBeenReferred.getOrDefault(playerUUID, false)) {
            player.sendMessage(getMessage("alreadyReferred"));
            return;
        }

        // Check max referrals limit locally (from config)
        int currentReferrals = playerReferrals.getOrDefault(referrerUUID, 0);
        if (currentReferrals >= maxReferralsPerPlayer) {
            player.sendMessage(getMessage("maxReferralsReached"));
            return;
        }

        // Tell Velocity to process the referral
        sendToVelocity("PROCESS_REFERRAL:" + serverId + ":" + playerUUID + ":" + referrerUUID);

        player.sendMessage(getMessage("referralSuccess"));
    }

    /**
     * Plugin messages travel over a player's connection, so the first online player carries every
     * message. When no one is online, nothing is sent.
     */
    private void sendToVelocity(String message) {
        if (!hasVelocityProxy) return;

        try {
            if (!Bukkit.getOnlinePlayers().isEmpty()) {
                Player anyPlayer = Bukkit.getOnlinePlayers().iterator().next();
                anyPlayer.sendPluginMessage(this, "referralx:sync", message.getBytes());

                if (debugMode) {
                    getLogger().info("SENT TO VELOCITY: " + message);
                }
            }
        } catch (Exception e) {
            getLogger().severe("Failed to send to Velocity: " + e.getMessage());
        }
    }

    private void sendPlayerDataToVelocity(Player player) {
        if (!hasVelocityProxy) return;

        String uuid = player.getUniqueId().toString();
        long playtime = getTotalPlaytime(uuid);
        int referrals = playerReferrals.getOrDefault(uuid, 0);

        // The format is UPDATE_DATA:serverId:uuid:playtimeMs:referrals, and the playtime includes
        // the running session.
        String message = "UPDATE_DATA:" + serverId + ":" + uuid + ":" + playtime + ":" + referrals;
        sendToVelocity(message);
    }

    private void requestPlayerDataFromVelocity(Player player) {
        if (!hasVelocityProxy) return;

        // The format is REQUEST_DATA:serverId:uuid. Incoming SYNC_DATA messages are what fill the
        // cache for a player and mark them synced.
        String message = "REQUEST_DATA:" + serverId + ":" + player.getUniqueId().toString();
        sendToVelocity(message);

        if (debugMode) {
            getLogger().info("Requested data from Velocity for " + player.getName());
        }
    }

    // ==================== MESSAGE HELPERS ====================

    private String getMessage(String key) {
        // Falls back to the key itself when messages.<key> is missing, so an absent invalidCode
        // entry shows the prefix followed by the word invalidCode. Colour codes are translated
        // after the prefix and message are joined.
        String prefix = getConfig().getString("messages.prefix", "&6[ReferralX] &r");
        String message = getConfig().getString("messages." + key, key);
        return ChatColor.translateAlternateColorCodes('&', prefix + message);
    }

    /**
     * The same lookup without the prefix. Callers substitute placeholders after the colouring.
     */
    private String getColoredMessage(String key) {
        String message = getConfig().getString("messages." + key, key);
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    // ==================== PUBLIC API FOR PLACEHOLDERS ====================

    public int getPlayerReferrals(Player player) {
        // These getters return a neutral value for a null player or a missing cache entry: 0,
        // "N/A" or false.
        if (player == null) return 0;
        String uuid = player.getUniqueId().toString();
        return playerReferrals.getOrDefault(uuid, 0);
    }

    public String getPlayerReferralCode(Player player) {
        if (player == null) return "N/A";
        String uuid = player.getUniqueId().toString();
        return playerCodes.getOrDefault(uuid, "N/A");
    }

    public boolean hasPlayerBeenReferred(Player player) {
        if (player == null) return false;
        String uuid = player.getUniqueId().toString();
        return playerHasBeenReferred.getOrDefault(uuid, false);
    }

    public long getPlayerPlaytimeHours(Player player) {
        if (player == null) return 0;
        String uuid = player.getUniqueId().toString();
        return getPlaytimeInHours(uuid);
    }

    /**
     * In proxy mode the time and address checks belong to the proxy, so this getter and
     * canPlayerIPRefer report true. Standalone mode runs the local checks.
     */
    public boolean isPlayerEligibleToRefer(Player player) {
        if (player == null) return false;
        String uuid = player.getUniqueId().toString();
        if (hasVelocityProxy) {
            return true; // Handled by Velocity
        }
        return isPlayerEligibleToReferStandalone(uuid);
    }

    public boolean canPlayerIPRefer(Player player) {
        if (player == null) return false;
        if (hasVelocityProxy) {
            return true; // Handled by Velocity
        }
        String ip = player.getAddress().getAddress().getHostAddress();
        return canIPReferStandalone(ip);
    }

    /**
     * Returns whole hours left of the referral window. Example: with a 24-hour limit and a first
     * join 10.5 hours ago, 48,600,000 ms remain, which divides to 13. An expired window gives a
     * quotient of zero or less, which is clamped to 0.
     */
    public long getPlayerTimeRemaining(Player player) {
        if (player == null) return 0;
        if (referralTimeLimit <= 0) return Long.MAX_VALUE;

        if (hasVelocityProxy) {
            return referralTimeLimit; // Full limit; actual remaining time is not known locally
        }

        String uuid = player.getUniqueId().toString();
        long firstJoin = playerFirstJoinTimes.getOrDefault(uuid, System.currentTimeMillis());
        long timeSinceFirstJoin = System.currentTimeMillis() - firstJoin;
        long timeLimitMs = referralTimeLimit * 60 * 60 * 1000;
        long remaining = timeLimitMs - timeSinceFirstJoin;
        return Math.max(0, remaining / (60 * 60 * 1000));
    }

    // ==================== CONFIG GETTERS ====================

    public int getMaxReferralsPerPlayer() {
        return maxReferralsPerPlayer;
    }

    public long getReferralTimeLimit() {
        return referralTimeLimit;
    }

    public int getMaxReferralsPerIP() {
        return maxReferralsPerIP;
    }

    // ==================== COMMAND EXECUTORS ====================

    private class ReferralCommand implements CommandExecutor {
        /**
         * Console senders get the onlyPlayers message. In proxy mode an unsynced player gets a
         * loading notice, and the display is retried once 40 ticks (two seconds) later without
         * checking sync again. If the code is still missing then, the load-failure line is shown.
         */
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(getMessage("onlyPlayers"));
                return true;
            }

            Player player = (Player) sender;
            String uuid = player.getUniqueId().toString();

            if (hasVelocityProxy) {
                // Velocity mode - check if synced
                if (!syncedPlayers.contains(uuid)) {
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            executeReferralCommand(player);
                        }
                    }.runTaskLater(ReferralXBukkit.this, 40L);

                    player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                            getConfig().getString("messages.prefix", "&6[ReferralX] ") + "&eLoading your referral data from database..."));
                    return true;
                }
            } else {
                // Standalone mode - ensure player exists
                ensurePlayerExistsStandalone(uuid);
            }

            executeReferralCommand(player);
            return true;
        }

        /**
         * Shows the code, the share text, the referral count and playtime in whole hours. In
         * standalone mode the eligibility line is about this player using someone else's code, and
         * a failed time check is reported ahead of the address check.
         */
        private void executeReferralCommand(Player player) {
            String uuid = player.getUniqueId().toString();
            String code = playerCodes.get(uuid);

            if (code == null || code.isEmpty()) {
                if (hasVelocityProxy) {
                    player.sendMessage(ChatColor.RED + "\u274c Unable to load your referral code. Please try again.");
                } else {
                    player.sendMessage(ChatColor.RED + "\u274c Error loading your referral code.");
                }
                return;
            }

            // Display referral code
            player.sendMessage(getColoredMessage("existingCode").replace("%code%", code));
            player.sendMessage(getColoredMessage("shareCodeText"));

            // Display stats
            int referralsMade = playerReferrals.getOrDefault(uuid, 0);
            long playtimeHours = getPlaytimeInHours(uuid);
            player.sendMessage(getColoredMessage("successfulReferralsText") + referralsMade);
            player.sendMessage(getColoredMessage("playtimeText").replace("%hours%", String.valueOf(playtimeHours)));

            if (hasVelocityProxy) {
                player.sendMessage(ChatColor.YELLOW + "Mode: " + ChatColor.GREEN + "Velocity Network");
            } else {
                // Show eligibility info in standalone mode
                boolean eligible = isPlayerEligibleToReferStandalone(uuid);
                // Uses the live connection address, as the redemption check does.
                String playerIP = player.getAddress().getAddress().getHostAddress();
                boolean ipCanRefer = canIPReferStandalone(playerIP);

                if (!eligible) {
                    player.sendMessage(ChatColor.RED + "\u274c You are no longer eligible to use referral codes (time limit exceeded).");
                } else if (!ipCanRefer) {
                    player.sendMessage(ChatColor.RED + "\u274c Your network has reached the referral limit.");
                } else {
                    player.sendMessage(ChatColor.GREEN + "\u2705 You are eligible to use referral codes!");
                }

                player.sendMessage(ChatColor.YELLOW + "Mode: " + ChatColor.GREEN + "Standalone");
            }
        }
    }

    private class ReferCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(getMessage("onlyPlayers"));
                return true;
            }

            // Checks run in this order: already referred, exactly one argument, own code. A player
            // with no stored code makes the own-code test simply false.
            Player player = (Player) sender;
            String uuid = player.getUniqueId().toString();

            // Check if already referred
            if (playerHasBeenReferred.getOrDefault(uuid, false)) {
                player.sendMessage(getMessage("alreadyReferred"));
                return true;
            }

            if (args.length != 1) {
                player.sendMessage(getColoredMessage("referUsageText"));
                return true;
            }

            // Uppercasing lets lowercase input match the uppercase generated codes.
            String code = args[0].toUpperCase();

            // Check if trying to use own code
            if (code.equals(playerCodes.get(uuid))) {
                player.sendMessage(getMessage("cannotUseSelf"));
                return true;
            }

            if (hasVelocityProxy) {
                handleReferVelocityMode(player, uuid, code);
            } else {
                handleReferStandaloneMode(player, code);
            }

            return true;
        }

        /**
         * Only one lookup per player may be waiting at a time. The request is
         * FIND_CODE:serverId:uuid:code, and 200 ticks (ten seconds) later the timeout task removes
         * the entry. It reports a timeout only if no reply handler removed the entry first.
         */
        private void handleReferVelocityMode(Player player, String uuid, String code) {
            // Check if already searching
            if (pendingReferralRequests.containsKey(uuid)) {
                player.sendMessage(ChatColor.YELLOW + "\u23f3 Already searching for a referral code...");
                return;
            }

            // Send request to Velocity to find the code owner
            pendingReferralRequests.put(uuid, code);
            sendToVelocity("FIND_CODE:" + serverId + ":" + uuid + ":" + code);

            player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                    getConfig().getString("messages.prefix", "&6[ReferralX] ") + "&eSearching for referral code in database..."));

            // Cleanup after 10 seconds
            new BukkitRunnable() {
                @Override
                public void run() {
                    // remove returns null when a reply has already cleared the entry, and then the
                    // player hears nothing from this task.
                    if (pendingReferralRequests.remove(uuid) != null && player.isOnline()) {
                        player.sendMessage(ChatColor.RED + "\u274c Search timed out. Try again.");
                    }
                }
            }.runTaskLater(ReferralXBukkit.this, 200L);
        }

        /**
         * Creates the record first so that a first-join time exists for the time check. The time
         * and address checks here run before the code lookup, so an ineligible player gets that
         * refusal even for an unknown code; processReferralStandalone then runs them again.
         */
        private void handleReferStandaloneMode(Player player, String code) {
            String uuid = player.getUniqueId().toString();

            // Ensure player exists
            ensurePlayerExistsStandalone(uuid);

            // Check eligibility before processing
            if (!isPlayerEligibleToReferStandalone(uuid)) {
                player.sendMessage(getMessage("referralTimeExpired"));
                return;
            }

            String playerIP = player.getAddress().getAddress().getHostAddress();
            if (!canIPReferStandalone(playerIP)) {
                player.sendMessage(getMessage("ipLimitReached"));
                return;
            }

            processReferralStandalone(player, code);
        }
    }

    /**
     * Builds the leaderboard only from what the local maps hold, so in proxy mode only players
     * whose data this server has received appear. Names come from the offline-player lookup, with
     * "Unknown" when none is known.
     */
    private class ReferralTopCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            // Build leaderboard from local data
            Map<String, Integer> referralCounts = new HashMap<>();

            // Get all players with referrals > 0
            for (Map.Entry<String, Integer> entry : playerReferrals.entrySet()) {
                if (entry.getValue() > 0) {
                    String playerName = Bukkit.getOfflinePlayer(UUID.fromString(entry.getKey())).getName();
                    referralCounts.put(playerName != null ? playerName : "Unknown", entry.getValue());
                }
            }

            if (referralCounts.isEmpty()) {
                sender.sendMessage(getMessage("noReferralsFound"));
                return true;
            }

            // Sort by referral count (descending)
            List<Map.Entry<String, Integer>> sortedList = referralCounts.entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .limit(10)
                    .collect(Collectors.toList());

            sender.sendMessage(getColoredMessage("topReferrersHeader"));

            // Entries are sorted by count, highest first, and cut to ten, and ties come out in
            // hash-map order. Ranks 1 to 3 get the configured medals, and the rest get an empty
            // one.
            for (int i = 0; i < sortedList.size(); i++) {
                Map.Entry<String, Integer> entry = sortedList.get(i);
                String medal = "";
                if (i == 0) medal = getConfig().getString("messages.firstPlaceMedal", "&6\ud83e\udd47 ");
                else if (i == 1) medal = getConfig().getString("messages.secondPlaceMedal", "&7\ud83e\udd48 ");
                else if (i == 2) medal = getConfig().getString("messages.thirdPlaceMedal", "&c\ud83e\udd49 ");

                // The format string is coloured first and the medal separately, because the medal
                // comes from its own key with its own '&' codes.
                String message = getColoredMessage("topReferrersFormat")
                        .replace("%medal%", ChatColor.translateAlternateColorCodes('&', medal))
                        .replace("%rank%", String.valueOf(i + 1))
                        .replace("%player%", entry.getKey())
                        .replace("%referrals%", String.valueOf(entry.getValue()));
                sender.sendMessage(message);
            }

            return true;
        }
    }

    /**
     * Every subcommand requires referralx.admin. No argument or an unknown subcommand shows the
     * usage text.
     */
    private class ReferralAdminCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (!sender.hasPermission("referralx.admin")) {
                sender.sendMessage(getMessage("noPermission"));
                return true;
            }

            if (args.length == 0) {
                sender.sendMessage(getColoredMessage("adminUsage"));
                return true;
            }

            switch (args[0].toLowerCase()) {
                case "reload":
                    reloadConfig();
                    // Reload reads the limits and logging flags again, but not the mode or server
                    // id. In standalone mode the file is merged into the maps again.
                    loadConfigValues(); // Reload all config values
                    if (!hasVelocityProxy) {
                        loadStandaloneData();
                    }
                    sender.sendMessage(getMessage("configReloaded"));
                    break;

                case "info":
                    if (args.length != 2) {
                        sender.sendMessage(getColoredMessage("infoUsage"));
                        return true;
                    }

                    // info, sync and reset look their target up by name among online players only.
                    Player target = Bukkit.getPlayer(args[1]);
                    if (target == null) {
                        sender.sendMessage(getMessage("playerNotFound"));
                        return true;
                    }

                    String uuid = target.getUniqueId().toString();
                    String code = playerCodes.getOrDefault(uuid, "Unknown");
                    int playerReferralCount = playerReferrals.getOrDefault(uuid, 0);
                    boolean referred = playerHasBeenReferred.getOrDefault(uuid, false);
                    long playtimeHours = getPlaytimeInHours(uuid);

                    sender.sendMessage(getColoredMessage("playerInfoHeader").replace("%player%", target.getName()));
                    sender.sendMessage(getColoredMessage("playerInfoCode").replace("%code%", code));
                    sender.sendMessage(getColoredMessage("playerInfoReferrals").replace("%referrals%", String.valueOf(playerReferralCount)));
                    sender.sendMessage(getColoredMessage("playerInfoReferred").replace("%referred%", referred ? "Yes" : "No"));
                    sender.sendMessage(getColoredMessage("playerInfoPlaytime").replace("%hours%", String.valueOf(playtimeHours)));

                    if (hasVelocityProxy) {
                        sender.sendMessage(ChatColor.YELLOW + "Mode: " + ChatColor.GREEN + "Velocity Network");
                        sender.sendMessage(ChatColor.YELLOW + "Synced: " + (syncedPlayers.contains(uuid) ? ChatColor.GREEN + "Yes" : ChatColor.RED + "No"));
                    } else {
                        boolean eligible = isPlayerEligibleToReferStandalone(uuid);
                        String playerIP = target.getAddress().getAddress().getHostAddress();
                        boolean ipCanRefer = canIPReferStandalone(playerIP);

                        sender.sendMessage(ChatColor.YELLOW + "Mode: " + ChatColor.GREEN + "Standalone");
                        sender.sendMessage(ChatColor.YELLOW + "Time Eligible: " + (eligible ? ChatColor.GREEN + "Yes" : ChatColor.RED + "No"));
                        sender.sendMessage(ChatColor.YELLOW + "IP Can Refer: " + (ipCanRefer ? ChatColor.GREEN + "Yes" : ChatColor.RED + "No"));

                        if (playerFirstJoinTimes.containsKey(uuid)) {
                            long firstJoin = playerFirstJoinTimes.get(uuid);
                            // Printed with Date's default text form in the server's time zone.
                            sender.sendMessage(ChatColor.YELLOW + "First Join: " + ChatColor.WHITE + new Date(firstJoin));
                        }
                    }
                    break;

                case "sync":
                    if (hasVelocityProxy) {
                        if (args.length == 2) {
                            Player syncTarget = Bukkit.getPlayer(args[1]);
                            if (syncTarget == null) {
                                sender.sendMessage(getMessage("playerNotFound"));
                                return true;
                            }
                            requestPlayerDataFromVelocity(syncTarget);
                            sender.sendMessage(ChatColor.GREEN + "\u2705 Requested sync for " + syncTarget.getName());
                        } else {
                            // Sync all online players
                            for (Player player : Bukkit.getOnlinePlayers()) {
                                requestPlayerDataFromVelocity(player);
                            }
                            sender.sendMessage(ChatColor.GREEN + "\u2705 Requested sync for all online players");
                        }
                    } else {
                        sender.sendMessage(ChatColor.RED + "\u274c Sync command only available in Velocity mode");
                    }
                    break;

                case "save":
                    if (!hasVelocityProxy) {
                        // Save all player data
                        for (Player player : Bukkit.getOnlinePlayers()) {
                            // Sessions are folded first, so the saved playtime includes time
                            // played up to now.
                            updatePlayerSessionTime(player);
                        }
                        saveStandaloneData();
                        sender.sendMessage(ChatColor.GREEN + "\u2705 Saved all standalone data");
                    } else {
                        sender.sendMessage(ChatColor.RED + "\u274c Save command only available in standalone mode");
                    }
                    break;

                case "reset":
                    if (args.length != 2) {
                        sender.sendMessage(getColoredMessage("resetUsage"));
                        return true;
                    }

                    Player resetTarget = Bukkit.getPlayer(args[1]);
                    if (resetTarget == null) {
                        sender.sendMessage(getMessage("playerNotFound"));
                        return true;
                    }

                    String resetUuid = resetTarget.getUniqueId().toString();

                    // In standalone mode reset gives the player a new code and zeroes their count,
                    // referred flag and playtime. It forgets who referred them and removes them
                    // from every address set. Their first-join time is kept, so the referral
                    // window does not open again.
                    if (!hasVelocityProxy) {
                        // Reset player data
                        String newCode = generateUniqueCodeStandalone();
                        playerCodes.put(resetUuid, newCode);
                        playerReferrals.put(resetUuid, 0);
                        playerHasBeenReferred.put(resetUuid, false);
                        playerPlaytimes.put(resetUuid, 0L);
                        playerReferredBy.remove(resetUuid);

                        // Remove from IP tracking
                        for (Set<String> ipReferrals : ipReferralTracking.values()) {
                            ipReferrals.remove(resetUuid);
                        }

                        saveStandaloneData();
                        sender.sendMessage(ChatColor.GREEN + "\u2705 Reset " + resetTarget.getName() + " (standalone mode)");
                    } else {
                        sender.sendMessage(ChatColor.RED + "\u274c Reset command requires Velocity database support");
                    }
                    break;

                case "stats":
                    // Plugin and referral system statistics
                    int totalPlayers = Math.max(playerCodes.size(), playerReferrals.size());
                    int playersWithCodes = playerCodes.size();
                    // Example: 7 referrals over 4 known players give an average of 1.75. Total
                    // playtime sums only the stored milliseconds, leaving out running sessions not
                    // yet folded, and truncates to whole hours.
                    int totalReferrals = playerReferrals.values().stream().mapToInt(Integer::intValue).sum();
                    long totalPlaytimeHours = playerPlaytimes.values().stream().mapToLong(Long::longValue).sum() / (60 * 60 * 1000);
                    double averageReferrals = totalPlayers > 0 ? (double) totalReferrals / totalPlayers : 0;

                    sender.sendMessage(getColoredMessage("statsHeader"));
                    sender.sendMessage(getColoredMessage("statsTotalPlayers").replace("%count%", String.valueOf(totalPlayers)));
                    sender.sendMessage(getColoredMessage("statsPlayersWithCodes").replace("%count%", String.valueOf(playersWithCodes)));
                    sender.sendMessage(getColoredMessage("statsTotalReferrals").replace("%count%", String.valueOf(totalReferrals)));
                    sender.sendMessage(getColoredMessage("statsAverageReferrals").replace("%average%", String.format("%.2f", averageReferrals)));
                    sender.sendMessage(getColoredMessage("statsTotalPlaytime").replace("%hours%", String.valueOf(totalPlaytimeHours)));

                    if (hasVelocityProxy) {
                        sender.sendMessage(getColoredMessage("statsVelocityMode").replace("%serverId%", serverId));
                        sender.sendMessage(ChatColor.YELLOW + "Database Mode: " + ChatColor.GREEN + "Enabled");
                        sender.sendMessage(ChatColor.YELLOW + "Synced Players: " + ChatColor.GREEN + syncedPlayers.size());
                        sender.sendMessage(ChatColor.YELLOW + "Pending Requests: " + ChatColor.GREEN + pendingReferralRequests.size());
                    } else {
                        sender.sendMessage(ChatColor.YELLOW + "Mode: " + ChatColor.GREEN + "Standalone");
                        sender.sendMessage(ChatColor.YELLOW + "IP Tracking Entries: " + ChatColor.GREEN + ipReferralTracking.size());
                    }

                    // Show current config values
                    sender.sendMessage(ChatColor.YELLOW + "Referral Time Limit: " + ChatColor.GREEN + referralTimeLimit + " hours");
                    sender.sendMessage(ChatColor.YELLOW + "Max Referrals per IP: " + ChatColor.GREEN + maxReferralsPerIP);
                    sender.sendMessage(ChatColor.YELLOW + "Max Referrals per Player: " + ChatColor.GREEN + maxReferralsPerPlayer);
                    break;

                // Read-only; reports the mode and server id fixed at enable time.
                case "mode":
                    sender.sendMessage(ChatColor.GOLD + "=== REFERRALX MODE INFO ===");
                    sender.sendMessage(ChatColor.YELLOW + "Current Mode: " + (hasVelocityProxy ? ChatColor.GREEN + "Velocity Network" : ChatColor.GREEN + "Standalone"));
                    sender.sendMessage(ChatColor.YELLOW + "Server ID: " + ChatColor.WHITE + serverId);
                    if (hasVelocityProxy) {
                        sender.sendMessage(ChatColor.YELLOW + "Features: " + ChatColor.WHITE + "Database, Cross-server sync, Mojang API");
                    } else {
                        sender.sendMessage(ChatColor.YELLOW + "Features: " + ChatColor.WHITE + "Local file storage, Single server");
                    }
                    break;

                default:
                    sender.sendMessage(getColoredMessage("adminUsage"));
                    sender.sendMessage(ChatColor.GRAY + "Additional commands: save, mode");
                    break;
            }
            return true;
        }
    }
}
