package io.github.obleno.raymanpc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The light copy of the game: its executable, copied as it is, and one deflated archive of
 *  every other file of the game folder. */
final class Packer {
    private Packer() {}

    private static final String ARCHIVE = "game.zip";
    private static final String EXE = "Rayman Origins.exe";

    // Bytes of the running compress's source done so far, and in all.
    private static volatile long done, total;

    /** Deletes a file or a whole folder; a missing one is fine. */
    static void deleteAll(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteAll(k);
        f.delete();
    }

    static boolean isLight(String dir) { return new File(dir, ARCHIVE).isFile(); }

    /** How far the running compress is, in thousandths of the bytes of its source. */
    static int progress() {
        long t = total;
        return t > 0 ? (int) (done * 1000 / t) : 0;
    }

    /** Makes the light copy of src in target, replacing an old one. Blocking. Returns null on
     *  success; on failure removes target and returns a message. */
    static String compress(File src, File target) {
        done = 0;
        total = 0;
        try (Stream<Path> walk = Files.walk(src.toPath())) {
            List<Path> files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            long sum = 0;
            for (Path f : files) sum += Files.size(f);
            total = sum;
            deleteAll(target);
            if (!target.mkdirs()) throw new java.io.IOException("cannot create " + target);
            byte[] buf = new byte[65536];
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(target, ARCHIVE)))) {
                zip.setMethod(ZipOutputStream.DEFLATED);
                for (Path f : files) {
                    String rel = src.toPath().relativize(f).toString().replace(File.separatorChar, '/');
                    if (rel.equalsIgnoreCase(EXE)) {            // kept as it is, so isGame finds it
                        Files.copy(f, new File(target, rel).toPath());
                        done += Files.size(f);
                        continue;
                    }
                    zip.putNextEntry(new ZipEntry(rel));
                    try (InputStream in = Files.newInputStream(f)) {
                        for (int n; (n = in.read(buf)) > 0; done += n) zip.write(buf, 0, n);
                    }
                    zip.closeEntry();
                }
            }
            return null;
        } catch (Exception e) {
            deleteAll(target);
            return "Could not make the light copy: " + e.getMessage();
        }
    }
}
