/*
 * Bootstraps the proxy plugin. On enable it writes default config.properties and
 * messages.properties to the working directory when config.properties is absent, reads both, and
 * fills the Messages enum with color-translated, placeholder-expanded texts. It then opens the
 * MySQL connection and makes sure the Profiles table exists. Only when a connection was obtained
 * are the profile and token managers built and the listeners and /tweet command registered. Other
 * classes reach the shared connection, managers, consumer credentials and texts through the static
 * instance from getInstance, which is set at the start of onEnable.
 */
package de.zaltador.tweetminecraftbungee;

import de.zaltador.tweetminecraftbungee.commands.TweetCommand;
import de.zaltador.tweetminecraftbungee.listener.ChatListener;
import de.zaltador.tweetminecraftbungee.listener.LoginListener;
import de.zaltador.tweetminecraftbungee.listener.PlayerDisconnectListener;
import de.zaltador.tweetminecraftbungee.mysql.MySQL;
import de.zaltador.tweetminecraftbungee.util.ProfileManager;
import de.zaltador.tweetminecraftbungee.util.TokenManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;

public class TweetMinecraftBungee extends Plugin {

    /**
     * Shared plugin instance behind getInstance; it is null until onEnable runs.
     */
    private static TweetMinecraftBungee tweetMinecraftBungee;
    private MySQL mySQL;
    private Connection connection;
    private TokenManager tokenManager;
    private ProfileManager profileManager;
    /**
     * Holds the prefix after '&' color codes have been translated, so it can be spliced into other
     * messages as is.
     */
    private String prefix = "";
    /**
     * Both consumer values stay null until initConfig has read config.properties.
     */
    private String consumer_key = null;
    private String consumer_secret = null;
    /**
     * Filled with Boolean.valueOf, which gives true only for the text "true" in any case and false
     * for anything else, including a missing key.
     */
    private boolean use_own = false;
    /**
     * These MySQL settings are filled by initConfig and passed to MySQL in initSQL, so initConfig
     * has to run first.
     */
    private String pass = "";
    private String host = "";
    private String user = "";
    private String db = "";
    private String port = "";

    @Override
    public void onEnable() {
        // Set before anything else because registerListener and registerCommands pass
        // getInstance() to the plugin manager.
        this.tweetMinecraftBungee = this;

        // Config comes before SQL because initSQL reads the host, port, database, user and
        // password loaded here.
        this.initConfig();
        this.initSQL();
        // Without a database connection nothing is registered; initSQL has printed the cause.
        if (this.connection == null) {
            return;
        }

        // The managers are built only after a connection exists.
        this.profileManager = new ProfileManager();
        this.tokenManager = new TokenManager();

        this.registerListener();
        this.registerCommands();
    }

    private void registerListener() {
        ProxyServer.getInstance().getPluginManager().registerListener(TweetMinecraftBungee.getInstance(), new LoginListener());
        ProxyServer.getInstance().getPluginManager().registerListener(TweetMinecraftBungee.getInstance(), new ChatListener());
        ProxyServer.getInstance().getPluginManager().registerListener(TweetMinecraftBungee.getInstance(), new PlayerDisconnectListener());
    }

    private void registerCommands() {
        ProxyServer.getInstance().getPluginManager().registerCommand(TweetMinecraftBungee.getInstance(), new TweetCommand());
    }

