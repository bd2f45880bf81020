package de.zaltador.tweetminecraftbungee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isA;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import de.zaltador.tweetminecraftbungee.listener.ChatListener;
import de.zaltador.tweetminecraftbungee.listener.LoginListener;
import de.zaltador.tweetminecraftbungee.listener.ServerDisconnectListener;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.PluginManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.objenesis.ObjenesisStd;

/**
 * Starts the plug-in as the proxy does, against the MariaDB that .ci/run starts (database, user and
 * password tweet on localhost:3306).
 */
class TweetMinecraftBungeeTest {

    static final ProxyServer proxy = mock(ProxyServer.class);
    PluginManager pluginManager;
    TweetMinecraftBungee plugin;

    @BeforeAll
    static void setUpProxy() {
        when(proxy.getLogger()).thenReturn(Logger.getLogger("proxy"));
        when(proxy.getConfig()).thenReturn(mock(ProxyConfig.class));
        ProxyServer.setInstance(proxy);
    }

    static Properties load(String file) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = new FileReader(file)) {
            properties.load(reader);
        }
        return properties;
    }

    /** A new proxy start: a fresh PluginManager and plug-in instance, then onEnable. */
    void enable() {
        this.pluginManager = spy(new PluginManager(proxy));
        when(proxy.getPluginManager()).thenReturn(this.pluginManager);
        // Plugin() refuses any class loader but the proxy's plug-in loader, so no constructor runs.
        this.plugin = new ObjenesisStd().newInstance(TweetMinecraftBungee.class);
        this.plugin.onEnable();
    }

    /** The first start writes the defaults; the admin then points the mysql_* keys at MariaDB. */
    void start(String... settings) throws IOException {
        Files.deleteIfExists(Path.of("config.properties"));
        Files.deleteIfExists(Path.of("messages.properties"));
        assertThrows(NullPointerException.class, this::enable);
        Properties config = load("config.properties");
        config.setProperty("mysql_host", "localhost");
        config.setProperty("mysql_port", "3306");
        config.setProperty("mysql_db", "tweet");
        config.setProperty("mysql_user", "tweet");
        config.setProperty("mysql_pass", "tweet");
        for (int i = 0; i < settings.length; i += 2) {
            config.setProperty(settings[i], settings[i + 1]);
        }
        try (Writer writer = new FileWriter("config.properties")) {
            config.store(writer, null);
        }
        this.enable();
    }

    @Test
    void startWritesDefaultsThenLoadsMessagesCreatesTableAndRegisters() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/tweet", "tweet", "tweet")) {
            connection.createStatement().executeUpdate("DROP TABLE IF EXISTS Profiles");
        }
        this.start();

        Properties config = load("config.properties");
        assertEquals("Consumer Key", config.getProperty("consumer_key"));
        assertEquals("false", config.getProperty("use_own_key"));
        assertEquals("%prefix Enter the PIN(if aviailable)", load("messages.properties").getProperty("type_pin"));

        assertEquals("\u00a7bTwitter \u00a77> Enter the PIN(if aviailable)", TweetMinecraftBungee.Messages.TYPE_PIN.getMessage());
        assertTrue(TweetMinecraftBungee.Messages.SUCCESS.getMessage().contains("profile! \nType /tweet"));
        this.plugin.getConnection().createStatement().executeQuery("SELECT uuid, token, tokensecret FROM Profiles");
        assertTrue(this.pluginManager.dispatchCommand(mock(CommandSender.class), "tweet"));
        verify(this.pluginManager).registerListener(eq(this.plugin), isA(LoginListener.class));
        verify(this.pluginManager).registerListener(eq(this.plugin), isA(ChatListener.class));
        verify(this.pluginManager).registerListener(eq(this.plugin), isA(ServerDisconnectListener.class));
    }
}
