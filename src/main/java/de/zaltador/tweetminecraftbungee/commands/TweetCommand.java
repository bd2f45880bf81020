/*
 * Handles /tweet for players. A player whose UUID has no Twitter client in the profile manager's
 * twitters map starts the OAuth PIN flow: a request token is fetched, recorded in the token
 * manager, and the authorization URL is sent as a clickable message, after which ChatListener
 * takes the PIN. A linked player's arguments are joined and posted through TweetManager.tweet.
 */
package de.zaltador.tweetminecraftbungee.commands;

import de.zaltador.tweetminecraftbungee.TweetMinecraftBungee;
import de.zaltador.tweetminecraftbungee.util.TweetManager;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;

public class TweetCommand extends Command {


    public TweetCommand() {

        super("tweet");

    }

    @Override
    public void execute(CommandSender sender, String[] args) {

        // Senders that are not players, such as the console, are ignored without a reply.
        if(!(sender instanceof ProxiedPlayer)) {
            return;
        }

        ProxiedPlayer player = (ProxiedPlayer) sender;

        if(!TweetMinecraftBungee.getInstance().getProfileManager().twitters.containsKey(player.getUniqueId())) {

            TwitterFactory twitterFactory = new TwitterFactory();
            Twitter twitter = twitterFactory.getInstance();

            // With use_own false the consumer strings written in this line are used; otherwise the
            // key and secret come from config.properties.
            if(!TweetMinecraftBungee.getInstance().isUse_own()){
                twitter.setOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
            } else {
                twitter.setOAuthConsumer(TweetMinecraftBungee.getInstance().getConsumer_key(),TweetMinecraftBungee.getInstance().getConsumer_secret());
            }

            try {
                RequestToken requestToken = twitter.getOAuthRequestToken();

                // Both maps have to be filled: ChatListener looks up the request token by player,
                // then the Twitter client by that token.
                TweetMinecraftBungee.getInstance().getTokenManager().twitterrequest.put(player, requestToken);
                TweetMinecraftBungee.getInstance().getTokenManager().requesttokentwittermap.put(requestToken, twitter);

                player.sendMessage(new TextComponent(TweetMinecraftBungee.Messages.OPEN_URL.getMessage()));

                // The visible text comes from the URL message with %url replaced, while the click
                // action opens the same authorization URL.
                TextComponent message = new TextComponent(TweetMinecraftBungee.Messages.URL.getMessage().replace("%url", requestToken.getAuthorizationURL()));
                message.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, requestToken.getAuthorizationURL()));
                player.sendMessage(message);
                player.sendMessage(new TextComponent(TweetMinecraftBungee.Messages.TYPE_PIN.getMessage()));

            } catch (TwitterException e) {
                e.printStackTrace();
                player.sendMessage(new TextComponent(TweetMinecraftBungee.Messages.ERROR.getMessage()));
            }

            // This return keeps the arguments of a player who has not been linked yet from being
            // tweeted.
            return;
        }


        if(args.length >= 1) {
            String msg = args[0];

            // Empty arguments are skipped, so ["hi", "", "there"] becomes "hi there".
            for(int i = 1; i < args.length; i++) {
                msg = args[i].isEmpty() ? msg : msg + " " + args[i];
            }

            if(!TweetManager.tweet(player, msg)) {
                player.sendMessage(new TextComponent(TweetMinecraftBungee.Messages.ERROR.getMessage()));
                return;
            }

            // The success message is sent only after TweetManager.tweet posted the tweet.
            player.sendMessage(new TextComponent(TweetMinecraftBungee.Messages.TWEET_SUCCESS.getMessage().replace("%message", msg)));
        } else {
            // With no arguments at all, the player is told the tweet is too short.
            player.sendMessage(new TextComponent(TweetMinecraftBungee.Messages.TWEET_TOO_SHORT.getMessage()));
        }

    }

}