    /**
     * Creates default files on first start, then loads credentials, database settings and message
     * texts. Read failures are printed and leave earlier values in place.
     */
    private void initConfig() {
        Properties prop = new Properties();
        Properties messageProp = new Properties();
        OutputStream output = null;
        InputStream input = null;
        try {
            File f = new File("config.properties");
            // messages.properties is written only in this branch, so its defaults appear only when
            // config.properties is missing too.
            if(!f.exists()) {

                output = new FileOutputStream("config.properties");
                prop.setProperty("consumer_key", "Consumer Key");
                prop.setProperty("consumer_secret", "Consumer Secret");
                prop.setProperty("use_own_key", "false");
                prop.setProperty("mysql_db", "database");
                prop.setProperty("mysql_host", "host");
                prop.setProperty("mysql_pass", "password");
                prop.setProperty("mysql_port", "port");
                prop.setProperty("mysql_user", "user");
                prop.store(output, null);
                // The first stream is closed here because the variable is then reused; the finally
                // block closes only the stream assigned last.
                output.close();

                output = new FileOutputStream("messages.properties");
                messageProp.setProperty("prefix", "&bTwitter &7>");
                messageProp.setProperty("open_url", "%prefix Open the following URL and grant access to your account:");
                messageProp.setProperty("url", "%prefix %url");
                messageProp.setProperty("type_pin", "%prefix Enter the PIN(if aviailable)");
                messageProp.setProperty("unavailable_pin", "%prefix &cYour PIN is not available, try again");
                messageProp.setProperty("error", "%prefix &cAn error has occurred! Repeat the process & check your PIN!");
                messageProp.setProperty("success", "%prefix &aSuccessfully connected your twitter account with your profile! %nextlineType /tweet to tweet.");
                messageProp.setProperty("tweet_success", "%prefix &aSuccessfully postet &7'%message'");
                messageProp.setProperty("tweet_too_short", "%prefix &4Could not send tweet: &cYour tweet is too short!");
                messageProp.store(output, null);
            }
        } catch (IOException io) {
            io.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
        // Reading happens whether or not the defaults were just written.
        try {
            input = new FileInputStream("config.properties");
            prop.load(input);
            this.consumer_key = prop.getProperty("consumer_key");
            this.consumer_secret = prop.getProperty("consumer_secret");
            this.use_own = Boolean.valueOf(prop.getProperty("use_own_key"));
            db = prop.getProperty("mysql_db");
            host = prop.getProperty("mysql_host");
            pass = prop.getProperty("mysql_pass");
            user = prop.getProperty("mysql_user");
            port = prop.getProperty("mysql_port");
            input.close();

            input = new FileInputStream("messages.properties");
            // Loading into the same Properties object merges the message keys with the config keys
            // already there.
            prop.load(input);
            String error = ChatColor.translateAlternateColorCodes('&', prop.getProperty("error"));
            String open_url = ChatColor.translateAlternateColorCodes('&', prop.getProperty("open_url"));
            this.prefix = ChatColor.translateAlternateColorCodes('&', prop.getProperty("prefix"));
            String success = ChatColor.translateAlternateColorCodes('&', prop.getProperty("success"));
            String type_pin = ChatColor.translateAlternateColorCodes('&', prop.getProperty("type_pin"));
            String unavailable_pin = ChatColor.translateAlternateColorCodes('&', prop.getProperty("unavailable_pin"));
            String url = ChatColor.translateAlternateColorCodes('&', prop.getProperty("url"));
            String tweet_success = ChatColor.translateAlternateColorCodes('&', prop.getProperty("tweet_success"));
            String tweet_too_short = ChatColor.translateAlternateColorCodes('&', prop.getProperty("tweet_too_short"));
            // The order of this list fixes the indices 0 to 8 used in the setMessage calls below;
            // reordering one side without the other swaps texts.
            List<String> messageList = new ArrayList<>();
            messageList.add(error);
            messageList.add(open_url);
            messageList.add(prefix);
            messageList.add(success);
            messageList.add(type_pin);
            messageList.add(unavailable_pin);
            messageList.add(url);
            messageList.add(tweet_success);
            messageList.add(tweet_too_short);

            // Placeholders are expanded after color translation. For example, with prefix
            // "&bTwitter &7>" and open_url "%prefix Open...", both '&' codes are first turned into
            // section-sign codes, and then "%prefix" is replaced, giving the translated prefix
            // followed by " Open...". "%nextline" becomes a newline.
            for (int id = 0; id < messageList.size(); id++) {

                String message = messageList.get(id);
                message = message.replace("%prefix", prefix);
                message = message.replace("%nextline", "\n");
                messageList.set(id, message);

            }

            // Index 2 is the prefix itself, which contains no placeholders and therefore stays
            // unchanged.
            Messages.ERROR.setMessage(messageList.get(0));
            Messages.OPEN_URL.setMessage(messageList.get(1));
            Messages.PREFIX.setMessage(messageList.get(2));
            Messages.SUCCESS.setMessage(messageList.get(3));
            Messages.TYPE_PIN.setMessage(messageList.get(4));
            Messages.UNAVAILABLE_PIN.setMessage(messageList.get(5));
            Messages.URL.setMessage(messageList.get(6));
            Messages.TWEET_SUCCESS.setMessage(messageList.get(7));
            Messages.TWEET_TOO_SHORT.setMessage(messageList.get(8));


        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens the database connection and makes sure the table exists. onEnable checks the
     * connection field afterwards to decide whether to go on.
     */
    private void initSQL() {

        this.mySQL = new MySQL(this, host, port, db, user, pass);

        try {
            // If opening fails, connection stays null and the table is not created.
            this.connection = mySQL.openConnection();
        } catch (SQLException e) {
            e.printStackTrace();
            return;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return;
        }

        try {
            // CREATE TABLE IF NOT EXISTS lets this run on every start without touching existing
            // rows; each profile row holds a uuid with its token and token secret.
            Statement statement = this.connection.createStatement();
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS Profiles (uuid VARCHAR(200), token VARCHAR(200), tokensecret VARCHAR(200));");
            statement.close();

        } catch (SQLException e) {
            // A failure here is only printed; the connection stays set, so onEnable still
            // registers everything.
            System.err.println("Can not create table!");
        }
    }

    public static TweetMinecraftBungee getInstance() {

        return tweetMinecraftBungee;

    }

    public Connection getConnection() {
        return this.connection;
    }

    public MySQL getMySQL() {
        return this.mySQL;
    }

    public TokenManager getTokenManager() {
        return this.tokenManager;
    }

    public ProfileManager getProfileManager() {
        return this.profileManager;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getConsumer_key() {
        return consumer_key;
    }

    public String getConsumer_secret() {
        return consumer_secret;
    }

    public boolean isUse_own() {
        return use_own;
    }

    /**
     * Global, mutable message texts. Every constant starts as an empty string until initConfig
     * stores the configured text.
     */
    public enum Messages {
        PREFIX(""),
        OPEN_URL(""),
        URL(""),
        TYPE_PIN(""),
        UNAVAILABLE_PIN(""),
        ERROR(""),
        TWEET_TOO_SHORT(""),
        TWEET_SUCCESS(""),
        SUCCESS("");

        private String message;

        Messages(String message) {
            this.message = message;
        }

        public String getMessage() {
            return this.message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

    }

}
