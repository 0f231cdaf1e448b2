package io.github.obleno.raymanpc;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** The game's save files (Savegame_0 to Savegame_2 in the data folder): export, import and the
 *  backup kept by an import. */
final class SaveTransfer {
    private SaveTransfer() {}

    /** A picked file that is a save, and the slot its name gives. */
    static final class Found {
        final int slot;
        final byte[] data;

        Found(int slot, byte[] data) {
            this.slot = slot;
            this.data = data;
        }
    }

    // Save layout: the header, then a 4-byte flag before the level table.
    private static final int HEADER = 528, FLAG = 4, ENTRY = 12;
    private static final String PREFIX = "Savegame_";

    static String name(int slot) { return PREFIX + slot; }

    static File file(File data, int slot) { return new File(data, name(slot)); }

    static File backup(File data, int slot) { return new File(data, name(slot) + ".bak"); }

    static byte[] read(File f) {
        try {
            byte[] b = Files.readAllBytes(f.toPath());
            return teeth(b) >= 0 ? b : null;
        } catch (Exception e) {
            return null;
        }
    }

    static Found read(ContentResolver r, Uri uri) {
        try (InputStream in = r.openInputStream(uri)) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
            byte[] data = b.toByteArray();
            if (teeth(data) < 0) return null;
            String name = displayName(r, uri);
            // The slot is the digit after "Savegame_" in the name, 0 when there is none.
            int at = name.indexOf(PREFIX) + PREFIX.length();
            boolean digit = at >= PREFIX.length() && at < name.length() && Character.isDigit(name.charAt(at));
            return new Found(digit ? name.charAt(at) - '0' : 0, data);
        } catch (Exception e) {
            return null;
        }
    }

    /** The name the document provider gives, else the URI's last segment. */
    private static String displayName(ContentResolver r, Uri uri) {
        try (Cursor c = r.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
        } catch (Exception ignored) {}
        String last = uri.getLastPathSegment();
        return last == null ? "" : last;
    }

    static String summary(byte[] data, String teeth) { return teeth + " " + teeth(data); }

    static boolean write(ContentResolver r, Uri uri, byte[] bytes) {
        try (OutputStream out = r.openOutputStream(uri, "wt")) {
            out.write(bytes);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Keeps the slot's current save as its backup, then writes the new one. */
    static boolean install(File data, int slot, byte[] bytes) {
        try {
            File f = file(data, slot);
            if (f.isFile()) Files.copy(f.toPath(), backup(data, slot).toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.write(f.toPath(), bytes);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static boolean restore(File data, int slot) {
        try {
            Files.copy(backup(data, slot).toPath(), file(data, slot).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Walks the level table and sums the teeth taken; -1 when the bytes are not a save. Numbers
     *  are big-endian 32-bit; any count that leads past the end makes the file no save. */
    private static int teeth(byte[] b) {
        ByteBuffer in = ByteBuffer.wrap(b);
        try {
            in.position(HEADER + FLAG);
            int teeth = 0;
            for (int levels = count(in); levels > 0; levels--) {
                skip(in, 8);                                // level id, type id
                for (int sections = count(in); sections > 0; sections--) {
                    skip(in, 8);                            // section id, type id
                    list(in);                               // lums picked up
                    teeth += list(in);                      // teeth taken
                    list(in);                               // cut-scenes seen
                    skip(in, 8);                            // two masks
                }
                list(in);                                   // cage-map doors passed
                skip(in, (6 + 8) * 4);                      // values, tracking values
            }
            return teeth;
        } catch (RuntimeException e) {                      // past the end, or a bad count
            return -1;
        }
    }

    private static int count(ByteBuffer in) {
        int n = in.getInt();
        if (n < 0) throw new IllegalArgumentException("count " + n);
        return n;
    }

    /** Skips a counted list of 12-byte entries and returns its count. */
    private static int list(ByteBuffer in) {
        int n = count(in);
        skip(in, (long) n * ENTRY);
        return n;
    }

    private static void skip(ByteBuffer in, long n) {
        if (n > in.remaining()) throw new IndexOutOfBoundsException();
        in.position(in.position() + (int) n);
    }
}
