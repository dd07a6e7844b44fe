package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Stand-in for a Minecraft server, which cannot be had here. It does the host's part and no more:
 * loads the plugin jars of a folder from their plugin.yml, enables them, sends them declared
 * commands, fires clicks and breaks at their listeners, runs their scheduled tasks by ticks, and
 * disables them on stop. Worlds world, world_nether and world_the_end hold block type ids (0, air,
 * until set); one player holds every permission until one is turned off. It prints what a player
 * would see. Console lines are listed in the README.
 */
public class StandInServer implements Server, PluginManager, BukkitScheduler {
    private final File pluginsFolder;
    private final PrintStream out;
    private final Map<String, World> worlds = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, JavaPlugin> commands = new HashMap<>();
    private final List<Map.Entry<Method, Listener>> handlers = new ArrayList<>();
    private final Map<Runnable, Long> tasks = new LinkedHashMap<>();
    private final Set<String> deniedPermissions = new HashSet<>();
    private long tick;
    private int itemInHand;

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
    };

    private final Player player = new Player() {
        public void sendMessage(String message) {
            print(message);
        }

        public boolean hasPermission(String name) {
            return !deniedPermissions.contains(name);
        }

        public String getName() {
            return "Player";
        }

        public ItemStack getItemInHand() {
            return new ItemStack(itemInHand, 1);
        }
    };

    public StandInServer(File pluginsFolder, PrintStream out) {
        this.pluginsFolder = pluginsFolder;
        this.out = out;
        for (String name : new String[] {"world", "world_nether", "world_the_end"}) {
            worlds.put(name, new StandInWorld(name));
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "plugins"), System.out);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (!line.trim().isEmpty()) {
                System.out.println("> " + line.trim());
                try {
                    server.run(line);
                } catch (RuntimeException e) {
                    System.out.println("error: " + e);
                }
            }
        }
        server.stop();
    }

    /** Loads and enables every jar in the plugins folder. */
    public void start() throws Exception {
        Bukkit.setServer(this);
        // Jars waiting in the update folder are not swapped in here, as a server does when it
        // loads plugins.
        File[] jars = pluginsFolder.listFiles((folder, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
            PluginDescriptionFile description;
            // A jar without plugin.yml, or with a main class that fails to load or construct,
            // throws out of start and leaves the later jars unloaded; a server logs such a plugin
            // and goes on with the rest.
            try (InputStream in = loader.findResource("plugin.yml").openStream()) {
                description = new PluginDescriptionFile(in);
            }
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
            Method init = JavaPlugin.class.getDeclaredMethod("init", Server.class, PluginDescriptionFile.class, File.class, File.class);
            init.setAccessible(true);
            init.invoke(plugin, this, description, new File(pluginsFolder, description.getName()), jar);
            Logger logger = plugin.getLogger();
            logger.setUseParentHandlers(false);
            for (Handler handler : logger.getHandlers()) {
                logger.removeHandler(handler);
            }
            logger.addHandler(new Handler() {
                public void publish(LogRecord record) {
                    out.println(record.getLevel() + " [" + record.getLoggerName() + "] " + record.getMessage()
                            + (record.getThrown() == null ? "" : ": " + record.getThrown()));
                }

                public void flush() {
                }

                public void close() {
                }
            });
            for (String label : description.getCommands().keySet()) {
                commands.put(label.toLowerCase(), plugin);
            }
            plugins.add(plugin);
            plugin.onEnable();
        }
    }

    /** Disables every plugin; their scheduled tasks are dropped, as a server drops them. */
    public void stop() {
        for (JavaPlugin plugin : plugins) {
            plugin.onDisable();
        }
        tasks.clear();
    }

    /** Runs one console line (all but stop, which is start's counterpart). */
    public void run(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "hold":
                itemInHand = Integer.parseInt(words[1]);
                break;
            case "set":
                block(words).setTypeId(Integer.parseInt(words[5]));
                break;
            case "look":
                out.println(block(words).getTypeId());
                break;
            case "click":
                callEvent(new PlayerInteractEvent(player, words.length > 1 ? block(words) : null));
                break;
            case "break":
                Block block = block(words);
                BlockBreakEvent event = new BlockBreakEvent(block, player);
                callEvent(event);
                out.println(event.isCancelled() ? "break cancelled" : "break not cancelled");
                // An uncancelled break only turns the block to air; no item drops, unlike on a
                // server.
                if (!event.isCancelled()) {
                    block.setTypeId(0);
                }
                break;
            case "wait":
                // Ticks pass only inside wait, 20 for each second asked, so no task runs between
                // other lines; a server counts 20 ticks a second on its own.
                for (long end = tick + 20L * Integer.parseInt(words[1]); tick < end; ) {
                    tick++;
                    for (Map.Entry<Runnable, Long> task : new ArrayList<>(tasks.entrySet())) {
                        if (task.getValue() <= tick) {
                            tasks.remove(task.getKey());
                            task.getKey().run();
                        }
                    }
                }
                break;
            case "perm":
                if (words[2].equals("off")) {
                    deniedPermissions.add(words[1]);
                } else {
                    deniedPermissions.remove(words[1]);
                }
                break;
            default:
                CommandSender sender = words[0].startsWith("/") ? player : console;
                String label = words[0].substring(words[0].startsWith("/") ? 1 : 0).toLowerCase();
                // A command's plugin.yml permission is not checked here; a server checks it before
                // calling onCommand.
                JavaPlugin plugin = commands.get(label);
                if (plugin == null) {
                    print("Unknown command.");
                } else if (!plugin.onCommand(sender, new Command(), label, Arrays.copyOfRange(words, 1, words.length))) {
                    print(String.valueOf(plugin.getDescription().getCommands().get(label).get("usage")).replace("<command>", label));
                }
        }
    }

    private Block block(String[] words) {
        return worlds.get(words[1]).getBlockAt(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
    }

    private void print(String message) {
        out.println(message.replaceAll("\u00A7.", ""));
    }

    private static String where(Location location) {
        return location.getWorld().getName() + " " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ();
    }

    public PluginManager getPluginManager() {
        return this;
    }

    public BukkitScheduler getScheduler() {
        return this;
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public File getUpdateFolderFile() {
        return new File(pluginsFolder, "update");
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found, and handlers run in registration order; Bukkit also takes
        // declared non-public handlers and orders them by priority.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new SimpleEntry<>(method, listener));
            }
        }
    }

    public void callEvent(Event event) {
        for (Map.Entry<Method, Listener> handler : handlers) {
            if (handler.getKey().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.getKey().invoke(handler.getValue(), event);
                } catch (InvocationTargetException e) {
                    // A handler's exception propagates to the caller here, while a server logs it
                    // and goes on with the other handlers.
                    throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        // Scheduling the same Runnable again replaces its pending run here, where a server would
        // run it twice.
        tasks.put(task, tick + delay);
        return new BukkitTask() {
        };
    }

    private class StandInWorld implements World {
        private final String name;
        private final Map<List<Integer>, Integer> blocks = new HashMap<>();

        StandInWorld(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public Block getBlockAt(int x, int y, int z) {
            List<Integer> key = Arrays.asList(x, y, z);
            Location location = new Location(this, x, y, z);
            return new Block() {
                public Location getLocation() {
                    return location;
                }

                public World getWorld() {
                    return StandInWorld.this;
                }

                public int getTypeId() {
                    return blocks.getOrDefault(key, 0);
                }

                public boolean setTypeId(int type) {
                    out.println("block " + where(location) + ": " + getTypeId() + " -> " + type);
                    blocks.put(key, type);
                    return true;
                }
            };
        }

        public void playEffect(Location location, Effect effect, int data) {
            out.println("effect " + effect + " at " + where(location));
        }

        public Item dropItemNaturally(Location location, ItemStack item) {
            out.println("drop " + item.getTypeId() + " x" + item.getAmount() + " at " + where(location));
            return () -> item;
        }
    }
}
