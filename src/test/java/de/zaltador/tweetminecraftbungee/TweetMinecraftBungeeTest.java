/*
 * Drives the plug-in end to end through BungeeCord's real PluginManager over a mocked ProxyServer.
 * Each test begins with start, which enables the plug-in twice: once without a database so that it
 * writes the default files, then again with the mysql_* keys set. Players are then played through
 * commands and events. Replies are read back from each mock's recorded sendMessage calls, so the
 * assertions check both what a player was told and what reached the database or the Twitter test
 * server. The working directory's properties files and the Profiles table are shared by all tests,
 * which is why start deletes the files first.
 */
package de.zaltador.tweetminecraftbungee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isA;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import de.zaltador.tweetminecraftbungee.listener.ChatListener;
import de.zaltador.tweetminecraftbungee.listener.LoginListener;
import de.zaltador.tweetminecraftbungee.listener.PlayerDisconnectListener;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerDisconnectEvent;
import net.md_5.bungee.api.plugin.PluginManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.mockito.Mockito;
import org.objenesis.ObjenesisStd;

/**
 * Starts the plug-in as the proxy does, against the MariaDB that .ci/run starts (database, user and
 * password tweet on localhost:3306) and stubs/twitter_api.py on localhost:8099, with the apps
 * YOUR_CONSUMER_KEY and OWN_CONSUMER_KEY.
 */
class TweetMinecraftBungeeTest {

    /**
     * Static because setUpProxy installs it with ProxyServer.setInstance only once for the whole
     * class; the per-test state is the manager and the plug-in that enable sets.
     */
    static final ProxyServer proxy = mock(ProxyServer.class);
    PluginManager pluginManager;
    TweetMinecraftBungee plugin;

    @BeforeAll
    static void setUpProxy() {
        // The plug-in and the PluginManager log through the proxy's logger, and dispatchCommand
        // reads getConfig().isLogCommands(), which the bare ProxyConfig mock answers with false.
        when(proxy.getLogger()).thenReturn(Logger.getLogger("proxy"));
        when(proxy.getConfig()).thenReturn(mock(ProxyConfig.class));
        ProxyServer.setInstance(proxy);
    }

