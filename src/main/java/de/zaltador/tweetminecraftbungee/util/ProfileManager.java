/*
 * Keeps one authenticated Twitter client per player UUID, built at login from the plugin's
 * consumer credentials and the access token held by the token manager, and removed at logout. The
 * map is public and read directly by the tweet code, so a player has an entry only after a login
 * that found a stored profile.
 */
package de.zaltador.tweetminecraftbungee.util;

import de.zaltador.tweetminecraftbungee.TweetMinecraftBungee;

import java.util.HashMap;
import java.util.UUID;

import net.md_5.bungee.api.connection.ProxiedPlayer;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class ProfileManager {

    public HashMap<UUID, Twitter> twitters = new HashMap<>();

    public void login(UUID p) {
        TwitterFactory factory = new TwitterFactory();
        Twitter twitter = factory.getInstance();
        if(!TweetMinecraftBungee.getInstance().isUse_own()){
            twitter.setOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
        } else {
            twitter.setOAuthConsumer(TweetMinecraftBungee.getInstance().getConsumer_key(),TweetMinecraftBungee.getInstance().getConsumer_secret());
        }
        // Consumer credentials are set before this check, but a player with no stored profile row
        // gets no map entry at all, so later lookups for that UUID return null.
        if(!TweetMinecraftBungee.getInstance().getTokenManager().isRegistered(p)) {
            return;
        }
        AccessToken accessToken = TweetMinecraftBungee.getInstance().getTokenManager().loadAccessToken(p);
        twitter.setOAuthAccessToken(accessToken);
        twitters.put(p, twitter);
    }

    public void logout(ProxiedPlayer p) {
        if(twitters.containsKey(p.getUniqueId()))
            twitters.remove(p.getUniqueId());
    }
}
