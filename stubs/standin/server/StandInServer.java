// Stand-in for a Paper server: loads the plug-in named in plugin.yml as Paper would and drives it from console lines.
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import su.nightexpress.excellenteconomy.api.ExcellentEconomyAPI;

public final class StandInServer implements Server, PluginManager, ServicesManager, ConsoleCommandSender {
    /** The plug-ins that stand beside the one under test; any of them can be left out. */
    private static final List<String> OPTIONAL_PLUGINS = List.of("Vault", "ExcellentEconomy", "PlaceholderAPI");

    private final List<String> output = new ArrayList<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<Method, Listener> handlers = new LinkedHashMap<>();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final MemoryEconomy economy = new MemoryEconomy();
    private final Logger logger = Logger.getLogger("Server");
    private final boolean echo;
    private JavaPlugin plugin;

    private StandInServer(boolean echo) { this.echo = echo; }

    /**
     * Arguments: dir=FOLDER (default run) for the folder the server runs in, and without=A,B to
     * leave out any of Vault, ExcellentEconomy and PlaceholderAPI. Reads console lines until
     * "stop" or the end of input.
     */
    public static void main(String[] args) throws IOException {
        File dir = new File("run");
        Set<String> without = new HashSet<>();
        for (String arg : args) {
            if (arg.startsWith("dir=")) dir = new File(arg.substring(4));
            if (arg.startsWith("without=")) without.addAll(Arrays.asList(arg.substring(8).split(",")));
        }
        StandInServer server = start(dir, without, true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            server.line(line);
        }
        server.stop();
    }

    /** Starts a server in dir: the optional plug-ins and their services first, then the plug-in. */
    public static StandInServer start(File dir, Collection<String> without, boolean echo) {
        StandInServer server = new StandInServer(echo);
        Bukkit.setServer(server);
        PlaceholderAPI.unregisterAll();
        Logger root = Logger.getLogger("");
        Arrays.stream(root.getHandlers()).forEach(root::removeHandler);
        root.addHandler(server.new LogPrinter());
        OPTIONAL_PLUGINS.stream().filter(name -> !without.contains(name)).forEach(name -> server.plugins.put(name, () -> true));
        if (!without.contains("Vault")) server.services.put(Economy.class, new RegisteredServiceProvider<>(server.economy));
        if (!without.contains("ExcellentEconomy")) {
            server.services.put(ExcellentEconomyAPI.class, new RegisteredServiceProvider<>(server.economy));
        }
        try {
            PluginDescriptionFile description = new PluginDescriptionFile(StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml"));
            // Only each command's name is registered, and its aliases and permission key in
            // plugin.yml are ignored; Paper registers the aliases and checks the permission before
            // the executor runs.
            description.getCommands().keySet().forEach(name -> server.commands.put(name.toLowerCase(Locale.ROOT), new PluginCommand()));
            server.plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
            server.plugin.init(server, description, new File(dir, "plugins/" + description.getName()));
            server.plugins.put(description.getName(), server.plugin);
            server.plugin.setEnabled(true);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            // A plug-in whose onEnable throws stays enabled here, so stop still calls its
            // onDisable; Paper disables it after logging the error.
            server.logger.log(Level.SEVERE, "Error occurred while enabling the plug-in", ex);
        }
        return server;
    }

    /** Disables the plug-in, which saves its data, and drops every task. */
    public void stop() {
        plugin.setEnabled(false);
        scheduler.cancelAll();
    }

    /** Runs one console line, then one tick. */
    public void line(String line) {
        try {
            run(line.trim());
        } catch (RuntimeException ex) {
            print("Error in '" + line + "': " + ex);
        }
        scheduler.tick(1);
    }

    private void run(String line) {
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "" -> { }
            case "join" -> {
                StandInPlayer player = players.computeIfAbsent(words[1].toLowerCase(Locale.ROOT), k -> new StandInPlayer(this, words[1]));
                player.online = true;
                print(player.getName() + " joined the game");
                fire(new PlayerJoinEvent(player));
            }
            // No PlayerQuitEvent is fired, as Paper would fire one; listeners only see the close
            // event if a menu was open.
            case "quit" -> {
                StandInPlayer player = online(words[1]);
                player.closeInventory();
                player.online = false;
                print(player.getName() + " left the game");
            }
            case "op" -> known(words[1]).op = true;
            case "as" -> execute(online(words[1]), words[2]);
            case "close" -> online(words[1]).closeInventory();
            case "click" -> {
                StandInPlayer player = online(words[1]);
                InventoryClickEvent event = new InventoryClickEvent(player.getOpenInventory(), player, Integer.parseInt(words[2]));
                fire(event);
                print(event.isCancelled() ? "(click cancelled)" : "(click allowed)");
            }
            case "inv" -> inv(known(words[1]));
            case "papi" -> print(PlaceholderAPI.setPlaceholders(known(words[1]), words[2]));
            case "tick" -> scheduler.tick(Long.parseLong(words[1]));
            default -> execute(this, line);
        }
    }

