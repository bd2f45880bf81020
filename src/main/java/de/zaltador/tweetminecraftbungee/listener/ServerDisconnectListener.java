package de.zaltador.tweetminecraftbungee.listener;

import de.zaltador.tweetminecraftbungee.TweetMinecraftBungee;

import net.md_5.bungee.api.event.ServerDisconnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class ServerDisconnectListener implements Listener {

    /**
     * Passes the player to the profile manager whenever they disconnect from a backend server.
     */
    @EventHandler
    public void onServerDisconnect(ServerDisconnectEvent e) {
        TweetMinecraftBungee.getInstance().getProfileManager().logout(e.getPlayer());
    }

}
