/*
 * Posts a status for a player through the client that ProfileManager stored at login. Returns true
 * on success, and returns false after printing the error when the Twitter call throws.
 */
package de.zaltador.tweetminecraftbungee.util;

import de.zaltador.tweetminecraftbungee.TweetMinecraftBungee;

import net.md_5.bungee.api.connection.ProxiedPlayer;

import twitter4j.Twitter;
import twitter4j.TwitterException;

public class TweetManager {

    public static boolean tweet(ProxiedPlayer p, String message) {
        ProfileManager profileManager = TweetMinecraftBungee.getInstance().getProfileManager();
        Twitter twitter = profileManager.twitters.get(p.getUniqueId());
        try {
            twitter.updateStatus(message);
        } catch (TwitterException e1) {
            e1.printStackTrace();
            return false;
        }
        return true;
    }

}
