/*
 * Reads and writes players' OAuth access tokens in the Profiles table over the plugin's shared
 * JDBC connection, keyed by the UUID as a string. At login the profile manager calls isRegistered
 * before loadAccessToken, and registerAccesstoken adds a new row. The two public maps pair a
 * player's pending request token with the client that issued it, and nothing in this class reads
 * them. SQL errors are printed and swallowed, so callers get null fields or false rather than an
 * exception.
 */
package de.zaltador.tweetminecraftbungee.util;

import de.zaltador.tweetminecraftbungee.TweetMinecraftBungee;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.UUID;

import net.md_5.bungee.api.connection.ProxiedPlayer;

import twitter4j.Twitter;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TokenManager {

    public HashMap<ProxiedPlayer, RequestToken> twitterrequest = new HashMap<ProxiedPlayer, RequestToken>();
    public HashMap<RequestToken, Twitter> requesttokentwittermap = new HashMap<RequestToken, Twitter>();

    /**
     * Runs two separate queries, one for the token and one for the secret. If several rows match,
     * the last row read wins. If no row matches or a query fails, that field stays null and the
     * AccessToken is still built from it.
     */
    public AccessToken loadAccessToken(UUID u) {
        String token = null;
        String tokensecret = null;
        try {
            PreparedStatement p = TweetMinecraftBungee.getInstance().getConnection().prepareStatement("SELECT token FROM Profiles WHERE uuid = ?");
            p.setString(1, u.toString());
            ResultSet rs = p.executeQuery();
            while (rs.next()) {
                token = rs.getString(1);
            }
            p.close();
        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
        }
        try {
            PreparedStatement p = TweetMinecraftBungee.getInstance().getConnection().prepareStatement("SELECT tokensecret FROM Profiles WHERE uuid = ?");
            p.setString(1, u.toString());
            ResultSet rs = p.executeQuery();
            while (rs.next()) {
                tokensecret = rs.getString(1);
            }
            p.close();
        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
        }
        return new AccessToken(token, tokensecret);
    }

    public boolean isRegistered(UUID u) {
        PreparedStatement p = null;
        try {
            p = TweetMinecraftBungee.getInstance().getConnection().prepareStatement("SELECT * FROM Profiles WHERE uuid = ?");
            p.setString(1, u.toString());
            ResultSet rs = p.executeQuery();
            // Any matching row counts as registered, because only the existence of a first row is
            // tested.
            boolean registered = rs.next();
            p.close();
            return registered;
        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
        }
        return false;
    }

    public void registerAccesstoken(UUID u, AccessToken accessToken) {
        PreparedStatement ps1 = null;
        try {
            // This is a plain INSERT, so calling it for a UUID that is already registered adds
            // another row unless the table rejects it.
            ps1 = TweetMinecraftBungee.getInstance().getConnection().prepareStatement("INSERT INTO Profiles (uuid, token, tokensecret) VALUES (?, ?, ?)");
            ps1.setString(1, u.toString());
            ps1.setString(2, accessToken.getToken().toString());
            ps1.setString(3, accessToken.getTokenSecret().toString());
            ps1.executeUpdate();
            ps1.close();
        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
        }
    }
}
