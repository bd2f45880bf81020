package de.zaltador.tweetminecraftbungee.listener;

import de.zaltador.tweetminecraftbungee.TweetMinecraftBungee;

import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class PlayerDisconnectListener implements Listener {

    /**
     * Passes the player to the profile manager when they leave the proxy; a switch between backend
     * servers keeps their client.
     */
    @EventHandler
    public void onPlayerDisconnect(PlayerDisconnectEvent e) {
        // After this call, a later /tweet from the same player starts linking again instead of
        // tweeting.
        TweetMinecraftBungee.getInstance().getProfileManager().logout(e.getPlayer());
    }

}
