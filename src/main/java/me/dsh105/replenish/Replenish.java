/*
 * Makes marked blocks regenerate on a Bukkit server: breaking one is cancelled, a configured item
 * is dropped, the block is switched to a "mined" type and its original type is put back after a
 * delay. Single blocks are marked with a wand. Each player's pending wand mode lives in the data
 * map, is set by /replenish commands and is used up by onInteract. Whole worlds are marked by
 * command in a second YAML file. onBlockBreak reads both files, records each changed block in
 * restoreProcess and hands it to scheduleRestore, and onDisable puts back any block still waiting.
 */
package me.dsh105.replenish;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Replenish extends JavaPlugin implements Listener {

    /**
     * Set in onEnable when the startup check reports an available update. name and size then hold
     * the reported version string and file size for the warning log.
     */
    public static boolean update = false;
    public static String name = "";
    public static long size = 0;
    /**
     * Gates the "/replenish update" subcommand. It is raised only by a successful startup check
     * and lowered again in onDisable.
     */
    public static boolean updateCheck = false;

    public String prefix = ChatColor.GOLD + "[Replenish] " + ChatColor.RESET;

    /**
     * Wand mode per player name. The value is either the literal "remove" or a
     * "mined:drop:restore" string of three integers, for example "3:264:60", waiting to be written
     * onto the next block the player clicks.
     */
    public HashMap<String, String> data = new HashMap<>();
    /**
     * Blocks currently shown in their mined form, mapped to the type id they had before the break.
     * An entry exists from the break until its scheduled restore runs, an early removal through
     * the wand, or shutdown.
     */
    public HashMap<Location, Integer> restoreProcess = new HashMap<>();

    public void onEnable() {
        // The data files are fetched before they are saved because the save methods do nothing
        // until the getter has loaded the file. This order is what creates data.yml and
        // worldData.yml on first start.
        saveDefaultConfig();
        getDataFile();
        saveDataFile();
        getWorldDataFile();
        saveWorldDataFile();

        // Register events
        PluginManager manager = getServer().getPluginManager();
        manager.registerEvents(this, this);
        // Auto-update takes precedence: when it is on, check-for-updates is not consulted and the
        // update flags stay false.
        if (getConfig().getBoolean("auto-update")) {
            new Updater(this, "replenish", this.getFile(), Updater.UpdateType.DEFAULT, true);
        } else if (getConfig().getBoolean("check-for-updates")) {
            Updater updater = new Updater(this, "replenish", this.getFile(), Updater.UpdateType.NO_DOWNLOAD, false);
            // Only an UPDATE_AVAILABLE result counts. Any other result leaves update false, so
            // nothing is logged and the update command stays disabled.
            update = updater.getResult() == Updater.UpdateResult.UPDATE_AVAILABLE;
            if (update) {
                name = updater.getLatestVersionString();
                size = updater.getFileSize();
                getLogger().log(Level.WARNING, "An update is available: " + name + "(" + size + " bytes).");
                getLogger().log(Level.WARNING, "Type /replenish update to update.");
                if (!updateCheck) {
                    updateCheck = true;
                }
            }
        }
    }

    public void onDisable() {
        // Blocks still waiting for their delayed restore are set back to their original type now,
        // so none is left in its mined form when the plugin stops.
        restoreBlocks();
        updateCheck = false;
    }

    private void restoreBlocks() {
        // Each entry's value is the type id saved before the block was switched to its mined type.
        for (Map.Entry<Location, Integer> entry : restoreProcess.entrySet()) {
            entry.getKey().getBlock().setTypeId(entry.getValue());
        }
    }

    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        // Console senders only get a log line and fall through to return false, which Bukkit
        // treats as a usage error.
        if (!(sender instanceof Player)) {
            getLogger().info("Replenish cannot be used from the console.");
        } else {
            if (!sender.hasPermission("replenish.replenish")) {
                sender.sendMessage(prefix + ChatColor.AQUA + "replenish.replenish" + ChatColor.DARK_AQUA + " permission needed to execute that command.");
                return true;
            } else {
                Player player = (Player) sender;
                if (commandLabel.equalsIgnoreCase("replenish")) {
                    // Subcommands are chosen by argument count first and then by the first
                    // argument. A one-argument word that matches none of the checks below falls
                    // through to return false.
                    if (args.length == 1) {
                        if (args[0].equalsIgnoreCase("create")) {
                            if (sender.hasPermission("replenish.create")) {
                                // With no active wand, bare "create" only prints the usage for the
                                // four-argument form. It does not activate anything.
                                if (!data.containsKey(player.getName())) {
                                    sender.sendMessage(prefix + ChatColor.AQUA + "/replenish create <id-when-mined> <item-drop> <restore-time>" + ChatColor.DARK_AQUA + " - Activate the wand for adding Replenish data to blocks.");
                                    sender.sendMessage(ChatColor.DARK_AQUA + "1st Arg (Integer): The ID the block will change to when it is mined by a player.");
                                    sender.sendMessage(ChatColor.DARK_AQUA + "2nd Arg (Integer): The ID the block will drop when it is mined.");
                                    sender.sendMessage(ChatColor.DARK_AQUA + "3rd Arg (Integer): Length of time in seconds the block takes to restore back to its original state.");
                                    return true;
                                } else {
                                    // A create wand is switched off by a bare "create". When the
                                    // remove wand is active, this branch does nothing and
                                    // execution falls through to the remaining checks.
                                    if (data.get(player.getName()) != "remove") {
                                        data.remove(player.getName());
                                        sender.sendMessage(prefix + ChatColor.DARK_AQUA + "Wand deactivated.");
                                        return true;
                                    }
                                }
                            } else {
                                sender.sendMessage(prefix + ChatColor.AQUA + "replenish.create " + ChatColor.DARK_AQUA + "permission needed to perform this command.");
                            }
                        }
                        if (args[0].equalsIgnoreCase("remove")) {
                            if (sender.hasPermission("replenish.remove")) {
                                // Toggles the remove wand. A player who already has a create wand
                                // gets neither branch and ends at return false.
                                if (!data.containsKey(player.getName())) {
                                    data.put(player.getName(), "remove");
                                    sender.sendMessage(prefix + ChatColor.DARK_AQUA + "Wand activated. Right click a block with the wand (" + ChatColor.AQUA + getConfig().getInt("wand") + ChatColor.DARK_AQUA + ") to remove the data.");
                                    return true;
                                } else {
                                    if (data.get(player.getName()) == "remove") {
                                        data.remove(player.getName());
                                        sender.sendMessage(prefix + ChatColor.DARK_AQUA + "Wand deactivated.");
                                        return true;
                                    }
                                }
                            } else {
                                sender.sendMessage(prefix + ChatColor.AQUA + "replenish.remove " + ChatColor.DARK_AQUA + "permission needed to perform this command.");
                            }
                        }
                        if (args[0].equalsIgnoreCase("update")) {
                            if (sender.hasPermission("replenish.update")) {
                                // Allowed only after the startup check flagged an update. A server
                                // that skipped or failed the check always gets the "not available"
                                // reply.
                                if (updateCheck) {
                                    new Updater(this, "replenish", this.getFile(), Updater.UpdateType.NO_VERSION_CHECK, true);
                                    return true;
                                } else {
                                    sender.sendMessage(prefix + ChatColor.DARK_AQUA + " An update is not available.");
                                    return true;
                                }
                            } else {
                                sender.sendMessage(prefix + ChatColor.AQUA + "replenish.update " + ChatColor.DARK_AQUA + "permission needed to perform this command.");
                                return true;
                            }
                        }
                        if (args[0].equalsIgnoreCase("help")) {
                            sender.sendMessage(ChatColor.DARK_AQUA + "--------------------" + ChatColor.AQUA + " Replenish " + ChatColor.DARK_AQUA + "--------------------");
                            sender.sendMessage(ChatColor.AQUA + "/replenish create <id-when-mined> <item-drop> <restore-time>" + ChatColor.DARK_AQUA + " - Activate the wand for adding Replenish data to blocks.");
                            sender.sendMessage(ChatColor.AQUA + "/replenish remove" + ChatColor.DARK_AQUA + " - Activate the wand for removing Replenish data from blocks.");
                            sender.sendMessage("");
                            sender.sendMessage(ChatColor.DARK_AQUA + "The Replenish Wand can be configured in the Replenish Configuration File. Right clicking a block with the wand activated will add the data to the target block.");
                            sender.sendMessage(ChatColor.DARK_AQUA + "--------------------" + ChatColor.AQUA + " Version " + getDescription().getVersion() + ChatColor.DARK_AQUA + " --------------------");
                            return true;
                        }
                    } else if (args.length == 2) {
                        // "/replenish remove <world>" deletes the whole-world entry keyed by the
                        // world's name. Only names that Bukkit resolves to a loaded world are
                        // accepted.
                        if (args[0].equalsIgnoreCase("remove")) {
                            if (!sender.hasPermission("replenish.remove")) {
                                sender.sendMessage(prefix + ChatColor.AQUA + "replenish.remove" + ChatColor.DARK_AQUA + " permission needed to execute that command.");
                                return true;
                            }
                            if (Bukkit.getWorld(args[1]) != null) {
                                World world = Bukkit.getWorld(args[1]);
                                if (getWorldDataFile().get(world.getName()) != null) {
                                    // Setting a key to null removes it from the YAML section. The
                                    // file is saved at once so the change survives a restart.
                                    getWorldDataFile().set(world.getName(), null);
                                    saveWorldDataFile();
                                    player.sendMessage(prefix + ChatColor.DARK_AQUA + "World data removed (" + ChatColor.AQUA + world.getName() + ChatColor.DARK_AQUA + ").");
                                } else {
                                    player.sendMessage(prefix + ChatColor.DARK_AQUA + "World does not have data saved.");
                                }
                                return true;
                            } else {
                                sender.sendMessage(prefix + ChatColor.AQUA + args[1] + ChatColor.DARK_AQUA + "(" + ChatColor.AQUA + "1st Argument" + ChatColor.DARK_AQUA + ") is an invalid world.");
                                return true;
                            }
                        }
                    } else if (args.length == 4) {
                        if (args[0].equalsIgnoreCase("create")) {
                            if (sender.hasPermission("replenish.create")) {
                                // Each argument is checked in turn so the reply names the first
                                // one that is not a valid int. For example, "5.0" or "3000000000"
                                // is rejected here.
                                if (!isInt(args[1])) {
                                    sender.sendMessage(prefix + ChatColor.AQUA + args[1] + ChatColor.DARK_AQUA + "(" + ChatColor.AQUA + "1st Argument" + ChatColor.DARK_AQUA + ") must be a whole integer.");
                                    return true;
                                }
                                if (!isInt(args[2])) {
                                    sender.sendMessage(prefix + ChatColor.AQUA + args[2] + ChatColor.DARK_AQUA + "(" + ChatColor.AQUA + "2nd Argument" + ChatColor.DARK_AQUA + ") must be a whole integer.");
                                    return true;
                                }
                                if (!isInt(args[3])) {
                                    sender.sendMessage(prefix + ChatColor.AQUA + args[3] + ChatColor.DARK_AQUA + "(" + ChatColor.AQUA + "3rd Argument" + ChatColor.DARK_AQUA + ") must be a whole integer.");
                                    return true;
                                }
                                if (isInt(args[1]) && isInt(args[2]) && isInt(args[3])) {
                                    int mined = Integer.parseInt(args[1]);
                                    int drop = Integer.parseInt(args[2]);
                                    int restore = Integer.parseInt(args[3]);
                                    // Four-argument create is also a toggle. Any active wand,
                                    // including the remove wand, is switched off, and the new
                                    // values are discarded rather than replacing it.
                                    if (data.containsKey(player.getName())) {
                                        data.remove(player.getName());
                                        sender.sendMessage(prefix + ChatColor.DARK_AQUA + "Wand deactivated.");
                                    } else {
                                        // Stored as "mined:drop:restore", the same format
                                        // onBlockBreak later splits on ":". For example,
                                        // "/replenish create 3 264 60" stores "3:264:60".
                                        data.put(player.getName(), mined + ":" + drop + ":" + restore);
                                        sender.sendMessage(prefix + ChatColor.DARK_AQUA + "Wand activated. Right click a block with the wand (" + ChatColor.AQUA + getConfig().getInt("wand") + ChatColor.DARK_AQUA + ") to add the data.");
                                    }
                                    return true;
                                }
                            } else {
                                sender.sendMessage(prefix + ChatColor.AQUA + "replenish.create" + ChatColor.DARK_AQUA + " permission needed to execute that command.");
                                return true;
                            }
                        }
                    } else if (args.length == 5) {
                        if (args[0].equalsIgnoreCase("create")) {
                            if (sender.hasPermission("replenish.create")) {
                                if (!isInt(args[1])) {
                                    sender.sendMessage(prefix + ChatColor.AQUA + args[1] + ChatColor.DARK_AQUA + "(" + ChatColor.AQUA + "1st Argument" + ChatColor.DARK_AQUA + ") must be a whole integer.");
                                    return true;
                                }
                                if (!isInt(args[2])) {
                                    sender.sendMessage(prefix + ChatColor.AQUA + args[2] + ChatColor.DARK_AQUA + "(" + ChatColor.AQUA + "2nd Argument" + ChatColor.DARK_AQUA + ") must be a whole integer.");
                                    return true;
                                }
                                if (!isInt(args[3])) {
                                    sender.sendMessage(prefix + ChatColor.AQUA + args[3] + ChatColor.DARK_AQUA + "(" + ChatColor.AQUA + "3rd Argument" + ChatColor.DARK_AQUA + ") must be a whole integer.");
                                    return true;
                                }
                                // The world must be loaded for Bukkit.getWorld to find it. The
                                // stored key is the world's own name as Bukkit reports it.
                                if (Bukkit.getWorld(args[4]) != null) {
                                    if (isInt(args[1]) && isInt(args[2]) && isInt(args[3])) {
                                        int mined = Integer.parseInt(args[1]);
                                        int drop = Integer.parseInt(args[2]);
                                        int restore = Integer.parseInt(args[3]);
                                        World world = Bukkit.getWorld(args[4]);
                                        // An existing world entry is never overwritten. It has to
                                        // be removed with "/replenish remove <world>" first.
                                        if (getWorldDataFile().get(world.getName()) == null) {
                                            getWorldDataFile().set(world.getName(), mined + ":" + drop + ":" + restore);
                                            saveWorldDataFile();
                                            player.sendMessage(prefix + ChatColor.DARK_AQUA + "New world data created (" + ChatColor.AQUA + world.getName() + ChatColor.DARK_AQUA + ").");
                                        } else {
                                            player.sendMessage(prefix + ChatColor.DARK_AQUA + "World already has data saved. Use " + ChatColor.AQUA + "/replenish remove" + ChatColor.DARK_AQUA + " to remove this data.");
                                        }
                                        return true;
                                    }
                                } else {
                                    sender.sendMessage(prefix + ChatColor.AQUA + args[4] + ChatColor.DARK_AQUA + "(" + ChatColor.AQUA + "4th Argument" + ChatColor.DARK_AQUA + ") is an invalid world.");
                                    return true;
                                }
                            } else {
                                sender.sendMessage(prefix + ChatColor.AQUA + "replenish.create" + ChatColor.DARK_AQUA + " permission needed to execute that command.");
                                return true;
                            }
                        }
                    } else {
                        // Reached for zero arguments and for argument counts of three or more than
                        // five. It shows the plugin banner instead of an error.
                        sender.sendMessage(ChatColor.DARK_AQUA + "----------------------------------");
                        sender.sendMessage(
                                ChatColor.AQUA + "Replenish " + ChatColor.DARK_AQUA + "plugin by " + ChatColor.AQUA + "ExampleDev");
                        sender.sendMessage(
                                ChatColor.DARK_AQUA + "Requested by " + ChatColor.AQUA + "ExampleRequester");
                        sender.sendMessage(
                                ChatColor.DARK_AQUA + "Version: " + ChatColor.AQUA + getDescription().getVersion());
                        sender.sendMessage(ChatColor.DARK_AQUA + "Use " + ChatColor.AQUA + "/replenish help" + ChatColor.DARK_AQUA + " for help.");
                        sender.sendMessage(ChatColor.DARK_AQUA + "----------------------------------");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        // Only players with an active wand mode who hold an item whose type id equals the
        // configured "wand" id are handled. The interact event itself is never cancelled.
        if (data.containsKey(player.getName()) && player.getItemInHand().getTypeId() == getConfig().getInt("wand")) {
            // Clicking air has no target block
            if (event.getClickedBlock() == null) {
                return;
            }
            if (data.get(player.getName()).equals("remove")) {
                Block targetBlock = event.getClickedBlock();
                int targetBlockX = targetBlock.getLocation().getBlockX();
                int targetBlockY = targetBlock.getLocation().getBlockY();
                int targetBlockZ = targetBlock.getLocation().getBlockZ();
                World world = targetBlock.getWorld();
                // The location is rebuilt from the integer block coordinates, the same way
                // onBlockBreak builds it. The same block therefore gives an equal key in
                // restoreProcess and the same serialised string.
                Location loc = new Location(world, targetBlockX, targetBlockY, targetBlockZ);
                String sLoc = serialiseLocation(loc);
                // Walks every top-level key of data.yml looking for an exact match with
                // "world:x:y:z". Clicking a block with no saved data leaves the remove wand
                // active.
                for (String key : getDataFile().getKeys(false)) {
                    if (key != null) {
                        if (sLoc.equals(key)) {
                            getDataFile().set(sLoc, null);
                            saveDataFile();
                            player.sendMessage(prefix + ChatColor.DARK_AQUA + "Block data removed (" + ChatColor.AQUA + sLoc.replace(":", ", ") + ChatColor.DARK_AQUA + ").");
                            // The remove wand is used up by a successful removal and must be
                            // activated again for the next block.
                            data.remove(player.getName());
                            if (restoreProcess.containsKey(loc)) {
                                // If the block is in the middle of a restore, its original type is
                                // put back at once and the pending restore is dropped.
                                targetBlock.setTypeId(restoreProcess.remove(loc));
                            }
                        }
                    }
                }
            } else {
                Block targetBlock = event.getClickedBlock();
                int targetBlockX = targetBlock.getLocation().getBlockX();
                int targetBlockY = targetBlock.getLocation().getBlockY();
                int targetBlockZ = targetBlock.getLocation().getBlockZ();
                World world = targetBlock.getWorld();
                Location loc = new Location(world, targetBlockX, targetBlockY, targetBlockZ);
                String sLoc = serialiseLocation(loc);
                String blockData = data.get(player.getName());

                // A block that already has data keeps it. The create wand stays active in that
                // case, so the player can click another block.
                if (getDataFile().get(sLoc) == null) {
                    getDataFile().set(sLoc, blockData);
                    saveDataFile();
                    player.sendMessage(prefix + ChatColor.DARK_AQUA + "New block data created (" + ChatColor.AQUA + sLoc.replace(":", ", ") + ChatColor.DARK_AQUA + ").");
                    // A successful write uses up the create wand, so each activation marks exactly
                    // one block.
                    data.remove(player.getName());
                } else {
                    player.sendMessage(prefix + ChatColor.DARK_AQUA + "Block already has data saved. Use " + ChatColor.AQUA + "/replenish remove" + ChatColor.DARK_AQUA + " to remove this data.");
                }
            }
        }
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        Block targetBlock = event.getBlock();
        int targetBlockX = targetBlock.getLocation().getBlockX();
        int targetBlockY = targetBlock.getLocation().getBlockY();
        int targetBlockZ = targetBlock.getLocation().getBlockZ();
        World world = targetBlock.getWorld();
        // Rebuilt from integer block coordinates so that both the data.yml key and the
        // restoreProcess key match what onInteract produced for the same block.
        Location loc = new Location(world, targetBlockX, targetBlockY, targetBlockZ);
        String sLoc = serialiseLocation(loc);
        // Looks for per-block data first. A match puts the location into restoreProcess, so the
        // world loop below skips that block and per-block settings win over world settings.
        for (String key : getDataFile().getKeys(false)) {
            if (key != null) {
                // While a restore is pending the block matches neither loop. Breaking it again is
                // treated as an ordinary break, subject to the build check at the end.
                if (sLoc.equals(key) && !restoreProcess.containsKey(loc)) {
                    String blockData = getDataFile().getString(key);
                    // Values are expected as three ":"-separated integers. For example, "3:264:60"
                    // gives mined 3, drop 264 and restore 60 seconds.
                    String[] split = blockData.split(":");
                    int mined = Integer.parseInt(split[0]);
                    int drop = Integer.parseInt(split[1]);
                    int restore = Integer.parseInt(split[2]);
                    // The real break is cancelled and handled by hand, so the block's normal drops
                    // never appear. Only one item of the configured drop id is spawned.
                    event.setCancelled(true);
                    if (getConfig().getBoolean("play-effect")) {
                        world.playEffect(loc, Effect.MOBSPAWNER_FLAMES, 0);
                        world.playEffect(loc, Effect.MOBSPAWNER_FLAMES, 0);
                        world.playEffect(loc, Effect.MOBSPAWNER_FLAMES, 0);
                        world.playEffect(loc, Effect.MOBSPAWNER_FLAMES, 0);
                    }
                    world.dropItemNaturally(loc, new ItemStack(drop, 1));
                    // The original type id is read and stored before setTypeId(mined) changes it.
                    // Swapping these steps would record the mined type as the one to restore.
                    restoreProcess.put(loc, targetBlock.getTypeId());
                    scheduleRestore(loc, targetBlock.getTypeId(), restore);
                    targetBlock.setTypeId(mined);
                }
            }
        }
        // Whole-world data applies to every block broken in a world whose name is a key in
        // worldData.yml, unless per-block data above already handled this location.
        for (String key : getWorldDataFile().getKeys(false)) {
            if (key != null) {
                if (loc.getWorld().getName().equals(key) && !restoreProcess.containsKey(loc)) {
                    String blockData = getWorldDataFile().getString(key);
                    String[] split = blockData.split(":");
                    int mined = Integer.parseInt(split[0]);
                    int drop = Integer.parseInt(split[1]);
                    int restore = Integer.parseInt(split[2]);
                    event.setCancelled(true);
                    if (getConfig().getBoolean("play-effect")) {
                        world.playEffect(loc, Effect.MOBSPAWNER_FLAMES, 0);
                        world.playEffect(loc, Effect.MOBSPAWNER_FLAMES, 0);
                        world.playEffect(loc, Effect.MOBSPAWNER_FLAMES, 0);
                        world.playEffect(loc, Effect.MOBSPAWNER_FLAMES, 0);
                    }
                    world.dropItemNaturally(loc, new ItemStack(drop, 1));
                    restoreProcess.put(loc, targetBlock.getTypeId());
                    scheduleRestore(loc, targetBlock.getTypeId(), restore);
                    targetBlock.setTypeId(mined);
                }
            }
        }
        // Players without replenish.build cannot break ordinary blocks. Replenish blocks are
        // already cancelled above and still regenerate for them.
        if (!player.hasPermission("replenish.build")) {
            if (!event.isCancelled()) {
                event.setCancelled(true);
            }
        }
    }

    private void scheduleRestore(final Location loc, final int typeId, int restore) {
        // The delay is in server ticks, at 20 per tick-second. For example, restore 60 waits 1200
        // ticks, and restore 0 runs on the next tick.
        this.getServer().getScheduler().runTaskLater(this, new Runnable() {
            @Override
            public void run() {
                // Runs only while the map entry is present; the remove wand drops it after an
                // early restore.
                if (restoreProcess.remove(loc) != null) {
                    // Removing the entry first and acting only on a non-null result means an early
                    // restore by the remove wand, or a second scheduled task, cannot overwrite the
                    // block again.
                    loc.getBlock().setTypeId(typeId);
                }
            }
        }, 20 * restore);
    }

    /**
     * Produces "world:x:y:z" from the world name and block coordinates. For example, world "world"
     * at 10, 64, -5 gives "world:10:64:-5", which chat messages show as "world, 10, 64, -5".
     */
    private String serialiseLocation(Location loc) {
        StringBuilder sb = new StringBuilder();
        sb.append(loc.getWorld().getName()).append(":");
        sb.append(loc.getBlockX()).append(":");
        sb.append(loc.getBlockY()).append(":");
        sb.append(loc.getBlockZ());
        return sb.toString();
    }

    /**
     * True exactly when Integer.parseInt accepts the string. "+7" and "-3" pass, while "7.5",
     * empty strings and values outside the int range fail.
     */
    private boolean isInt(String string) {
        try {
            Integer.parseInt(string);
        } catch (NumberFormatException ex) {
            return false;
        }
        return true;
    }

    private FileConfiguration dataConfig = null;
    private File dataConfigFile = null;

    /**
     * Rereads data.yml from the plugin's data folder, discarding any unsaved changes in memory.
     * The File object is created only once and reused by saveDataFile.
     */
    public void reloadDataFile() {
        if (dataConfigFile == null) {
            dataConfigFile = new File(getDataFolder(), "data.yml");
        }

        dataConfig = YamlConfiguration.loadConfiguration(dataConfigFile);

        // Look for defaults in the jar
        InputStream defConfigStream = this.getResource("data.yml");
        // A data.yml bundled in the jar, when present, only supplies defaults for lookups. It is
        // not copied into the file on disk by this method.
        if (defConfigStream != null) {
            YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(defConfigStream);
            dataConfig.setDefaults(defConfig);
        }
    }

    public FileConfiguration getDataFile() {
        // Loads lazily on first use. Every later call returns the same in-memory configuration,
        // which the event handlers change and then persist with saveDataFile.
        if (dataConfig == null) {
            reloadDataFile();
        }
        return dataConfig;
    }

    public void saveDataFile() {
        // Nothing has been loaded yet, so there is nothing to write. Callers fetch the
        // configuration through getDataFile before saving.
        if (dataConfig == null || dataConfigFile == null) {
            return;
        }
        try {
            // An IOException is only logged. The in-memory data stays changed even though the file
            // on disk is not.
            getDataFile().save(dataConfigFile);
        } catch (IOException ex) {
            getLogger().log(Level.SEVERE, "Failed to save data to data.yml", ex);
        }
    }

    private FileConfiguration worldDataConfig = null;
    private File worldDataConfigFile = null;

    /**
     * Same lazy load as reloadDataFile, but for worldData.yml, whose keys are world names and
     * whose values use the "mined:drop:restore" format.
     */
    public void reloadWorldDataFile() {
        if (worldDataConfigFile == null) {
            worldDataConfigFile = new File(getDataFolder(), "worldData.yml");
        }

        worldDataConfig = YamlConfiguration.loadConfiguration(worldDataConfigFile);

        // Look for defaults in the jar
        InputStream defConfigStream = this.getResource("worldData.yml");
        if (defConfigStream != null) {
            YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(defConfigStream);
            worldDataConfig.setDefaults(defConfig);
        }
    }

    public FileConfiguration getWorldDataFile() {
        // Loaded on first use and shared by the command handler and onBlockBreak from then on.
        if (worldDataConfig == null) {
            reloadWorldDataFile();
        }
        return worldDataConfig;
    }

    public void saveWorldDataFile() {
        // Skipped until getWorldDataFile has loaded the file, which onEnable ensures by fetching
        // it before its first save.
        if (worldDataConfig == null || worldDataConfigFile == null) {
            return;
        }
        try {
            getWorldDataFile().save(worldDataConfigFile);
        } catch (IOException ex) {
            getLogger().log(Level.SEVERE, "Failed to save data to worldData.yml", ex);
        }
    }
}
