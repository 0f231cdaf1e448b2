package io.github.obleno.raymanpc;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Custom Vulkan driver management.
 *
 * Disk layout: one folder per driver under `files/gpu_drivers/`, each holding
 * its extracted `.so`(s) and meta.json. The selection itself is a two-line
 * file — `"<folder>\n<library>\n"`.
 */
final class GpuDrivers {
    private GpuDrivers() {}

    interface Progress {
        void at(String msg);
    }

    static final class Known {
        final String folder, name, url;

        Known(String folder, String name, String url) {
            this.folder = folder;
            this.name = name;
            this.url = url;
        }
    }

    // Built-in drivers offered for download.
    static final Known[] CATALOG = {
            new Known("turnip", "Turnip 26.3 R6",
                    "https://drivers.example/releases/v37/Turnip_v26.3.0-R6.zip"),
            new Known("turnip27", "Turnip 27.0 R3",
                    "https://drivers.example/releases/v40/Turnip_v27.0.0-R3.zip"),
            new Known("purple30", "Turnip Indigo T30 (Android 11+)",
                    "https://drivers.example/releases/"
                            + "T30/turnip_T30.adpkg.zip")};

    static final String TURNIP_URL = CATALOG[0].url;

    static File root(Context c) {
        File d = new File(c.getFilesDir(), "gpu_drivers");
        d.mkdirs();
        return d;
    }

    static String selected(Context c) {
        try {
            String[] l = new String(Files.readAllBytes(new File(root(c), "selected").toPath()), "UTF-8").split("\n");
            String f = l[0].trim();
            return f.isEmpty() ? null : f;
        } catch (Exception e) {
            return null;
        }
    }

    /** The library one driver folder holds: what meta.json points at when
     *  that file actually exists, else the first `.so` in the folder. */
    private static String library(Context c, String folder) {
        File dir = new File(root(c), folder);
        try {
            String meta = new String(Files.readAllBytes(new File(dir, "meta.json").toPath()), "UTF-8");
            String lib = new JSONObject(meta).optString("libraryName", null);
            if (lib != null && new File(dir, lib).exists()) return lib;
        } catch (Exception ignored) {}
        String[] files = dir.list();
        if (files != null)
            for (String f : files)
                if (f.endsWith(".so")) return f;
        return null;
    }

    static boolean installed(Context c, String folder) {
        return library(c, folder) != null;
    }

    /**
     * Drivers shown in the UI: the known catalogue first (when present on
     * this device), then any other driver folder found on disk.
     */
    static List<String> installedFolders(Context c) {
        List<String> out = new ArrayList<>();
        for (Known k : CATALOG)
            if (installed(c, k.folder)) out.add(k.folder);
        String[] dirs = root(c).list();
        if (dirs != null) {
            Arrays.sort(dirs);
            for (String d : dirs)
                if (!out.contains(d) && new File(root(c), d).isDirectory() && installed(c, d)) out.add(d);
        }
        return out;
    }

    static String displayName(Context c, String folder) {
        for (Known k : CATALOG)
            if (k.folder.equals(folder)) return k.name;
        try {
            String meta = new String(
                    Files.readAllBytes(new File(new File(root(c), folder), "meta.json").toPath()), "UTF-8");
            String name = new JSONObject(meta).optString("name", "");
            if (!name.isEmpty()) return name;
        } catch (Exception ignored) {}
        return folder;
    }

    /**
     * Downloads and installs a known driver. Returns null on success or a
     * message for the user. Blocking — call from a background thread.
     */
    static String download(Context c, Known k, Progress progress) {
        try {
            File zip = new File(c.getCacheDir(), "driver.zip");
            download(k.url, zip, progress, k.name);
            String installed = install(c, zip, k.folder);
            zip.delete();
            return installed == null ? "The driver zip has no library." : null;
        } catch (Exception e) {
            return "Could not download the driver: " + e.getMessage();
        }
    }