    private StandInPlayer known(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null) throw new IllegalArgumentException(name + " has never joined");
        return player;
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = known(name);
        if (!player.online) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    /** A command line typed by the sender: a plug-in command, or give and xp as on a Minecraft server. */
    private boolean execute(CommandSender sender, String commandLine) {
        String[] words = commandLine.replaceFirst("^/", "").split("\\s+");
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = commands.get(label);
        if (command != null) return command.execute(sender, label, args);
        if (!label.equals("give") && !label.equals("xp")) {
            sender.sendMessage("Unknown command: " + label);
            return false;
        }
        if (!sender.hasPermission("minecraft.command." + label)) {
            sender.sendMessage("You do not have permission to use /" + label + ".");
            return false;
        }
        if (label.equals("give")) {
            StandInPlayer target = online(args[0]);
            Material material = Material.matchMaterial(args[1]);
            if (material == null) throw new IllegalArgumentException("Unknown item " + args[1]);
            int amount = args.length > 2 ? Integer.parseInt(args[2]) : 1;
            target.getInventory().addItem(new ItemStack(material, amount));
            sender.sendMessage("Gave " + amount + " [" + material + "] to " + target.getName());
        } else {
            if (!args[0].equals("add")) throw new IllegalArgumentException("Only xp add is known");
            StandInPlayer target = online(args[1]);
            int amount = Integer.parseInt(args[2]);
            boolean levels = args.length > 3 && args[3].equals("levels");
            if (levels) target.xpLevels += amount;
            else target.xpPoints += amount;
            sender.sendMessage("Gave " + amount + " experience " + (levels ? "levels" : "points") + " to " + target.getName());
        }
        return true;
    }

    private void inv(StandInPlayer player) {
        StandInInventory top = (StandInInventory) player.getOpenInventory().getTopInventory();
        print(player.getName() + " sees: " + top.title);
        if (top != player.getInventory()) {
            for (int slot = 0; slot < top.getSize(); slot++) {
                if (top.getItem(slot) != null) print("  " + slot + ": " + describe(top.getItem(slot)));
            }
        }
        List<String> own = new ArrayList<>();
        for (int slot = 0; slot < player.getInventory().getSize(); slot++) {
            if (player.getInventory().getItem(slot) != null) own.add(describe(player.getInventory().getItem(slot)));
        }
        print("  own items: " + own);
        print("  vanilla xp: " + player.xpPoints + " points, " + player.xpLevels + " levels; " + economy.balances(player.getUniqueId()));
    }

    private static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType() + " x" + item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta.displayName() != null) text.append(" '").append(plain(meta.displayName())).append("'");
        if (meta.lore() != null) meta.lore().forEach(line -> text.append(" | ").append(plain(line)));
        return text.toString();
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** Prints a line, section-sign colour codes dropped, and keeps it for tests. */
    void print(String line) {
        String text = line.replaceAll("\u00a7.", "");
        output.add(text);
        if (echo) System.out.println(text);
    }

    public List<String> output() { return output; }

    public int pendingTasks() { return scheduler.pending(); }

    void fire(Object event) {
        // Handlers run in the order they were registered; Paper sorts them by the priority in
        // their annotation and skips ignoreCancelled handlers for cancelled events.
        new LinkedHashMap<>(handlers).forEach((method, listener) -> {
            if (!method.getParameterTypes()[0].isInstance(event)) return;
            try {
                method.invoke(listener, event);
            } catch (IllegalAccessException | InvocationTargetException ex) {
                logger.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + method, ex.getCause());
            }
        });
    }

    private final class LogPrinter extends Handler {
        @Override
        public void publish(LogRecord record) {
            print("[" + record.getLevel() + "] [" + record.getLoggerName() + "] " + record.getMessage()
                    + (record.getThrown() == null ? "" : ": " + record.getThrown()));
        }

        @Override public void flush() { }
        @Override public void close() { }
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods are scanned; Bukkit also registers private, protected and package
        // handler methods declared in the listener's own class.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) handlers.put(method, listener);
        }
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        print("[" + sender.getName() + " dispatched] " + commandLine);
        return execute(sender, commandLine);
    }

    /**
     * Only an exact name matches, in any case; Paper's getPlayer(String) falls back to the online
     * player whose name starts with the given text.
     */
    @Override
    public Player getPlayer(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.online ? player : null;
    }

    @Override
    public Player getPlayer(UUID id) {
        OfflinePlayer player = getOfflinePlayer(id);
        return player != null && player.isOnline() ? (Player) player : null;
    }

    /**
     * A UUID of no player who has joined gives null here; Paper never returns null and makes an
     * OfflinePlayer for any UUID.
     */
    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(player -> player.online).toList();
    }

    /**
     * Any size is accepted here; Paper throws unless the size is a multiple of 9 from 9 to 54.
     */
    @Override
    public Inventory createInventory(InventoryHolder owner, int size) { return new StandInInventory(owner, size, "Chest"); }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) { return new StandInInventory(owner, size, plain(title)); }

    @SuppressWarnings("unchecked")
    @Override
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) { return (RegisteredServiceProvider<T>) services.get(service); }

    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public ServicesManager getServicesManager() { return this; }
    @Override public ConsoleCommandSender getConsoleSender() { return this; }
    @Override public Logger getLogger() { return logger; }
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }
    @Override public Plugin getPlugin(String name) { return plugins.get(name); }
    @Override public void sendMessage(String message) { print("CONSOLE: " + message); }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public String getName() { return "CONSOLE"; }
}
