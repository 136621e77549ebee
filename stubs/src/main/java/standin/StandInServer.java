// Stand-in for a Minecraft server: loads the plug-ins in plugins/, ticks 20 times a second and runs console lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInServer implements Server, PluginManager, BukkitScheduler {
    /** Every line the server printed: console output, messages to players and log records. */
    public final List<String> output = Collections.synchronizedList(new ArrayList<>());
    final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    final Set<String> ops = ConcurrentHashMap.newKeySet();
    int nextEntityId = 1;

    private final File folder;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Object[]> handlers = new CopyOnWriteArrayList<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(2, runnable -> {
        var thread = new Thread(runnable, "async");
        thread.setDaemon(true);
        return thread;
    });
    private final Queue<String> consoleLines = new ConcurrentLinkedQueue<>();
    private long currentTick;
    private volatile boolean running = true;

    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            print(message);
        }

        public boolean hasPermission(String name) {
            return true;
        }

        public String getName() {
            return "CONSOLE";
        }

        public Spigot spigot() {
            return new Spigot();
        }
    };

    private static class Task implements BukkitTask {
        final Runnable runnable;
        final long period;
        long next;

        Task(Runnable runnable, long next, long period) {
            this.runnable = runnable;
            this.next = next;
            this.period = period;
        }
    }

    public StandInServer(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
        worlds.put("world", new StandInWorld(this, "world"));
        worlds.put("world_nether", new StandInWorld(this, "world_nether"));
        var root = Logger.getLogger("");
        Arrays.stream(root.getHandlers()).forEach(root::removeHandler);
        root.addHandler(new Handler() {
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + record.getLoggerName() + "] " + record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
    }

    public static void main(String[] args) throws Exception {
        var server = new StandInServer(new File("."));
        var jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (var jar : jars == null ? new File[0] : jars) {
            try {
                server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()), jar);
            } catch (Exception | LinkageError e) {
                server.print("Could not load " + jar + ": " + e);
                e.printStackTrace();
            }
        }
        var reader = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(server.consoleLines::add));
        reader.setDaemon(true);
        reader.start();
        server.print("Done. Type a command, or stop.");
        while (server.running) {
            long start = System.currentTimeMillis();
            String line;
            while (server.running && (line = server.consoleLines.poll()) != null) {
                server.console(line);
            }
            server.tick(1);
            Thread.sleep(Math.max(0, 50 - (System.currentTimeMillis() - start)));
        }
        System.exit(0);
    }

    public void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    /** Loads, constructs and enables the plug-in whose plugin.yml the class loader holds; jar is its file. */
    public JavaPlugin load(ClassLoader loader, File jar) throws ReflectiveOperationException {
        // Each jar is enabled as soon as it loads, with no depend or softdepend ordering, unlike
        // Bukkit.
        var plugin = JavaPluginLoader.load(this, loader, jar, new File(folder, "plugins"));
        plugins.add(plugin);
        print("Enabled " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        return plugin;
    }

    /** Advances the server by the given number of ticks: sync tasks, then entities. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            currentTick++;
            for (var task : tasks) {
                if (task.next <= currentTick) {
                    if (task.period < 0) {
                        tasks.remove(task);
                    }
                    task.next = currentTick + task.period;
                    try {
                        task.runnable.run();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
            worlds.values().forEach(StandInWorld::tick);
        }
    }

    /** Runs one console line. */
    public void console(String line) {
        print("> " + line);
        var args = line.trim().split(" +");
        try {
            switch (args[0]) {
                case "join" -> {
                    var player = new StandInPlayer(args[1]);
                    player.init(this, EntityType.PLAYER, new Location(getWorld("world"), 0.5, 64, 0.5));
                    player.valid = true;
                    player.world().entities.add(player);
                    players.add(player);
                    print(args[1] + " joined the game");
                    fire(new PlayerJoinEvent(player));
                }
                case "op" -> {
                    ops.add(args[1]);
                    print("Made " + args[1] + " a server operator");
                }
                case "as" -> dispatch(player(args[1]), line.trim().split(" +", 3)[2]);
                case "tp" -> player(args[1]).teleport(new Location(world(args, 5), d(args[2]), d(args[3]), d(args[4])));
                case "give" -> player(args[1]).getInventory().setItemInMainHand(
                        new ItemStack(Material.valueOf(args[2].toUpperCase()), args.length > 3 ? Integer.parseInt(args[3]) : 1));
                case "summon" -> {
                    var entity = world(args, 5).spawnEntity(new Location(world(args, 5), d(args[2]), d(args[3]), d(args[4])),
                            EntityType.valueOf(args[1].toUpperCase()));
                    print(entity.isValid() ? "Summoned #" + entity.getEntityId() : "The spawn was cancelled");
                }
                case "setblock" -> world(args, 5).setBlock(Integer.parseInt(args[1]), Integer.parseInt(args[2]),
                        Integer.parseInt(args[3]), Material.valueOf(args[4].toUpperCase()));
                case "kill" -> worlds.values().stream().flatMap(world -> world.entities.stream())
                        .filter(entity -> entity.getEntityId() == Integer.parseInt(args[1]))
                        .findFirst().orElseThrow(() -> new IllegalArgumentException("No entity #" + args[1])).setHealth(0);
                case "entities" -> worlds.values().forEach(world -> world.entities.forEach(entity -> print(entity.describe())));
                case "unload" -> world(args, 3).unload(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
                case "load" -> world(args, 3).load(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
                case "stop" -> {
                    // onDisable runs but isEnabled stays true afterward, unlike Bukkit, which
                    // clears it.
                    plugins.forEach(JavaPlugin::onDisable);
                    running = false;
                }
                default -> dispatch(console, line);
            }
        } catch (RuntimeException e) {
            print("Error: " + e);
        }
    }

    private static double d(String number) {
        return Double.parseDouble(number);
    }

    public StandInWorld getWorld(String name) {
        var world = worlds.get(name);
        if (world == null) {
            throw new IllegalArgumentException("No world " + name);
        }
        return world;
    }

    private StandInWorld world(String[] args, int index) {
        return getWorld(args.length > index ? args[index] : "world");
    }

    private StandInPlayer player(String name) {
        return players.stream().filter(player -> player.getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No player " + name));
    }

    private void dispatch(CommandSender sender, String commandLine) {
        var args = commandLine.trim().replaceFirst("^/", "").split(" +");
        for (var plugin : plugins) {
            // Commands match by exact name in load order, with no aliases or plug-in prefix and no
            // lowercasing, unlike Bukkit's command map.
            PluginCommand command = plugin.getCommand(args[0]);
            if (command != null) {
                command.execute(sender, args[0], Arrays.copyOfRange(args, 1, args.length));
                return;
            }
        }
        sender.sendMessage("Unknown command: " + args[0]);
    }

    /** Calls every registered @EventHandler method whose parameter takes the event. */
    <T extends Event> T fire(T event) {
        // Handlers run in registration order with no priorities, unlike Bukkit.
        for (var handler : handlers) {
            var method = (Method) handler[1];
            if (method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(handler[0], event);
                } catch (InvocationTargetException e) {
                    e.getCause().printStackTrace();
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return event;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found here, unlike Bukkit, which also picks up the listener
        // class's own non-public ones.
        for (var method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Object[] {listener, method});
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(task, 0, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A period under 1 becomes 1 here, while Bukkit turns 0 into 1 but any negative period
        // into a single run.
        return schedule(task, delay, Math.max(1, period));
    }

    private Task schedule(Runnable runnable, long delay, long period) {
        var task = new Task(runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        // This runs on the wall clock at 50 ms a tick on its own threads, not from tick(), unlike
        // Bukkit, whose async tasks are started by the main thread's ticks.
        async.scheduleAtFixedRate(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }, delay * 50, Math.max(1, period) * 50, TimeUnit.MILLISECONDS);
        return new Task(task, delay, period);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players);
    }

    @Override
    public boolean getOnlineMode() {
        return false;
    }

    @Override
    public String getVersion() {
        return "stand-in 1.0";
    }

    @Override
    public String getName() {
        return "StandIn";
    }
}
