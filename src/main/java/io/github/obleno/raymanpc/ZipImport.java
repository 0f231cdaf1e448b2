package io.github.obleno.raymanpc;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Extracts a picked .zip of the game folder and finds the game in it. */
final class ZipImport {
    private ZipImport() {}

    interface Progress {
        /** Bytes of the .zip read so far, its size (0 when unknown) and the entry being written. */
        void at(long done, long total, String name);
    }

    /** Unzips the .zip behind uri into dst. Blocking. Returns null on success, else a message. */
    static String extract(Context c, Uri uri, File dst, Progress p) {
        long total = size(c, uri);
        try (InputStream raw = c.getContentResolver().openInputStream(uri)) {
            long[] done = {0};
            InputStream counted = new FilterInputStream(raw) {
                @Override public int read() throws IOException {
                    int b = super.read();
                    if (b >= 0) done[0]++;
                    return b;
                }
                @Override public int read(byte[] buf, int off, int len) throws IOException {
                    int n = super.read(buf, off, len);
                    if (n > 0) done[0] += n;
                    return n;
                }
            };
            byte[] buf = new byte[65536];
            try (ZipInputStream zis = new ZipInputStream(counted)) {
                for (ZipEntry e; (e = zis.getNextEntry()) != null; ) {
                    File out = new File(dst, e.getName());
                    p.at(done[0], total, e.getName());
                    if (e.isDirectory()) { out.mkdirs(); continue; }
                    out.getParentFile().mkdirs();
                    try (OutputStream os = new FileOutputStream(out)) {
                        for (int n; (n = zis.read(buf)) > 0; ) os.write(buf, 0, n);
                    }
                }
            }
            p.at(done[0], total, "");
            return null;
        } catch (Exception e) {
            return "Could not extract the .zip: " + e.getMessage();
        }
    }

    /** The size the provider gives, else that of the opened file, else 0. */
    private static long size(Context c, Uri uri) {
        try (Cursor cur = c.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (cur != null && cur.moveToFirst() && !cur.isNull(0)) return cur.getLong(0);
        } catch (Exception ignored) {}
        try (ParcelFileDescriptor fd = c.getContentResolver().openFileDescriptor(uri, "r")) {
            return Math.max(0, fd.getStatSize());
        } catch (Exception e) {
            return 0;
        }
    }

    /** dir, or the folder below it nearest to it, that holds the game; null when none does. */
    static String gameRoot(File dir) {
        List<File> level = new ArrayList<>(List.of(dir));
        while (!level.isEmpty()) {
            List<File> next = new ArrayList<>();
            for (File d : level) {
                if (LauncherActivity.isGame(d.getPath())) return d.getPath();
                File[] subs = d.listFiles(File::isDirectory);
                if (subs == null) continue;
                Arrays.sort(subs);
                next.addAll(Arrays.asList(subs));
            }
            level = next;
        }
        return null;
    }
}
