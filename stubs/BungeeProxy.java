/*
 * Stand-in for the BungeeCord proxy (not BungeeCord): it loads the plug-ins in ./plugins with the
 * API's own PluginManager, as the proxy does, and plays players from console lines:
 *   join NAME          a player logs in (LoginEvent; offline-mode UUID)
 *   chat NAME TEXT...  a ChatEvent; when not cancelled, /command runs as the player's, else public chat
 *   switch NAME        a ServerDisconnectEvent from the server lobby: the player moves to another server
 *   leave NAME         a PlayerDisconnectEvent and a ServerDisconnectEvent; the player is forgotten
 *   anything else      a console command
 * Run in the proxy's folder: java -cp <bungeecord-api class path> BungeeProxy.java
 */

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerDisconnectEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class BungeeProxy extends ProxyServer {

    private final Logger logger = Logger.getLogger("BungeeProxy");
    private final PluginManager pluginManager = new PluginManager(this);
    private final CommandSender console = stand(CommandSender.class, "CONSOLE", null);
    private final ProxyConfig config = (ProxyConfig) Proxy.newProxyInstance(ProxyConfig.class.getClassLoader(),
            new Class<?>[] {ProxyConfig.class}, (self, method, args) -> method.getName().equals("isLogCommands") ? false : null);
    private final Map<String, ProxiedPlayer> players = new HashMap<>();

    public static void main(String[] arguments) throws IOException {
        BungeeProxy proxy = new BungeeProxy();
        ProxyServer.setInstance(proxy);
        proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null; ) {
            try {
                proxy.handle(line.split(" ", 3));
            } catch (RuntimeException e) {
                proxy.logger.warning(e.toString());
            }
        }
    }

    private void handle(String[] words) {
        if (words[0].equals("join") && words.length == 2) {
            UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes(StandardCharsets.UTF_8));
            this.pluginManager.callEvent(new LoginEvent(stand(PendingConnection.class, words[1], uuid), (event, error) -> { }));
            this.players.put(words[1], stand(ProxiedPlayer.class, words[1], uuid));
        } else if (words[0].equals("chat") && words.length >= 2) {
            ProxiedPlayer player = this.players.get(words[1]);
            String text = words.length == 3 ? words[2] : "";
            if (this.pluginManager.callEvent(new ChatEvent(player, null, text)).isCancelled()) {
                return;
            }
            if (text.startsWith("/")) {
                this.pluginManager.dispatchCommand(player, text.substring(1));
            } else {
                System.out.println("<" + words[1] + "> " + text);
            }
        } else if (words[0].equals("switch") && words.length == 2) {
            this.pluginManager.callEvent(new ServerDisconnectEvent(this.players.get(words[1]), stand(ServerInfo.class, "lobby", null)));
        } else if (words[0].equals("leave") && words.length == 2) {
            this.pluginManager.callEvent(new PlayerDisconnectEvent(this.players.get(words[1])));
            this.pluginManager.callEvent(new ServerDisconnectEvent(this.players.remove(words[1]), stand(ServerInfo.class, "lobby", null)));
        } else if (!this.pluginManager.dispatchCommand(this.console, String.join(" ", words))) {
            System.out.println("Command not found");
        }
    }

    /** A player, pending connection, server or the console: a name, a UUID and printed messages. */
    @SuppressWarnings("unchecked")
    private static <T> T stand(Class<T> type, String name, UUID uuid) {
        // Only names, UUIDs, identity and printed messages are imitated. Any other method returns
        // null, so hasPermission or another primitive-returning call throws NullPointerException,
        // unlike a real player or server.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> switch (method.getName()) {
            case "getName", "toString" -> name;
            case "getUniqueId" -> uuid;
            case "equals" -> self == args[0];
            case "hashCode" -> System.identityHashCode(self);
            case "sendMessage" -> {
                if (args[0] instanceof String || args[0] instanceof BaseComponent || args[0] instanceof BaseComponent[]) {
                    System.out.println("[" + name + "] " + text(args[0]));
                }
                yield null;
            }
            default -> null;
        });
    }

    private static String text(Object message) {
        if (message instanceof BaseComponent[] components) {
            return Arrays.stream(components).map(BungeeProxy::text).collect(Collectors.joining());
        }
        if (message instanceof BaseComponent component) {
            String click = component.getClickEvent() == null ? "" : " (click: " + component.getClickEvent().getValue() + ")";
            return ChatColor.stripColor(component.toPlainText()) + click;
        }
        return ChatColor.stripColor((String) message);
    }

    @Override public String getName() { return "BungeeProxy"; }
    @Override public String getVersion() { return "stand-in"; }
    /**
     * This returns the key itself, where BungeeCord returns the formatted translated message.
     */
    @Override public String getTranslation(String name, Object... args) { return name; }
    @Override public Logger getLogger() { return this.logger; }
    @Override public Collection<ProxiedPlayer> getPlayers() { return this.players.values(); }
    @Override public ProxiedPlayer getPlayer(String name) { return this.players.get(name); }
    /**
     * This is always null, even for a joined player, where BungeeCord returns the online player
     * with that UUID.
     */
    @Override public ProxiedPlayer getPlayer(UUID uuid) { return null; }
    @Override public Map<String, ServerInfo> getServers() { return Map.of(); }
    @Override public ServerInfo getServerInfo(String name) { return null; }
    @Override public PluginManager getPluginManager() { return this.pluginManager; }
    @Override public ConfigurationAdapter getConfigurationAdapter() { return null; }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
    @Override public ReconnectHandler getReconnectHandler() { return null; }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
    @Override public void stop() { throw new UnsupportedOperationException(); }
    @Override public void stop(String reason) { throw new UnsupportedOperationException(); }
    @Override public void registerChannel(String channel) { }
    @Override public void unregisterChannel(String channel) { }
    @Override public Collection<String> getChannels() { return List.of(); }
    @Override public String getGameVersion() { return null; }
    @Override public int getProtocolVersion() { return 0; }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return null; }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return null; }
    @Override public CommandSender getConsole() { return this.console; }
    @Override public File getPluginsFolder() { return new File("plugins"); }
    /**
     * There is no scheduler here, only null, where BungeeCord returns its task scheduler, so a
     * plug-in that schedules a task fails with NullPointerException.
     */
    @Override public TaskScheduler getScheduler() { return null; }
    @Override public int getOnlineCount() { return this.players.size(); }
    /**
     * Broadcasting throws here, where BungeeCord sends the message to every online player.
     */
    @Override public void broadcast(String message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent message) { throw new UnsupportedOperationException(); }
    @Override public Collection<String> getDisabledCommands() { return List.of(); }
    @Override public ProxyConfig getConfig() { return this.config; }
    @Override public Collection<ProxiedPlayer> matchPlayer(String name) { return List.of(); }
    @Override public Title createTitle() { return null; }
    @Override public Unsafe unsafe() { return null; }
}
