/*
 * Each test jars the compiled plugin into a temporary plugins folder, starts a StandInServer there
 * and drives it with console lines through run. It then checks the printed lines and the YAML
 * files the plugin saves. All printing goes into one shared buffer that output() drains, so each
 * check sees only the lines since the previous read. The update tests also start a local HTTP host
 * and point updater.host at it; stop tears down both and clears the property so later tests start
 * without them.
 */
package me.dsh105.replenish;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import standin.StandInServer;
import standin.UpdateHost;

/** The plugin's jobs, run through the stand-in server as it loads plugins/Replenish.jar. */
class ReplenishTest {
    @TempDir
    File dir;
    /**
     * The server prints into this buffer, with autoflush on, so every line is readable right after
     * the call that produced it.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandInServer server;
    private HttpServer host;

    /** Jars target/classes into plugins/Replenish.jar, writes config.yml if given, starts the server. */
    private String start(String config) throws Exception {
        File plugins = new File(dir, "plugins");
        new File(plugins, "Replenish").mkdirs();
        Path classes = Paths.get("target/classes");
        // The jar holds everything under target/classes, so plugin.yml and config.yml must already
        // be there as built resources; StandInServer reads plugin.yml through findResource, which
        // searches only this jar.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(plugins, "Replenish.jar")));
                Stream<Path> files = Files.walk(classes)) {
            // Casting the method reference to Iterable lets the for-each loop walk the stream,
            // which try-with-resources then closes.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Jar entry names need '/' separators whatever the platform's file separator is.
                jar.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, jar);
            }
        }
        // With no config given, the plugin saves its own default, which
        // startWritesTheDefaultConfigAndDataFiles compares against src/main/resources/config.yml.
        if (config != null) {
            Files.write(new File(plugins, "Replenish/config.yml").toPath(), config.getBytes(UTF_8));
        }
        server = new StandInServer(plugins, new PrintStream(output, true));
        server.start();
        // Returns what enabling printed, such as the update warnings that the update tests check.
        return output();
    }

    /** Serves one file, replenish/<name>.jar, from the stand-in update host. */
    private byte[] host(String name) throws IOException {
        File folder = new File(dir, "updates/replenish");
        folder.mkdirs();
        // Each file's content is its own name, so the expected bytes and size are known:
        // "Replenish-9.9" is 13 bytes, which is the "(13 bytes)" in the warning checked below.
        Files.write(new File(folder, name + ".jar").toPath(), name.getBytes(UTF_8));
        // Port 0 lets the system choose a free port, which is then read back for the property.
        host = UpdateHost.start(0, new File(dir, "updates"));
        System.setProperty("updater.host", "http://127.0.0.1:" + host.getAddress().getPort());
        return name.getBytes(UTF_8);
    }

    private String run(String... lines) {
        for (String line : lines) {
            server.run(line);
        }
        return output();
    }

    private String output() {
        String text = output.toString();
        // Draining keeps each check's text free of earlier lines.
        output.reset();
        return text;
    }

    private String file(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, "plugins/" + name).toPath()), UTF_8);
    }

    @AfterEach
    void stop() {
        server.stop();
        if (host != null) {
            host.stop(0);
        }
        // Clearing the property stops a later test from reaching a host that this test has
        // stopped.
        System.clearProperty("updater.host");
    }

    @Test
    void startWritesTheDefaultConfigAndDataFiles() throws Exception {
        start(null);
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/resources/config.yml")), UTF_8), file("Replenish/config.yml"));
        assertEquals("{}\n", file("Replenish/data.yml"));
        assertEquals("{}\n", file("Replenish/worldData.yml"));
    }

    @Test
    void infoAndHelpShowTheVersion() throws Exception {
        start(null);
        // The version shown here, 1.0, is what the update tests compare the hosted file names
        // against.
        assertTrue(run("/replenish").contains("Replenish plugin by ExampleDev\nRequested by ExampleRequester\nVersion: 1.0\n"));
        String help = run("/replenish help");
        assertTrue(help.contains("/replenish remove - Activate the wand for removing") && help.contains("Version 1.0"));
    }

    @Test
    void createWandTogglesAndChecksItsArguments() throws Exception {
        start(null);
        assertTrue(run("/replenish create 4 264 5").contains("Wand activated. Right click a block with the wand (280) to add the data."));
        assertTrue(run("/replenish create 4 264 5").contains("Wand deactivated."));
        assertTrue(run("/replenish create 4 x 5").contains("x(2nd Argument) must be a whole integer."));
        // With the wand off, create without arguments prints the argument help; the next check
        // shows that the same line turns an active wand off.
        assertTrue(run("/replenish create").contains("1st Arg (Integer): The ID the block will change to"));
        assertTrue(run("/replenish create 4 264 5", "/replenish create").contains("Wand deactivated."));
    }

    @Test
    void wandMarksOneBlockAndNeverOverwritesData() throws Exception {
        start(null);
        run("/replenish create 4 264 5");
        // Clicking a block before holding item 280, and clicking air while holding it, both print
        // nothing.
        assertEquals("", run("click world 10 64 -5", "hold 280", "click"));
        assertTrue(run("click world 10 64 -5").contains("New block data created (world, 10, 64, -5)."));
        // The stored value is the three create arguments: the block turns into 4, drops item 264
        // and is restored after 5 seconds, as the next test traces.
        assertEquals("4:264:5", YamlConfiguration.loadConfiguration(new File(dir, "plugins/Replenish/data.yml")).getString("world:10:64:-5"));
        // Marking one block turns the wand off, so a second block stays unmarked until create is
        // run again.
        assertEquals("", run("click world 11 64 -5"));
        assertTrue(run("/replenish create 1 2 3", "click world 10 64 -5").contains("Block already has data saved."));
        assertTrue(run("click world 11 64 -5").contains("New block data created (world, 11, 64, -5)."));
    }

    @Test
    void minedBlockDropsTurnsAndRestoresOnce() throws Exception {
        start(null);
        run("set world 10 64 -5 1", "hold 280", "/replenish create 4 264 5", "click world 10 64 -5");
        String mined = run("break world 10 64 -5");
        // Splitting on the effect line gives 5 pieces, which means four effect lines for one
        // break.
        assertEquals(5, mined.split("effect MOBSPAWNER_FLAMES at world 10 64 -5").length);
        assertTrue(mined.contains("drop 264 x1 at world 10 64 -5\nblock world 10 64 -5: 1 -> 4\nbreak cancelled"));
        // The second break, while the restore is pending, drops nothing; its block goes to air
        // (only an uncancelled break does that), and after 4 of the 5 seconds nothing is restored
        // yet.
        String again = run("break world 10 64 -5", "wait 4");
        assertFalse(again.contains("drop") || again.contains("-> 1"));
        // The fifth second restores the original type 1, even though the block is air by then.
        assertTrue(run("wait 1").contains("block world 10 64 -5: 0 -> 1"));
    }

    @Test
    void removeWandRemovesDataAndRestoresAWaitingBlockAtOnce() throws Exception {
        start(null);
        run("set world 10 64 -5 1", "hold 280", "/replenish create 4 264 5", "click world 10 64 -5", "break world 10 64 -5");
        assertTrue(run("/replenish remove", "/replenish remove").contains("Wand deactivated."));
        // replaceFirst drops the "Wand activated" line, so the click on a block without data must
        // print nothing.
        assertEquals("", run("/replenish remove", "click world 11 64 -5").replaceFirst(".*\n", ""));
        String removed = run("click world 10 64 -5");
        // Removing the data of a block that is waiting to be restored puts its original type back
        // at once: 4 -> 1.
        assertTrue(removed.contains("Block data removed (world, 10, 64, -5).") && removed.contains("block world 10 64 -5: 4 -> 1"));
        assertFalse(file("Replenish/data.yml").contains("world:10:64:-5"));
    }

    @Test
    void worldDataAppliesToEveryBlockAfterBlockData() throws Exception {
        // With play-effect off, the break output below may hold no effect line at all.
        start("play-effect: false");
        assertTrue(run("/replenish create 3 7 2 world").contains("New world data created (world)."));
        assertEquals("3:7:2", YamlConfiguration.loadConfiguration(new File(dir, "plugins/Replenish/worldData.yml")).getString("world"));
        assertTrue(run("/replenish create 1 1 1 world").contains("World already has data saved."));
        assertTrue(run("/replenish create 3 7 2 nowhere").contains("nowhere(4th Argument) is an invalid world."));
        run("set world 1 1 1 5", "hold 280", "/replenish create 4 264 5", "click world 2 2 2");
        String mined = run("break world 1 1 1", "break world 2 2 2");
        assertTrue(mined.contains("drop 7 x1 at world 1 1 1\nblock world 1 1 1: 5 -> 3"));
        // The marked block uses its own data (drop 264) and not its world's data (drop 7).
        assertTrue(mined.contains("drop 264 x1 at world 2 2 2") && !mined.contains("drop 7 x1 at world 2 2 2") && !mined.contains("effect"));
        // World data 3:7:2 restores after 2 seconds, giving 3 -> 5.
        assertTrue(run("wait 2").contains("block world 1 1 1: 3 -> 5"));
    }

    @Test
    void removeWorldData() throws Exception {
        start(null);
        assertTrue(run("/replenish create 3 7 2 world", "/replenish remove world").contains("World data removed (world)."));
        assertEquals("{}\n", file("Replenish/worldData.yml"));
        assertTrue(run("/replenish remove world").contains("World does not have data saved."));
        assertTrue(run("/replenish remove nowhere").contains("nowhere(1st Argument) is an invalid world."));
    }

    @Test
    void withoutBuildPermissionOnlyReplenishBlocksBreak() throws Exception {
        start(null);
        run("/replenish create 3 7 2 world_nether", "set world 0 0 0 1", "perm replenish.build off");
        // Without replenish.build, breaking a block that has no data is cancelled and prints
        // nothing else.
        assertEquals("break cancelled", run("break world 0 0 0").trim());
        // A block in a world with world data still replenishes without that permission.
        assertTrue(run("break world_nether 0 0 0").contains("drop 7 x1"));
    }

    @Test
    void permissionGates() throws Exception {
        start(null);
        run("/replenish create 3 7 2 world", "perm replenish.create off", "perm replenish.remove off", "perm replenish.update off");
        assertTrue(run("/replenish create").contains("replenish.create permission needed"));
        assertTrue(run("/replenish create 1 2 3").contains("replenish.create permission needed"));
        assertTrue(run("/replenish create 1 2 3 world").contains("replenish.create permission needed"));
        assertTrue(run("/replenish remove").contains("replenish.remove permission needed"));
        assertTrue(run("/replenish remove world").contains("replenish.remove permission needed"));
        assertTrue(run("/replenish update").contains("replenish.update permission needed"));
        // The permissions turned off earlier stay off; turning off replenish.replenish as well
        // blocks even help.
        assertTrue(run("perm replenish.replenish off", "/replenish help").contains("replenish.replenish permission needed"));
    }

    @Test
    void consoleCannotUseTheCommand() throws Exception {
        start(null);
        // A line without a leading slash comes from the console sender.
        assertTrue(run("replenish").startsWith("INFO [Replenish] Replenish cannot be used from the console."));
    }

    @Test
    void stopRestoresWaitingBlocks() throws Exception {
        start(null);
        // A 60-second delay never passes here, so the only restore that can appear is the one done
        // on stop.
        run("/replenish create 3 7 60 world", "set world 1 1 1 5", "break world 1 1 1");
        server.stop();
        assertTrue(output().contains("block world 1 1 1: 3 -> 5"));
    }

    @Test
    void newerFileIsAnnouncedAndDownloadedByUpdate() throws Exception {
        byte[] jar = host("Replenish-9.9");
        String started = start("check-for-updates: true");
        assertTrue(started.contains("WARNING [Replenish] An update is available: Replenish-9.9(13 bytes).\n"
                + "WARNING [Replenish] Type /replenish update to update."));
        run("/replenish update");
        // The file lands in plugins/update under the running jar's name, Replenish.jar, and not
        // under the feed's name.
        assertArrayEquals(jar, Files.readAllBytes(new File(dir, "plugins/update/Replenish.jar").toPath()));
        server.stop();
        // The jar's class loader has the test's loader as its parent and URLClassLoader asks the
        // parent first, so the plugin runs the same Replenish class whose static field is read
        // here.
        assertFalse(Replenish.updateCheck);
    }

    @Test
    void noNewerFileGivesNoWarningAndNoUpdate() throws Exception {
        host("Replenish-1.0");
        // "Replenish-1.0" gives version 1.0, equal to the installed one and so not newer.
        assertFalse(start("check-for-updates: true").contains("WARNING"));
        assertTrue(run("/replenish update").contains("An update is not available."));
    }

    @Test
    void autoUpdateDownloadsANewerFileAtStart() throws Exception {
        // 1.0.1 against 1.0 differs first in the third part, 1 > 0, so the file is newer and is
        // downloaded at start.
        byte[] jar = host("Replenish-1.0.1");
        start("auto-update: true");
        assertArrayEquals(jar, Files.readAllBytes(new File(dir, "plugins/update/Replenish.jar").toPath()));
    }

    @Test
    void unreachableUpdateHostLogsAWarningAndTheCommandsStillWork() throws Exception {
        System.setProperty("updater.host", "http://127.0.0.1:1");
        // Port 1 is expected to refuse the connection, so the feed warning is the first line
        // printed.
        assertTrue(start("check-for-updates: true").startsWith("WARNING [Replenish] Could not read the update feed"));
        assertTrue(run("/replenish").contains("Version: 1.0"));
    }
}