    /**
     * Reads from the working directory, where the assertions expect the plug-in to have written
     * config.properties and messages.properties.
     */
    static Properties load(String file) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = new FileReader(file)) {
            properties.load(reader);
        }
        return properties;
    }

    /** A new proxy start: a fresh PluginManager and plug-in instance, then onEnable. */
    void enable() {
        // A spy keeps real registration and dispatch but lets the test verify registerListener
        // calls; a new manager on each enable keeps commands and listeners from an earlier start
        // from carrying over.
        this.pluginManager = spy(new PluginManager(proxy));
        // Re-stubbed on every enable so that the plug-in registers with the manager just created.
        when(proxy.getPluginManager()).thenReturn(this.pluginManager);
        // Plugin() refuses any class loader but the proxy's plug-in loader, so no constructor runs.
        this.plugin = new ObjenesisStd().newInstance(TweetMinecraftBungee.class);
        this.plugin.onEnable();
    }

    /** The first start writes the defaults; the admin then points the mysql_* keys at MariaDB. */
    void start(String... settings) throws IOException {
        // Removing both files makes the following enable write the defaults, whatever an earlier
        // test left behind.
        Files.deleteIfExists(Path.of("config.properties"));
        Files.deleteIfExists(Path.of("messages.properties"));
        this.enable();
        // With the default database settings the plug-in registers no tweet command, so
        // dispatchCommand treats it as unknown and returns false.
        assertFalse(this.pluginManager.dispatchCommand(mock(CommandSender.class), "tweet"), "no database, nothing registered");
        Properties config = load("config.properties");
        config.setProperty("mysql_host", "localhost");
        config.setProperty("mysql_port", "3306");
        config.setProperty("mysql_db", "tweet");
        config.setProperty("mysql_user", "tweet");
        config.setProperty("mysql_pass", "tweet");
        // Extra settings come as key/value pairs: for use_own_key, true, consumer_key,
        // OWN_CONSUMER_KEY, i = 0 sets use_own_key and i = 2 sets consumer_key; an odd count
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2) {
            config.setProperty(settings[i], settings[i + 1]);
        }
        try (Writer writer = new FileWriter("config.properties")) {
            config.store(writer, null);
        }
        // This enable reads the rewritten file, so the plug-in connects, creates its table and
        // registers its command and listeners.
        this.enable();
    }

    @Test
    void startWritesDefaultsThenLoadsMessagesCreatesTableAndRegisters() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/tweet", "tweet", "tweet")) {
            // Dropping the table makes the start below prove that the plug-in creates Profiles
            // itself.
            connection.createStatement().executeUpdate("DROP TABLE IF EXISTS Profiles");
        }
        this.start();

        Properties config = load("config.properties");
        assertEquals("Consumer Key", config.getProperty("consumer_key"));
        assertEquals("false", config.getProperty("use_own_key"));
        // The file keeps the raw %prefix placeholder, while Messages returns the text with the
        // colored Twitter prefix put in its place.
        assertEquals("%prefix Enter the PIN(if aviailable)", load("messages.properties").getProperty("type_pin"));

        assertEquals("\u00a7bTwitter \u00a77> Enter the PIN(if aviailable)", TweetMinecraftBungee.Messages.TYPE_PIN.getMessage());
        assertTrue(TweetMinecraftBungee.Messages.SUCCESS.getMessage().contains("profile! \nType /tweet"));
        // This throws SQLException unless Profiles exists with these three columns, so reaching
        // the next line is the check.
        this.plugin.getConnection().createStatement().executeQuery("SELECT uuid, token, tokensecret FROM Profiles");
        assertTrue(this.pluginManager.dispatchCommand(mock(CommandSender.class), "tweet"));
        // verify without a count means exactly once, and it is checked on the manager from the
        // second enable.
        verify(this.pluginManager).registerListener(eq(this.plugin), isA(LoginListener.class));
        verify(this.pluginManager).registerListener(eq(this.plugin), isA(ChatListener.class));
        verify(this.pluginManager).registerListener(eq(this.plugin), isA(PlayerDisconnectListener.class));
    }

    static ProxiedPlayer player() {
        ProxiedPlayer player = mock(ProxiedPlayer.class);
        // A random UUID for each player keeps each test's Profiles row apart from rows that
        // earlier tests left behind.
        when(player.getUniqueId()).thenReturn(UUID.randomUUID());
        return player;
    }

    /** Every message sent to a player or sender, in order: a String or a TextComponent. */
    static List<Object> sent(CommandSender sender) {
        // Works on any Mockito mock: it walks the recorded calls in call order and keeps the first
        // argument of every sendMessage overload.
        return Mockito.mockingDetails(sender).getInvocations().stream()
                .filter(invocation -> invocation.getMethod().getName().equals("sendMessage"))
                .map(invocation -> invocation.getArgument(0))
                .toList();
    }

    static String text(Object message) {
        // Any other message type, such as a BaseComponent array, throws ClassCastException here.
        return message instanceof TextComponent ? ((TextComponent) message).getText() : (String) message;
    }

    static String last(ProxiedPlayer player) {
        List<Object> messages = sent(player);
        // Throws IndexOutOfBoundsException when nothing has been sent yet.
        return text(messages.get(messages.size() - 1));
    }

    ChatEvent chat(ProxiedPlayer player, String message) {
        // callEvent runs the registered listeners and returns the same event, so the caller can
        // read whether one of them cancelled it; the receiver is null.
        return this.pluginManager.callEvent(new ChatEvent(player, null, message));
    }

    /** Runs /tweet, opens the URL as the player would, reads the PIN there and types it. */
    ChatEvent link(ProxiedPlayer player) throws IOException {
        this.pluginManager.dispatchCommand(player, "tweet");
        // The reply to /tweet is OPEN_URL, then the clickable link at index 1, then TYPE_PIN; the
        // link's click value is the authorize URL.
        TextComponent url = (TextComponent) sent(player).get(1);
        try (InputStream page = URI.create(url.getClickEvent().getValue()).toURL().openStream()) {
            // The whole body of the authorize page is typed as the PIN, so the test server has to
            // answer with the bare PIN.
            return this.chat(player, new String(page.readAllBytes()));
        }
    }

    String lastTweet(ProxiedPlayer player) throws Exception {
        // Reads the client straight from the profile manager's twitters map and takes the first
        // timeline entry as the newest status; a player without a client gives a
        // NullPointerException.
        return this.plugin.getProfileManager().twitters.get(player.getUniqueId()).getUserTimeline().get(0).getText();
    }

    @Test
    void linkingWithThePinStoresTheToken() throws Exception {
        this.start();
        ProxiedPlayer player = player();
        ChatEvent pin = this.link(player);

        List<Object> messages = sent(player);
        assertEquals(TweetMinecraftBungee.Messages.OPEN_URL.getMessage(), text(messages.get(0)));
        assertTrue(text(messages.get(1)).contains("http://localhost:8099/oauth/authorize?oauth_token="));
        assertEquals(TweetMinecraftBungee.Messages.TYPE_PIN.getMessage(), text(messages.get(2)));
        // The plug-in consumes a PIN typed in chat, so the ChatEvent comes back cancelled instead
        // of passing on as public chat.
        assertTrue(pin.isCancelled());
        assertEquals(TweetMinecraftBungee.Messages.SUCCESS.getMessage(), text(messages.get(3)));
        // The link has to be persisted: the row for this UUID must carry a non-null token.
        PreparedStatement query = this.plugin.getConnection().prepareStatement("SELECT token FROM Profiles WHERE uuid = ?");
        query.setString(1, player.getUniqueId().toString());
        ResultSet row = query.executeQuery();
        assertTrue(row.next());
        assertNotNull(row.getString(1));
    }

    @Test
    void emptyAndWrongPinsFailAndOtherSendersAreIgnored() throws Exception {
        this.start();
        ProxiedPlayer player = player();
        this.pluginManager.dispatchCommand(player, "tweet");

        // An empty PIN is answered with UNAVAILABLE_PIN but leaves the request open, as the next
        // step shows.
        assertTrue(this.chat(player, "").isCancelled());
        assertEquals(TweetMinecraftBungee.Messages.UNAVAILABLE_PIN.getMessage(), last(player));
        // A wrong PIN is answered with ERROR and ends the request.
        assertTrue(this.chat(player, "wrong").isCancelled(), "the request stayed pending");
        assertEquals(TweetMinecraftBungee.Messages.ERROR.getMessage(), last(player));
        // With nothing pending, ordinary chat passes through uncancelled.
        assertFalse(this.chat(player, "hello").isCancelled(), "no request is pending any more");

        CommandSender console = mock(CommandSender.class);
        this.pluginManager.dispatchCommand(console, "tweet");
        // The console is not a player, so /tweet sends it nothing at all.
        assertEquals(List.of(), sent(console));
    }

    @Test
    void linkedPlayerTweetsTheWords() throws Exception {
        this.start();
        ProxiedPlayer player = player();
        this.link(player);

        // The doubled space must collapse: both the reply and the posted status read hello world
        // with a single space.
        this.pluginManager.dispatchCommand(player, "tweet hello  world");
        assertEquals(TweetMinecraftBungee.Messages.TWEET_SUCCESS.getMessage().replace("%message", "hello world"), last(player));
        assertEquals("hello world", this.lastTweet(player));
        // /tweet with no words gives TWEET_TOO_SHORT instead of posting.
        this.pluginManager.dispatchCommand(player, "tweet");
        assertEquals(TweetMinecraftBungee.Messages.TWEET_TOO_SHORT.getMessage(), last(player));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void loginRestoresTheStoredLink(boolean ownKey) throws Exception {
        // Both runs use the same consumer key and secret; only use_own_key changes.
        String[] settings = {"use_own_key", String.valueOf(ownKey), "consumer_key", "OWN_CONSUMER_KEY", "consumer_secret", "OWN_CONSUMER_SECRET"};
        this.start(settings);
        ProxiedPlayer player = player();
        this.link(player);
        // A second start is a fresh plug-in instance with empty in-memory state, so the stored
        // Profiles row is the only thing that can carry the link over.
        this.start(settings);

        UUID uuid = player.getUniqueId();
        PendingConnection connection = mock(PendingConnection.class);
        when(connection.getUniqueId()).thenReturn(uuid);
        // The login arrives as a PendingConnection carrying the player's UUID, and its completion
        // callback does nothing.
        this.pluginManager.callEvent(new LoginEvent(connection, (event, error) -> { }));
        this.pluginManager.dispatchCommand(player, "tweet after login");
        // Only a client restored on login could post this without a new PIN round.
        assertEquals("after login", this.lastTweet(player));
    }

    @Test
    void serverSwitchKeepsTheClientAndLeavingTheProxyDropsIt() throws Exception {
        this.start();
        ProxiedPlayer player = player();
        this.link(player);

        // A server switch alone must leave the client in place, so the next tweet is still posted.
        this.pluginManager.callEvent(new ServerDisconnectEvent(player, mock(ServerInfo.class)));
        this.pluginManager.dispatchCommand(player, "tweet after switch");
        assertEquals("after switch", this.lastTweet(player));
        // Leaving the proxy drops the client, so the next /tweet starts linking again and its last
        // reply is TYPE_PIN.
        this.pluginManager.callEvent(new PlayerDisconnectEvent(player));
        this.pluginManager.dispatchCommand(player, "tweet words");
        assertEquals(TweetMinecraftBungee.Messages.TYPE_PIN.getMessage(), last(player), "linking starts again");
    }
}
