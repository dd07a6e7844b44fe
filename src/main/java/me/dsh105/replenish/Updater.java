/*
 * The constructor does all the work in a fixed order and freezes the outcome in result. readFeed
 * fills versionName, versionLink and fileSize from the feed's first item. isNewer then compares
 * that title with the plugin.yml version, unless the type skips the check. download copies
 * versionLink to disk only when no failure and no NO_DOWNLOAD has stopped the run earlier. The
 * getters only read what the constructor left behind; after FAIL_FEED the version name may be null
 * or hold what was read before the failure.
 */
package me.dsh105.replenish;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bukkit.plugin.Plugin;
import org.w3c.dom.Element;

/**
 * Checks the plugin's file feed on the update host (the system property updater.host) and, as the
 * update type asks, downloads the newest file into the server's update folder under the running
 * jar's name, so the server swaps it in at its next start. The work is done in the constructor.
 */
public class Updater {

    public enum UpdateType {
        /** Check, and download when the newest file is newer. */
        DEFAULT,
        /** Download the newest file. */
        NO_VERSION_CHECK,
        /** Check only. */
        NO_DOWNLOAD
    }

    public enum UpdateResult {
        SUCCESS, NO_UPDATE, FAIL_FEED, FAIL_DOWNLOAD, UPDATE_AVAILABLE
    }

    /**
     * Matches a run of digits joined by dots, so in "Replenish-1.0.1" it matches "1.0.1" and in
     * "1.0" the whole name.
     */
    private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)*");

    private final Plugin plugin;
    private final UpdateResult result;
    private String versionName;
    private String versionLink;
    /**
     * Taken from the enclosure's length attribute and only reported in messages; it is never
     * checked against the bytes that download writes.
     */
    private long fileSize;

    public Updater(Plugin plugin, String slug, File file, UpdateType type, boolean announce) {
        this.plugin = plugin;
        // The feed address is host + "/server-mods/" + slug + "/files.rss", so pointing
        // updater.host at another server redirects both the feed and, through the feed's enclosure
        // url, the download.
        String feed = System.getProperty("updater.host", "https://dev.bukkit.org") + "/server-mods/" + slug + "/files.rss";
        if (!readFeed(feed)) {
            result = UpdateResult.FAIL_FEED;
        } else if (type != UpdateType.NO_VERSION_CHECK && !isNewer(versionName, plugin.getDescription().getVersion())) {
            result = UpdateResult.NO_UPDATE;
        } else if (type == UpdateType.NO_DOWNLOAD) {
            result = UpdateResult.UPDATE_AVAILABLE;
        } else {
            // The target keeps the name of the given jar, not of the feed's file, so the server
            // finds it under the same name as the running plugin.
            result = download(new File(plugin.getServer().getUpdateFolderFile(), file.getName()), announce);
        }
    }

    public UpdateResult getResult() {
        return result;
    }

    public String getLatestVersionString() {
        return versionName;
    }

    public long getFileSize() {
        return fileSize;
    }

    /** Reads the newest file (the feed's first item): its title, link and size. */
    private boolean readFeed(String feed) {
        try (InputStream in = new URL(feed).openStream()) {
            Element item = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("item").item(0);
            Element enclosure = (Element) item.getElementsByTagName("enclosure").item(0);
            versionName = item.getElementsByTagName("title").item(0).getTextContent();
            versionLink = enclosure.getAttribute("url");
            // A missing length attribute fails Long.parseLong and makes the whole feed count as
            // unreadable, even when title and url are present.
            fileSize = Long.parseLong(enclosure.getAttribute("length"));
            return true;
        } catch (Exception e) {
            // An unreachable host, a malformed feed or one with no file all mean no update.
            plugin.getLogger().log(Level.WARNING, "Could not read the update feed " + feed + ": " + e);
            return false;
        }
    }

    /** Compares the last dotted number in each name part by part, as numbers. */
    private static boolean isNewer(String latest, String current) {
        String[] latestParts = lastVersion(latest).split("\\.");
        String[] currentParts = lastVersion(current).split("\\.");
        // Missing parts count as 0, so "1.0" against "1.0.0" compares 1=1, 0=0, 0=0 and ends
        // equal, which is not newer.
        for (int i = 0; i < Math.max(latestParts.length, currentParts.length); i++) {
            long latestPart = i < latestParts.length ? Long.parseLong(latestParts[i]) : 0;
            long currentPart = i < currentParts.length ? Long.parseLong(currentParts[i]) : 0;
            if (latestPart != currentPart) {
                // The first differing part decides, as numbers rather than text: "1.10" beats
                // "1.9" because 10 > 9.
                return latestPart > currentPart;
            }
        }
        return false;
    }

    /**
     * Keeps the last match, so a name with several numbers is judged by its final one; a name with
     * no digits gives "0", which nothing with a positive part is newer than.
     */
    private static String lastVersion(String name) {
        String version = "0";
        Matcher matcher = VERSION.matcher(name);
        while (matcher.find()) {
            version = matcher.group();
        }
        return version;
    }

    private UpdateResult download(File target, boolean announce) {
        if (announce) {
            plugin.getLogger().info("Downloading " + versionName + " (" + fileSize + " bytes)...");
        }
        // The update folder need not exist before the first download.
        target.getParentFile().mkdirs();
        try (InputStream in = new URL(versionLink).openStream()) {
            // REPLACE_EXISTING lets a later run overwrite a file that an earlier, not yet applied
            // download left there.
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Removes a partly written file, so the server does not find a broken jar in the
            // update folder at its next start.
            target.delete();
            plugin.getLogger().log(Level.WARNING, "Could not download " + versionLink + ": " + e);
            return UpdateResult.FAIL_DOWNLOAD;
        }
        if (announce) {
            plugin.getLogger().info("Downloaded " + versionName + " to " + target + "; it is used at the next start.");
        }
        return UpdateResult.SUCCESS;
    }
}
