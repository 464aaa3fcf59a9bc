/*
 * Stores referral-program data in MySQL over one shared JDBC connection: player rows with a
 * referral code, referrer, playtime and first-join times, a log of referrals, per-IP referral
 * counts and a milestone table. connect must succeed before any other method, because every query
 * uses the connection field and connect also creates the tables. ensurePlayerExists creates a
 * player row with a random code and schedules a lookup on a two-thread executor that stores a
 * timestamp read from the account's Mojang name history. isPlayerEligibleToRefer and
 * canIPMakeReferral gate a referral, which processReferral then writes in one transaction.
 * disconnect shuts the executor down and connect recreates it.
 */
package com.example.referralx.database;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class DatabaseManager {

    /**
     * The one connection used by every query method; it stays null until connect succeeds, so
     * connect has to run before anything else.
     */
    private Connection connection;
    private final String host, database, username, password;
    private final int port;
    private final Logger logger;
    /**
     * Runs the background name-history lookups. It is not final because disconnect shuts it down
     * and connect replaces a shut-down pool.
     */
    private ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);

    /**
     * Only stores the settings; no connection is opened until connect is called.
     */
    public DatabaseManager(String host, int port, String database, String username, String password, Logger logger) {
        this.host = host;
        this.port = port;
        this.database = database;
        this.username = username;
        this.password = password;
        this.logger = logger;
    }

    /**
     * Connect to the database
     */
    public boolean connect() {
        try {
            // An already-open connection is reused, so calling connect twice does not open a
            // second connection or rerun table creation.
            if (connection != null && !connection.isClosed()) {
                return true; 
            }

            try {
                // Loading the driver class explicitly lets a missing driver jar produce its own
                // log message and a false result, instead of a generic SQLException from
                // DriverManager.
                Class.forName("com.mysql.cj.jdbc.Driver");
                logger.info("MySQL driver loaded successfully");
            } catch (ClassNotFoundException e) {
                logger.error("MySQL driver not found! Please download mysql-connector-java-8.0.33.jar and put it in your Velocity plugins/ folder", e);
                logger.error("Download from: https://repo1.maven.org/maven2/mysql/mysql-connector-java/8.0.33/mysql-connector-java-8.0.33.jar");
                return false;
            }

            // autoReconnect asks the driver to reopen dropped connections, sslMode VERIFY_IDENTITY
            // requires TLS with certificate and host name checks, and serverTimezone fixes the
            // session time zone to UTC.
            String url = "jdbc:mysql://" + host + ":" + port + "/" + database +
                        "?autoReconnect=true&sslMode=VERIFY_IDENTITY&serverTimezone=UTC";

            logger.info("Connecting to database: " + url);
            // Only whether the password is empty is logged; any non-empty password appears as
            // asterisks.
            logger.info("Using credentials: " + username + " / " + (password.isEmpty() ? "empty" : "***"));

            connection = DriverManager.getConnection(url, username, password);
            // disconnect stops the pool, so a reconnect starts a new one for the lookups.
            if (executor.isShutdown()) {
                executor = Executors.newScheduledThreadPool(2);
            }

            // Tables are created on every successful connect; the IF NOT EXISTS clauses make
            // repeat runs leave existing tables and data untouched.
            createTables();

            logger.info("Successfully connected to MySQL database!");
            return true;

        } catch (SQLException e) {
            logger.error("Failed to connect to database: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Disconnect from database
     */
    public void disconnect() {
        try {
            // The pool shuts down and waits up to five seconds before the connection closes, so
            // lookups already queued can still write their result through the open connection.
            executor.shutdown();
            executor.awaitTermination(5, TimeUnit.SECONDS);

            if (connection != null && !connection.isClosed()) {
                connection.close();
                logger.info("Disconnected from database");
            }
        } catch (SQLException | InterruptedException e) {
            logger.error("Error disconnecting from database: " + e.getMessage());
        }
    }

    /**
     * Create tables with all needed columns
     */
    private void createTables() throws SQLException {
        // uuid holds the dashed 36-character UUID string. The UNIQUE constraint on referral_code
        // means no two players can hold the same code. All time columns are epoch milliseconds,
        // and the 45-character IP columns fit the longest textual IPv6 form.
        String createPlayersTable = """
            CREATE TABLE IF NOT EXISTS referralx_players (
                uuid VARCHAR(36) PRIMARY KEY,
                referral_code VARCHAR(10) UNIQUE NOT NULL,
                referrals_made INT DEFAULT 0,
                has_been_referred BOOLEAN DEFAULT FALSE,
                referred_by VARCHAR(36) NULL,
                total_playtime BIGINT DEFAULT 0,
                first_join BIGINT DEFAULT 0,
                mojang_first_join BIGINT DEFAULT 0,
                first_join_fetched BOOLEAN DEFAULT FALSE,
                last_updated BIGINT DEFAULT 0,
                last_known_ip VARCHAR(45) NULL,
                INDEX idx_referral_code (referral_code),
                INDEX idx_referred_by (referred_by),
                INDEX idx_last_known_ip (last_known_ip)
            )
        """;

        // The unique key on (referrer_uuid, referred_uuid) makes a second insert for the same pair
        // fail, which in processReferral raises an SQLException and rolls the whole referral back.
        String createReferralsTable = """
            CREATE TABLE IF NOT EXISTS referralx_referrals (
                id INT AUTO_INCREMENT PRIMARY KEY,
                referrer_uuid VARCHAR(36) NOT NULL,
                referred_uuid VARCHAR(36) NOT NULL,
                referral_time BIGINT NOT NULL,
                server_name VARCHAR(50),
                referrer_ip VARCHAR(45),
                referred_ip VARCHAR(45),
                INDEX idx_referrer (referrer_uuid),
                INDEX idx_referred (referred_uuid),
                INDEX idx_referrer_ip (referrer_ip),
                INDEX idx_referred_ip (referred_ip),
                UNIQUE KEY unique_referral (referrer_uuid, referred_uuid)
            )
        """;

        // The composite primary key lets each milestone number be recorded at most once per
        // player.
        String createMilestonesTable = """
            CREATE TABLE IF NOT EXISTS referralx_milestones (
                uuid VARCHAR(36) NOT NULL,
                milestone INT NOT NULL,
                completed_time BIGINT NOT NULL,
                PRIMARY KEY (uuid, milestone),
                INDEX idx_uuid (uuid)
            )
        """;

        // One row per IP address. incrementIPReferralCount upserts it and canIPMakeReferral
        // compares its counter with the configured limit.
        String createIpTrackingTable = """
            CREATE TABLE IF NOT EXISTS referralx_ip_tracking (
                ip_address VARCHAR(45) NOT NULL,
                referrals_made INT DEFAULT 0,
                last_updated BIGINT DEFAULT 0,
                PRIMARY KEY (ip_address)
            )
        """;

        // The statements run one by one with auto-commit on, so a failure partway leaves the
        // earlier tables in place; the next connect creates the rest.
        try (Statement stmt = connection.createStatement()) {
            stmt.execute(createPlayersTable);
            stmt.execute(createReferralsTable);
            stmt.execute(createMilestonesTable);
            stmt.execute(createIpTrackingTable);
            logger.info("Database tables created/verified successfully!");
        }
    }

    /**
     * Ensure player exists in database
     */
    public boolean ensurePlayerExists(UUID uuid) {
        // Passing a null IP stores NULL as last_known_ip for a new player and skips the IP update
        // for an existing one.
        return ensurePlayerExists(uuid, null);
    }

    /**
     * Ensure player exists in database with IP tracking
     */
    public boolean ensurePlayerExists(UUID uuid, String ipAddress) {
        try {
            // The fetch status is read together with the existence check, so an existing player
            // needs no second query to decide whether a lookup is due.
            String selectQuery = "SELECT uuid, first_join_fetched, mojang_first_join FROM referralx_players WHERE uuid = ?";
            try (PreparedStatement stmt = connection.prepareStatement(selectQuery)) {
                stmt.setString(1, uuid.toString());
                // The ResultSet is closed together with its statement when the try block ends.
                ResultSet rs = stmt.executeQuery();

                if (!rs.next()) {
                    // generateUniqueCode queries the table until it finds an unused code, so this
                    // runs before the insert.
                    String code = generateUniqueCode();
                    String insertQuery = """
                        INSERT INTO referralx_players (uuid, referral_code, first_join, last_updated, last_known_ip) 
                        VALUES (?, ?, ?, ?, ?)
                    """;

                    try (PreparedStatement insertStmt = connection.prepareStatement(insertQuery)) {
                        long now = System.currentTimeMillis();
                        insertStmt.setString(1, uuid.toString());
                        insertStmt.setString(2, code);
                        insertStmt.setLong(3, now);
                        insertStmt.setLong(4, now);
                        insertStmt.setString(5, ipAddress);
                        insertStmt.executeUpdate();

                        logger.info("Created new player record with code " + code + " for " + uuid);

                        // The lookup is scheduled only after the insert, so its later UPDATE finds
                        // the row it writes to.
                        fetchMojangFirstJoinAsync(uuid);

                        return true;
                    }
                }

                if (ipAddress != null) {
                    // A returning player's IP is refreshed on each call that supplies one, which
                    // also bumps last_updated.
                    updatePlayerIP(uuid, ipAddress);
                }

                boolean firstJoinFetched = rs.getBoolean("first_join_fetched");
                long mojangFirstJoin = rs.getLong("mojang_first_join");

                // A row is only marked fetched when a positive timestamp comes back. So if a
                // lookup returns 0 or fails, every later call for that player schedules another
                // lookup; for example, a player whose name history has no changedToAt on its first
                // entry triggers one on each call.
                if (!firstJoinFetched || mojangFirstJoin == 0) {
                    fetchMojangFirstJoinAsync(uuid);
                }

                return true;
            }
        } catch (SQLException e) {
            logger.error("Error ensuring player exists: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Update player's IP address
     */
    private void updatePlayerIP(UUID uuid, String ipAddress) {
        try {
            String updateQuery = "UPDATE referralx_players SET last_known_ip = ?, last_updated = ? WHERE uuid = ?";
            try (PreparedStatement stmt = connection.prepareStatement(updateQuery)) {
                stmt.setString(1, ipAddress);
                stmt.setLong(2, System.currentTimeMillis());
                stmt.setString(3, uuid.toString());
                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            logger.error("Error updating player IP: " + e.getMessage());
        }
    }

    /**
     * Fetch Mojang first join time asynchronously
     */
    private void fetchMojangFirstJoinAsync(UUID uuid) {
        // Any exception in the lookup is logged and turned into 0L, so the follow-up stage only
        // sees a number and writes to the database only for positive results.
        CompletableFuture.supplyAsync(() -> {
            try {
                return fetchMojangFirstJoin(uuid);
            } catch (Exception e) {
                logger.error("Error fetching Mojang first join for " + uuid + ": " + e.getMessage());
                return 0L;
            }
        }, executor).thenAccept(firstJoin -> {
            if (firstJoin > 0) {
                updateMojangFirstJoin(uuid, firstJoin);
                logger.info("Updated Mojang first join for " + uuid + ": " + new Date(firstJoin));
            }
        });
    }

    /**
     * Fetch Mojang first join time from Mojang API
     */
    private long fetchMojangFirstJoin(UUID uuid) throws Exception {
        // System properties can replace the base URLs. The path uses the UUID without dashes,
        // which is 32 hex digits.
        String nameUrl = System.getProperty("referralx.mojang.sessionserver", "https://sessionserver.mojang.com") + "/session/minecraft/profile/" + 
                uuid.toString().replace("-", "");

        URL url = new URL(nameUrl);
        HttpURLConnection nameConn = (HttpURLConnection) url.openConnection();
        nameConn.setRequestMethod("GET");
        nameConn.setConnectTimeout(10000);
        nameConn.setReadTimeout(10000);

        // A non-200 status throws; the async wrapper logs it and treats the result as 0.
        if (nameConn.getResponseCode() != 200) {
            throw new Exception("Failed to fetch profile: " + nameConn.getResponseCode());
        }

        StringBuilder nameResponse = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(nameConn.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                nameResponse.append(line);
            }
        }

        JsonObject profileJson = JsonParser.parseString(nameResponse.toString()).getAsJsonObject();
        profileJson.get("name").getAsString();

        String historyUrl = System.getProperty("referralx.mojang.api", "https://api.mojang.com") + "/user/profiles/" + 
                uuid.toString().replace("-", "") + "/names";

        URL historyApiUrl = new URL(historyUrl);
        HttpURLConnection historyConn = (HttpURLConnection) historyApiUrl.openConnection();
        historyConn.setRequestMethod("GET");
        historyConn.setConnectTimeout(10000);
        historyConn.setReadTimeout(10000);

        if (historyConn.getResponseCode() != 200) {
            throw new Exception("Failed to fetch name history: " + historyConn.getResponseCode());
        }

        StringBuilder historyResponse = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(historyConn.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                historyResponse.append(line);
            }
        }

        // Each array element must be a JSON object, or getAsJsonObject throws. Only the first
        // entry is read: if it has changedToAt, that value in epoch milliseconds is returned,
        // otherwise the result is 0.
        JsonArray historyArray = JsonParser.parseString(historyResponse.toString()).getAsJsonArray();
        JsonObject[] nameHistory = new JsonObject[historyArray.size()];
        for (int i = 0; i < historyArray.size(); i++) {
            nameHistory[i] = historyArray.get(i).getAsJsonObject();
        }

        if (nameHistory.length > 0 && nameHistory[0].has("changedToAt")) {
            return nameHistory[0].get("changedToAt").getAsLong();
        }

        return 0;
    }

    /**
     * Update Mojang first join time in database
     */
    private synchronized void updateMojangFirstJoin(UUID uuid, long firstJoin) {
        try {
            String updateQuery = """
                UPDATE referralx_players 
                SET mojang_first_join = ?, first_join_fetched = TRUE, last_updated = ? 
                WHERE uuid = ?
            """;

            try (PreparedStatement stmt = connection.prepareStatement(updateQuery)) {
                stmt.setLong(1, firstJoin);
                stmt.setLong(2, System.currentTimeMillis());
                stmt.setString(3, uuid.toString());
                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            logger.error("Error updating Mojang first join: " + e.getMessage());
        }
    }

    /**
     * Check if player is eligible to refer based on time limit
     */
    public boolean isPlayerEligibleToRefer(UUID uuid, long referralTimeLimit) {
        // A limit of zero or less turns the check off. Otherwise the limit is in hours.
        if (referralTimeLimit <= 0) {
            return true; 
        }

        try {
            String query = """
                SELECT mojang_first_join, first_join, first_join_fetched 
                FROM referralx_players WHERE uuid = ?
            """;

            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                stmt.setString(1, uuid.toString());
                ResultSet rs = stmt.executeQuery();

                if (rs.next()) {
                    long mojangFirstJoin = rs.getLong("mojang_first_join");
                    long pluginFirstJoin = rs.getLong("first_join");
                    boolean firstJoinFetched = rs.getBoolean("first_join_fetched");

                    // The Mojang timestamp takes precedence and the plugin's own first_join is the
                    // fallback; both are 0 when unknown.
                    long firstJoinTime = mojangFirstJoin > 0 ? mojangFirstJoin : pluginFirstJoin;

                    if (firstJoinTime > 0) {
                        long timeSinceFirstJoin = System.currentTimeMillis() - firstJoinTime;
                        // The multiplication is done in long arithmetic because referralTimeLimit
                        // is a long. For example, 24 hours gives 86,400,000 ms; a first join 30
                        // hours ago gives 108,000,000 ms, which exceeds the limit, so the player
                        // is not eligible.
                        long timeLimitMs = referralTimeLimit * 60 * 60 * 1000; // Convert hours to milliseconds

                        boolean eligible = timeSinceFirstJoin <= timeLimitMs;
                        logger.debug("Player " + uuid + " eligibility check: firstJoin=" + new Date(firstJoinTime) + 
                                ", timeSince=" + (timeSinceFirstJoin / (60 * 60 * 1000)) + "h" +
                                        ", limit=" + referralTimeLimit + "h, eligible=" + eligible);

                        return eligible;
                    } else {

                        // With no known first join the player is treated as eligible, and a lookup
                        // is started if none has succeeded yet, so later checks can use a real
                        // timestamp.
                        if (!firstJoinFetched) {
                            fetchMojangFirstJoinAsync(uuid);
                        }
                        return true; 
                    }
                }
            }
        } catch (SQLException e) {
            logger.error("Error checking player eligibility: " + e.getMessage());
        }

        // A player with no row, or a failed query, is also treated as eligible.
        return true; 
    }

    /**
     * Check if IP can make more referrals
     */
    public boolean canIPMakeReferral(String ipAddress, int maxReferralsPerIP) {
        // A limit of zero or less allows unlimited referrals per IP.
        if (maxReferralsPerIP <= 0) {
            return true; 
        }

        try {
            String query = "SELECT referrals_made FROM referralx_ip_tracking WHERE ip_address = ?";
            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                stmt.setString(1, ipAddress);
                ResultSet rs = stmt.executeQuery();

                if (rs.next()) {
                    int currentReferrals = rs.getInt("referrals_made");
                    // Strictly less than the limit: with a limit of 3, an IP at 2 may refer again,
                    // but one at 3 may not.
                    return currentReferrals < maxReferralsPerIP;
                }

                // An IP with no tracking row has made no referrals yet. A query error also returns
                // true, so errors never block a referral.
                return true;
            }
        } catch (SQLException e) {
            logger.error("Error checking IP referral limit: " + e.getMessage());
            return true; 
        }
    }

    /**
     * Increment IP referral count
     */
    private void incrementIPReferralCount(String ipAddress) {
        try {
            // The upsert relies on ip_address being the primary key: a new IP is inserted with
            // count 1, and an existing one has its count raised by 1.
            String upsertQuery = """
                INSERT INTO referralx_ip_tracking (ip_address, referrals_made, last_updated) 
                VALUES (?, 1, ?) 
                ON DUPLICATE KEY UPDATE 
                referrals_made = referrals_made + 1, last_updated = ?
            """;

            try (PreparedStatement stmt = connection.prepareStatement(upsertQuery)) {
                long now = System.currentTimeMillis();
                stmt.setString(1, ipAddress);
                stmt.setLong(2, now);
                stmt.setLong(3, now);
                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            logger.error("Error incrementing IP referral count: " + e.getMessage());
        }
    }

    /**
     * Get referral code for a player
     */
    public String getPlayerCode(UUID uuid) {
        try {
            String query = "SELECT referral_code FROM referralx_players WHERE uuid = ?";
            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                stmt.setString(1, uuid.toString());
                ResultSet rs = stmt.executeQuery();

                if (rs.next()) {
                    return rs.getString("referral_code");
                }
            }
        } catch (SQLException e) {
            logger.error("Error getting player code: " + e.getMessage());
        }
        return null;
    }

    /**
     * Get owner of a referral code
     */
    public UUID getCodeOwner(String code) {
        try {
            String query = "SELECT uuid FROM referralx_players WHERE referral_code = ?";
            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                // The input is upper-cased before the lookup. Generated codes and codes saved
                // through setPlayerCode are also upper-case, so lookups ignore the case the player
                // types.
                stmt.setString(1, code.toUpperCase());
                ResultSet rs = stmt.executeQuery();

                if (rs.next()) {
                    // The stored string is parsed back into a UUID; the column always holds
                    // UUID.toString() output written by this class.
                    return UUID.fromString(rs.getString("uuid"));
                }
            }
        } catch (SQLException e) {
            logger.error("Error getting code owner: " + e.getMessage());
        }
        return null;
    }

    /**
     * Get complete player data
     */
    public PlayerData getPlayerData(UUID uuid) {
        try {
            String query = """
                SELECT referral_code, referrals_made, has_been_referred, 
                       referred_by, total_playtime, first_join, mojang_first_join, 
                       first_join_fetched, last_known_ip 
                FROM referralx_players WHERE uuid = ?
            """;

            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                stmt.setString(1, uuid.toString());
                ResultSet rs = stmt.executeQuery();

                if (rs.next()) {
                    // The fields are copied column by column. A NULL referred_by or last_known_ip
                    // stays null, while numeric NULLs read as 0 or false through the JDBC getters.
                    PlayerData data = new PlayerData();
                    data.uuid = uuid;
                    data.code = rs.getString("referral_code");
                    data.referralsMade = rs.getInt("referrals_made");
                    data.hasBeenReferred = rs.getBoolean("has_been_referred");
                    data.referredBy = rs.getString("referred_by");
                    data.totalPlaytime = rs.getLong("total_playtime");
                    data.firstJoin = rs.getLong("first_join");
                    data.mojangFirstJoin = rs.getLong("mojang_first_join");
                    data.firstJoinFetched = rs.getBoolean("first_join_fetched");
                    data.lastKnownIP = rs.getString("last_known_ip");
                    return data;
                }
            }
        } catch (SQLException e) {
            logger.error("Error getting player data: " + e.getMessage());
        }
        // Callers get null both when no row exists and when the query fails.
        return null;
    }

    /**
     * Update player playtime
     */
    public boolean updatePlayerPlaytime(UUID uuid, long playtime) {
        try {
            String query = "UPDATE referralx_players SET total_playtime = ?, last_updated = ? WHERE uuid = ?";
            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                stmt.setLong(1, playtime);
                stmt.setLong(2, System.currentTimeMillis());
                stmt.setString(3, uuid.toString());
                // Returns false when no row matched the UUID, so a caller can tell an unknown
                // player from a successful update.
                return stmt.executeUpdate() > 0;
            }
        } catch (SQLException e) {
            logger.error("Error updating playtime: " + e.getMessage());
            return false;
        }
    }

    /**
     * Process referral with IP tracking
     */
    public synchronized boolean processReferral(UUID referredUUID, UUID referrerUUID, String serverName, 
                                 String referredIP, String referrerIP) {
        try {
            // Auto-commit is turned off so the flag update, the referrer count, the log insert and
            // the IP upsert commit or roll back as one unit. The finally block turns it back on.
            connection.setAutoCommit(false);

            String checkQuery = "SELECT has_been_referred FROM referralx_players WHERE uuid = ?";
            try (PreparedStatement checkStmt = connection.prepareStatement(checkQuery)) {
                checkStmt.setString(1, referredUUID.toString());
                ResultSet rs = checkStmt.executeQuery();

                // A player already referred is rejected after an explicit rollback. A missing row
                // counts as not referred, and the method carries on.
                if (rs.next() && rs.getBoolean("has_been_referred")) {
                    connection.rollback();
                    return false; 
                }
            }

            String updateReferredQuery = """
                UPDATE referralx_players 
                SET has_been_referred = TRUE, referred_by = ?, last_updated = ? 
                WHERE uuid = ?
            """;
            try (PreparedStatement stmt = connection.prepareStatement(updateReferredQuery)) {
                stmt.setString(1, referrerUUID.toString());
                stmt.setLong(2, System.currentTimeMillis());
                stmt.setString(3, referredUUID.toString());
                stmt.executeUpdate();
            }

            // The referrer's counter is raised in SQL with referrals_made + 1, not read and
            // written back from Java.
            String updateReferrerQuery = """
                UPDATE referralx_players 
                SET referrals_made = referrals_made + 1, last_updated = ? 
                WHERE uuid = ?
            """;
            try (PreparedStatement stmt = connection.prepareStatement(updateReferrerQuery)) {
                stmt.setLong(1, System.currentTimeMillis());
                stmt.setString(2, referrerUUID.toString());
                stmt.executeUpdate();
            }

            String insertReferralQuery = """
                INSERT INTO referralx_referrals (referrer_uuid, referred_uuid, referral_time, server_name, referrer_ip, referred_ip) 
                VALUES (?, ?, ?, ?, ?, ?)
            """;
            try (PreparedStatement stmt = connection.prepareStatement(insertReferralQuery)) {
                stmt.setString(1, referrerUUID.toString());
                stmt.setString(2, referredUUID.toString());
                stmt.setLong(3, System.currentTimeMillis());
                stmt.setString(4, serverName);
                stmt.setString(5, referrerIP);
                stmt.setString(6, referredIP);
                // A repeated referrer/referred pair violates the unique key here, which sends
                // control to the catch block and undoes the two updates above.
                stmt.executeUpdate();
            }

            if (referrerIP != null) {
                // The upsert runs on the same connection inside the open transaction, so it
                // commits or rolls back with the referral. incrementIPReferralCount logs its own
                // SQL errors instead of throwing them.
                incrementIPReferralCount(referrerIP);
            }

            connection.commit();
            logger.info("Processed referral: " + referredUUID + " referred by " + referrerUUID + 
                    " (IPs: " + referredIP + " <- " + referrerIP + ")");
            return true;

        } catch (SQLException e) {
            try {
                // A rollback failure is logged separately so that the original error is still
                // reported below.
                connection.rollback();
            } catch (SQLException rollbackEx) {
                logger.error("Error rolling back transaction: " + rollbackEx.getMessage());
            }
            logger.error("Error processing referral: " + e.getMessage());
            return false;
        } finally {
            try {
                // This runs on every exit path, including the early return for an already-referred
                // player, so the shared connection never stays in manual-commit mode.
                connection.setAutoCommit(true);
            } catch (SQLException e) {
                logger.error("Error resetting auto-commit: " + e.getMessage());
            }
        }
    }

    /**
     * Set custom referral code for player
     */
    public boolean setPlayerCode(UUID uuid, String code) {
        try {
            String query = "UPDATE referralx_players SET referral_code = ?, last_updated = ? WHERE uuid = ?";
            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                // The code is stored in upper case. A code already held by another player violates
                // the UNIQUE constraint, which shows up as a false return.
                stmt.setString(1, code.toUpperCase());
                stmt.setLong(2, System.currentTimeMillis());
                stmt.setString(3, uuid.toString());
                return stmt.executeUpdate() > 0;
            }
        } catch (SQLException e) {
            logger.error("Error setting player code: " + e.getMessage());
            return false;
        }
    }

    /**
     * Reset player completely
     */
    public synchronized boolean resetPlayer(UUID uuid) {
        try {
            // A reset removes every referral log row in which the player is referrer or referred,
            // plus all their milestones. It then gives them a new code and zeroes their counters.
            // First-join data, last_known_ip and other players' counters and IP tallies are left
            // as they are.
            connection.setAutoCommit(false);

            String deleteReferralsQuery = "DELETE FROM referralx_referrals WHERE referrer_uuid = ? OR referred_uuid = ?";
            try (PreparedStatement stmt = connection.prepareStatement(deleteReferralsQuery)) {
                stmt.setString(1, uuid.toString());
                stmt.setString(2, uuid.toString());
                stmt.executeUpdate();
            }

            String deleteMilestonesQuery = "DELETE FROM referralx_milestones WHERE uuid = ?";
            try (PreparedStatement stmt = connection.prepareStatement(deleteMilestonesQuery)) {
                stmt.setString(1, uuid.toString());
                stmt.executeUpdate();
            }

            // The new code is generated inside the transaction; its uniqueness queries run on the
            // same connection.
            String newCode = generateUniqueCode();
            String resetQuery = """
                UPDATE referralx_players 
                SET referral_code = ?, referrals_made = 0, has_been_referred = FALSE, 
                    referred_by = NULL, total_playtime = 0, last_updated = ?
                WHERE uuid = ?
            """;

            try (PreparedStatement stmt = connection.prepareStatement(resetQuery)) {
                stmt.setString(1, newCode);
                stmt.setLong(2, System.currentTimeMillis());
                stmt.setString(3, uuid.toString());
                stmt.executeUpdate();
            }

            connection.commit();
            return true;

        } catch (SQLException e) {
            try {
                connection.rollback();
            } catch (SQLException rollbackEx) {
                logger.error("Error rolling back reset: " + rollbackEx.getMessage());
            }
            logger.error("Error resetting player: " + e.getMessage());
            return false;
        } finally {
            try {
                connection.setAutoCommit(true);
            } catch (SQLException e) {
                logger.error("Error resetting auto-commit: " + e.getMessage());
            }
        }
    }

    /**
     * Generate a unique 6-character referral code
     */
    private String generateUniqueCode() {
        // 36 symbols in 6 positions gives 36^6 = 2,176,782,336 possible codes.
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        String code;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                // Math.random() * 36 truncated to int yields an index from 0 to 35, so every
                // symbol can be chosen.
                sb.append(chars.charAt((int) (Math.random() * chars.length())));
            }
            code = sb.toString();
        } while (getCodeOwner(code) != null); 

        return code;
    }

    /**
     * Check if database is connected
     */
    public boolean isConnected() {
        try {
            // isValid sends a round trip to the server and waits up to five seconds, so this
            // detects a dead connection that isClosed alone would still report as open.
            return connection != null && !connection.isClosed() && connection.isValid(5);
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Reconnect to database
     */
    public void reconnect() {
        // disconnect shuts down the executor and closes the connection; connect then opens a new
        // connection, starts a new pool and reruns table creation.
        disconnect();
        connect();
    }

    /**
     * Player data class for complete player information
     */
    public static class PlayerData {
        /**
         * A plain holder filled by getPlayerData. Time fields are epoch milliseconds, with 0
         * meaning unknown, and referredBy keeps the referrer's UUID as the stored string.
         */
        public UUID uuid;
        public String code;
        public int referralsMade;
        public boolean hasBeenReferred;
        public String referredBy;
        public long totalPlaytime;
        public long firstJoin;
        public long mojangFirstJoin;
        public boolean firstJoinFetched;
        public String lastKnownIP;
    }
}
