/*
 * Completes the OAuth PIN flow that TweetCommand starts. Chat from a player with a pending request
 * token is cancelled and treated as the PIN. The pending entries are removed, and the PIN is
 * exchanged for an access token. On success, the token is handed to the token manager and the
 * Twitter client is stored in the profile manager's twitters map, which switches /tweet from
 * linking to posting.
 */
package de.zaltador.tweetminecraftbungee.listener;

import de.zaltador.tweetminecraftbungee.TweetMinecraftBungee;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import twitter4j.HttpResponseCode;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class ChatListener implements Listener {

    @EventHandler
    public void onChat(ChatEvent e) {
        // The sender is cast because the pending-request map is keyed by ProxiedPlayer.
        ProxiedPlayer player = (ProxiedPlayer) e.getSender();

            if(!TweetMinecraftBungee.getInstance().getTokenManager().twitterrequest.containsKey(player)) {
                return;
            }

            // Cancelling keeps the PIN from being passed on as normal chat.
            e.setCancelled(true);

            String pin = e.getMessage();

            // An empty message returns before the pending entries are removed, so the player can
            // still enter a PIN.
            if(pin.length() == 0) {
                player.sendMessage(TweetMinecraftBungee.Messages.UNAVAILABLE_PIN.getMessage());
                return;
            }

            AccessToken accessToken = null;
            RequestToken requestToken = TweetMinecraftBungee.getInstance().getTokenManager().twitterrequest.get(player);
            Twitter twitter = TweetMinecraftBungee.getInstance().getTokenManager().requesttokentwittermap.get(requestToken);

            // Both entries are removed before the exchange, so after any failure the player has to
            // run /tweet again to get a new request token.
            TweetMinecraftBungee.getInstance().getTokenManager().requesttokentwittermap.remove(requestToken);
            TweetMinecraftBungee.getInstance().getTokenManager().twitterrequest.remove(player);

            try {
                accessToken = twitter.getOAuthAccessToken(requestToken, pin);
            } catch (TwitterException te) {
                // Status 401 is treated as a rejected PIN; other failures are logged with their
                // stack trace. The player is told in both cases.
                if(HttpResponseCode.UNAUTHORIZED == te.getStatusCode()){
                    player.sendMessage(TweetMinecraftBungee.Messages.ERROR.getMessage());
                    System.out.println("Unable to get the access token.");
                } else{
                    te.printStackTrace();
                    player.sendMessage(TweetMinecraftBungee.Messages.ERROR.getMessage());
                }
                return;
            }
            // The client stored in twitters is the one that obtained the access token, so later
            // tweets use this account.
            TweetMinecraftBungee.getInstance().getTokenManager().registerAccesstoken(player.getUniqueId(), accessToken);
            TweetMinecraftBungee.getInstance().getProfileManager().twitters.put(player.getUniqueId(), twitter);

            player.sendMessage(TweetMinecraftBungee.Messages.SUCCESS.getMessage());
    }


}
