/*
 * Passes each player's UUID to the profile manager's login when they connect to the proxy.
 */
package de.zaltador.tweetminecraftbungee.listener;

import de.zaltador.tweetminecraftbungee.TweetMinecraftBungee;

import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class LoginListener implements Listener {

    @EventHandler
    public void onLogin(LoginEvent e) {
        TweetMinecraftBungee.getInstance().getProfileManager().login(e.getConnection().getUniqueId());
    }

}
