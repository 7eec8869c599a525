/*
 * Keeps one JDBC connection to MySQL and stores per-player state in table verify_links. A code is
 * upserted by saveCode, looked up by getByCode, and consumed by linkDiscord, which writes the
 * Discord ID and clears the code; unlink drops the whole row. All statements are prepared with
 * their values bound in order, never pasted into the SQL text.
 */
package net.teltenex.discordverify;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * MySQL: je Spieler UUID, Discord-ID (null bis zur Verknüpfung), Code und Ablaufzeit.
 * Ohne Verbindung liefert getConnection() null.
 */
public class DatabaseInitializer {
    private Connection connection;

    public DatabaseInitializer(String host, int port, String database, String username, String password) {
        try {
            connection = DriverManager.getConnection(
                    "jdbc:mysql://" + host + ":" + port + "/" + database, username, password);
        } catch (SQLException e) {
            // The failure is only logged, so the object is still built. Only
            // createTableIfNotExists and close check for the resulting null connection.
            Main.getInstance().getLogger().severe("MySQL: " + e.getMessage());
        }
    }

    public void createTableIfNotExists() {
        try {
            if (connection != null) {
                // uuid as primary key allows one row per player. That is what makes saveCode's ON
                // DUPLICATE KEY update the existing row instead of adding a second one.
                update("CREATE TABLE IF NOT EXISTS verify_links (uuid VARCHAR(36) PRIMARY KEY,"
                        + " discord_id VARCHAR(32), code VARCHAR(16), expiry BIGINT)");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public Connection getConnection() {
        return connection;
    }

    public void close() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void saveCode(String uuid, String code, long expiry) throws SQLException {
        // A new player gets a row with discord_id NULL. An existing row keeps its discord_id and
        // only takes the new code and expiry.
        update("INSERT INTO verify_links (uuid, code, expiry) VALUES (?, ?, ?)"
                + " ON DUPLICATE KEY UPDATE code = VALUES(code), expiry = VALUES(expiry)", uuid, code, expiry);
    }

    public UserLink getByCode(String code) throws SQLException {
        // Returns the expiry without checking it, and null when no row holds the code.
        try (ResultSet result = query("SELECT uuid, expiry FROM verify_links WHERE code = ?", code)) {
            return result.next() ? new UserLink(result.getString(1), result.getLong(2)) : null;
        }
    }

    public void linkDiscord(String uuid, String discordId) throws SQLException {
        // Setting code to NULL makes each code single-use, because code = ? in getByCode never
        // matches NULL.
        update("UPDATE verify_links SET discord_id = ?, code = NULL WHERE uuid = ?", discordId, uuid);
    }

    public String getLinkedDiscord(String uuid) throws SQLException {
        try (ResultSet result = query("SELECT discord_id FROM verify_links WHERE uuid = ?", uuid)) {
            // Null both when there is no row and when the row holds only a pending code, since
            // discord_id is NULL there.
            return result.next() ? result.getString(1) : null;
        }
    }

    public List<String> getAllLinkedUuids() throws SQLException {
        List<String> uuids = new ArrayList<>();
        try (ResultSet result = query("SELECT uuid FROM verify_links WHERE discord_id IS NOT NULL")) {
            while (result.next()) {
                uuids.add(result.getString(1));
            }
        }
        return uuids;
    }

    public void unlink(String uuid) throws SQLException {
        update("DELETE FROM verify_links WHERE uuid = ?", uuid);
    }

    private PreparedStatement prepare(String sql, Object... values) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            statement.setObject(i + 1, values[i]);
        }
        return statement;
    }

    private ResultSet query(String sql, Object... values) throws SQLException {
        PreparedStatement statement = prepare(sql, values);
        // The statement closes itself once the caller closes the ResultSet, which is the only
        // handle query returns.
        statement.closeOnCompletion();
        return statement.executeQuery();
    }

    private void update(String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = prepare(sql, values)) {
            statement.executeUpdate();
        }
    }
}
