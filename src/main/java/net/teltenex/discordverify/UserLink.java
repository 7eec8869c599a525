/*
 * Immutable value that getByCode builds from one verify_links row. Nothing here checks the expiry,
 * so the holder must compare it with the current time.
 */
package net.teltenex.discordverify;

/**
 * Spieler-UUID und Ablaufzeit (Epoch-ms) eines Codes.
 */
public class UserLink {
    private final String uuid;
    private final long expiry;

    public UserLink(String uuid, long expiry) {
        this.uuid = uuid;
        this.expiry = expiry;
    }

    public String getUuid() {
        return uuid;
    }

    public long getExpiry() {
        return expiry;
    }
}