    /**
     * Installs a user-picked zip (content-URI) as a new driver, folder
     * `user_<name>` from its meta.json. Blocking. Returns null on success.
     */
    static String importZip(Context c, Uri uri) {
        try {
            File zip = new File(c.getCacheDir(), "driver_import.zip");
            try (InputStream in = c.getContentResolver().openInputStream(uri);
                    OutputStream out = new FileOutputStream(zip)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            // The meta.json's name labels the folder (falls back to "driver").
            String name = "driver";
            try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip))) {
                for (ZipEntry e; (e = zis.getNextEntry()) != null; ) {
                    if (new File(e.getName()).getName().equalsIgnoreCase("meta.json")) {
                        ByteArrayOutputStream b = new ByteArrayOutputStream();
                        byte[] buf = new byte[4096];
                        for (int n; (n = zis.read(buf)) > 0;) b.write(buf, 0, n);
                        name = new JSONObject(b.toString("UTF-8")).optString("name", "driver");
                        break;
                    }
                }
            }
            String folder = "user_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
            String installed = install(c, zip, folder);
            zip.delete();
            return installed == null ? "The zip has no driver library (.so)." : null;
        } catch (Exception e) {
            return "Could not import the driver: " + e.getMessage();
        }
    }

    /** First line of the failure mark file, or null when there is none. */
    static String failed(Context c) {
        try {
            return new String(Files.readAllBytes(new File(root(c), "failed").toPath()),
                    "UTF-8").split("\n")[0].trim();
        } catch (Exception e) {
            return null;
        }
    }

    /** Selects a driver for the game (writes the selection file and clears
     *  any failure and trial marks). */
    static void use(Context c, String folder) {
        String lib = library(c, folder);
        if (lib == null) return;
        try (FileWriter w = new FileWriter(new File(root(c), "selected"))) {
            w.write(folder + "\n" + lib + "\n");
        } catch (Exception ignored) {}
        new File(root(c), "failed").delete();   // clear the failure mark
        new File(root(c), "trial").delete();    // and any trial marker
    }

    static void useSystem(Context c) {
        new File(root(c), "selected").delete();
        new File(root(c), "failed").delete();
    }

    /** Downloads and installs the default turnip. Blocking — call from a
     *  background thread. Returns null on success. */
    static String downloadTurnip(Context c, Progress progress) {
        try {
            File zip = new File(c.getCacheDir(), "turnip.zip");
            download(TURNIP_URL, zip, progress, "Turnip 26.3.0");
            String installed = install(c, zip, "turnip");
            zip.delete();
            return installed == null ? "The driver zip has no library." : null;
        } catch (Exception e) {
            return "Could not download the driver: " + e.getMessage();
        }
    }

    /** Extracts meta.json and the `.so` files of a driver zip into the
     *  driver's folder and selects it. Returns the folder, or null when the
     *  zip has no library at all. */
    static String install(Context c, File zip, String folder) throws Exception {
        File dir = new File(root(c), folder);
        Packer.deleteAll(dir);
        dir.mkdirs();
        String fallback = null, libraryName = null;
        try (InputStream fis = new FileInputStream(zip);
                ZipInputStream zis = new ZipInputStream(fis)) {
            byte[] buf = new byte[65536];
            for (ZipEntry e; (e = zis.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                String name = new File(e.getName()).getName();
                if (!name.equalsIgnoreCase("meta.json") && !name.endsWith(".so")) continue;
                // vulkan.adreno.so is stored as vulkan.turnip.so
                if (name.equals("vulkan.adreno.so")) name = "vulkan.turnip.so";
                try (OutputStream os = new FileOutputStream(new File(dir, name))) {
                    for (int n; (n = zis.read(buf)) > 0;) os.write(buf, 0, n);
                }
                if (name.equalsIgnoreCase("meta.json")) {
                    try {
                        String meta = new String(
                                Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
                        libraryName = new JSONObject(meta).optString("libraryName", null);
                    } catch (Exception ignored) {}
                } else if (fallback == null || name.contains("vulkan")) {
                    // The first .so is the fallback; a later one with
                    // "vulkan" in its name replaces it.
                    fallback = name;
                }
            }
        }
        if (libraryName == null || !new File(dir, libraryName).exists()) libraryName = fallback;
        if (libraryName == null) {
            Packer.deleteAll(dir);
            return null;
        }
        try (FileWriter w = new FileWriter(new File(root(c), "selected"))) {
            w.write(folder + "\n" + libraryName + "\n");
        }
        new File(root(c), "failed").delete();
        new File(root(c), "trial").delete();
        return folder;
    }

    private static String get(String urlStr) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setRequestProperty("Accept", "application/vnd.github+json");
        conn.setRequestProperty("User-Agent", "rayman-origins-pc-port");
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) > 0;) b.write(buf, 0, n);
            return b.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    private static void download(String urlStr, File out, Progress progress,
            String label) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setRequestProperty("User-Agent", "rayman-origins-pc-port");
        conn.setInstanceFollowRedirects(true);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(60000);
        long total = conn.getContentLengthLong();  // -1 when unknown
        try (InputStream in = conn.getInputStream();
                OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[65536];
            long done = 0, lastReport = 0;
            for (int n; (n = in.read(buf)) > 0;) {
                os.write(buf, 0, n);
                done += n;
                // Report at most every 256 KB rather than per chunk.
                if (done - lastReport > 262144) {
                    lastReport = done;
                    progress.at(label + (total > 0 ? "  " + (100 * done / total) + "%" : ""));
                }
            }
        } finally {
            conn.disconnect();
        }
    }
}
