// Stand-in for the game server: not a rebuild of one. It loads one plug-in (a jar or a classes
// folder) from its plugin.yml, gives it the data folder plugins/<name>/, registers its commands,
// aliases and permission defaults and an in-memory economy as the Economy service, and runs console
// lines, commands and scheduled tasks on one thread. Every message is printed with its receiver.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, ServicesManager, BukkitScheduler {
    private record Task(long dueMillis, Runnable task) {
    }

    private final PrintStream out;
    private final File root;
    private final ClassLoader loader;
    private final Map<String, Object> description;
    private final MemoryEconomy economy = new MemoryEconomy();
    private final Map<UUID, StandInPlayer> known = new HashMap<>();
    private final Map<UUID, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    /** When the tick now running began; ticks follow each other 50 ms apart. */
    private long tickStart = System.currentTimeMillis();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print(getName(), message);
        }

        @Override
        public boolean hasPermission(String permission) {
            // The console holds every permission here, while the server's console is an operator
            // and so is refused nodes whose default is false.
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };
    private JavaPlugin plugin;

    /** Reads plugin.yml from the plug-in at pluginPath; root is the server's folder. */
    @SuppressWarnings("unchecked")
    public StandInServer(File pluginPath, File root, PrintStream out) throws IOException {
        this.out = out;
        this.root = root;
        this.loader = new URLClassLoader(new URL[] {pluginPath.toURI().toURL()}, getClass().getClassLoader());
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("No plugin.yml in " + pluginPath);
            }
            description = new Yaml().load(in);
        }
        Map<String, Map<String, Object>> permissions =
                (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
        // A node without a default is stored as "null" and granted to no one here, while the
        // server falls back to the plug-in's default-permission, which is op unless plugin.yml
        // sets it.
        permissions.forEach((name, permission) -> permissionDefaults.put(name, String.valueOf(permission.get("default"))));
    }

    /** Creates the plug-in's main class afresh and enables it. */
    @SuppressWarnings("unchecked")
    public void enable() throws ReflectiveOperationException {
        Bukkit.setServer(this);
        Map<String, Map<String, Object>> declared =
                (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        declared.forEach((name, command) -> {
            PluginCommand pluginCommand = new PluginCommand();
            commands.put(name, pluginCommand);
            // Only the bare name and its aliases are mapped here; the server also registers each
            // under the plug-in-name: prefix.
            for (Object alias : (List<Object>) command.getOrDefault("aliases", List.of())) {
                commands.put(String.valueOf(alias), pluginCommand);
            }
        });
        String name = String.valueOf(description.get("name"));
        plugin = (JavaPlugin) loader.loadClass(String.valueOf(description.get("main"))).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(root, "plugins/" + name), commands);
        plugin.onEnable();
    }

    /**
     * Runs one console line; returns false after stop.
     */
    public boolean run(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        String first = words[0];
        if (first.isEmpty()) {
            return true;
        }
        if (first.startsWith("/")) {
            dispatch(console, line.trim().substring(1));
            return true;
        }
        if (first.endsWith(":") && words.length > 1) {
            StandInPlayer player = online.get(StandInPlayer.uuidOf(first.substring(0, first.length() - 1)));
            if (player == null) {
                out.println(first + " is not online");
            } else {
                dispatch(player, line.substring(line.indexOf('/') + 1).trim());
            }
            return true;
        }
        switch (first) {
            case "join" -> {
                StandInPlayer player = player(words[1]);
                online.put(player.getUniqueId(), player);
                out.println(words[1] + " joined the game");
            }
            case "quit" -> {
                StandInPlayer player = online.get(StandInPlayer.uuidOf(words[1]));
                if (player != null) {
                    fire(new PlayerQuitEvent(player));
                    online.remove(player.getUniqueId());
                    out.println(words[1] + " left the game");
                }
            }
            case "op" -> player(words[1]).op = true;
            case "money" -> {
                UUID uuid = player(words[1]).getUniqueId();
                if (words.length > 2) {
                    economy.set(uuid, Double.parseDouble(words[2]));
                }
                out.println(words[1] + " has " + economy.format(economy.balance(uuid)));
            }
            case "tab" -> {
                StandInPlayer player = online.get(StandInPlayer.uuidOf(words[1]));
                String typed = line.substring(line.indexOf('/') + 1);
                String[] parts = typed.split(" ", -1);
                PluginCommand command = commands.get(parts[0].toLowerCase());
                List<String> options = command == null || player == null ? List.of()
                        : command.tabComplete(player, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
                out.println("[" + words[1] + "] tab: " + String.join(" ", options));
            }
            case "sleep" -> {
                long end = System.currentTimeMillis() + (long) (Double.parseDouble(words[1]) * 1000D);
                for (long now = System.currentTimeMillis(); now < end; now = System.currentTimeMillis()) {
                    Thread.sleep(Math.max(0L, Math.min(end, tickStart + 50L) - now));
                    runDueTasks();
                }
            }
            case "reload" -> {
                if (plugin != null) {
                    disablePlugin(plugin);
                }
                enable();
            }
            case "stop" -> {
                if (plugin != null) {
                    disablePlugin(plugin);
                }
                return false;
            }
            default -> out.println("Unknown line: " + line);
        }
        return true;
    }

    private StandInPlayer player(String name) {
        return known.computeIfAbsent(StandInPlayer.uuidOf(name), uuid -> new StandInPlayer(this, name, uuid));
    }

    private void dispatch(CommandSender sender, String typed) {
        String[] parts = typed.split("\\s+");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    private void fire(Object event) throws ReflectiveOperationException {
        for (Listener listener : new ArrayList<>(listeners)) {
            for (Method method : listener.getClass().getMethods()) {
                // Handlers run in the order getMethods lists them, with priority and
                // ignoreCancelled ignored; the server calls them by EventPriority and skips
                // cancelled events for ignoreCancelled handlers.
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(listener, event);
                }
            }
        }
    }

    /** Runs each tick that has begun since the last call, with the scheduled tasks due in it. */
    public void runDueTasks() {
        for (long now = System.currentTimeMillis(); tickStart + 50L <= now; ) {
            tickStart += 50L;
            for (Task task : new ArrayList<>(tasks)) {
                if (task.dueMillis() <= tickStart && tasks.removeIf(due -> due == task)) {
                    task.task().run();
                }
            }
        }
    }

    void print(String receiver, String message) {
        out.println("[" + receiver + "] " + message.replaceAll("\u00a7.", ""));
    }

    boolean permits(String permission, boolean op) {
        String byDefault = permissionDefaults.getOrDefault(permission, "op");
        // Only true and op grant anything here, so notop refuses everyone, whereas the server
        // grants notop to non-operators and reads these values regardless of case.
        return "true".equals(byDefault) || ("op".equals(byDefault) && op);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(online.values());
    }

    @Override
    public CommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Player getPlayer(UUID uuid) {
        return online.get(uuid);
    }

    @Override
    public Player getPlayerExact(String name) {
        for (StandInPlayer player : online.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        StandInPlayer player = known.get(uuid);
        return player != null ? player : new StandInPlayer(this, null, uuid);
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public <T> T load(Class<T> service) {
        // Economy always gives the in-memory economy and every other service gives null here,
        // while the server gives the highest-priority provider registered for that class.
        return service == Economy.class ? service.cast(economy) : null;
    }

    @Override
    public void registerEvents(Listener listener, JavaPlugin owner) {
        listeners.add(listener);
    }

    @Override
    public void disablePlugin(JavaPlugin target) {
        if (plugin == target) {
            plugin = null;
            // Commands are dropped before onDisable runs, so getCommand gives null inside it,
            // while on the server a disabled plug-in's commands stay registered.
            commands.clear();
            target.onDisable();
            listeners.clear();
            tasks.clear();
        }
    }

    @Override
    public void runTaskLater(JavaPlugin owner, Runnable task, long delayTicks) {
        // A delay counts whole ticks from the start of the tick now running, as on a server.
        tasks.add(new Task(tickStart + delayTicks * 50L, task));
    }

    /** Start: java -jar stand-in-server.jar PLUGIN.jar, console lines on standard input. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%n");
        StandInServer server = new StandInServer(new File(args[0]), new File("."), System.out);
        server.enable();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // End of input stops the server like the stop line.
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        for (boolean running = true; running; ) {
            String line = lines.poll(50L, TimeUnit.MILLISECONDS);
            server.runDueTasks();
            running = line == null || server.run(line);
        }
        System.exit(0);
    }
}
