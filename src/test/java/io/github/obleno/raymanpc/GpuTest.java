package io.github.obleno.raymanpc;

import static android.view.KeyEvent.*;
import static io.github.obleno.raymanpc.TestSupport.*;
import static org.junit.Assert.*;

import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The GPU default in port_settings.txt and the GPU driver menu. */
@RunWith(RobolectricTestRunner.class)
public class GpuTest {

    private static String read(File f) throws Exception { return new String(Files.readAllBytes(f.toPath())); }

    @Test public void theFirstStartWritesTheGpuDefaultAndALaterStartKeepsIt() throws Exception {
        LauncherActivity a = launcher();
        File settings = new File(a.dataDir(), "port_settings.txt");
        assertEquals("lines=720\ngpu=\n", read(settings));       // the host's GPU has no name
        Files.write(settings.toPath(), "lang=2\nlines=540".getBytes());
        launcher();
        assertEquals("lang=2\nlines=540", read(settings));
        Files.write(settings.toPath(), "lang=2".getBytes());
        GpuTier.applyDefault(a.dataDir(), 1080);
        assertEquals("lang=2\nlines=720\ngpu=\n", read(settings));
    }

    @Test public void theGpuNamePicksTheHeight() {
        assertEquals(1080, GpuTier.lines("Adreno (TM) 740", 1440));
        assertEquals(720, GpuTier.lines("Adreno (TM) 618", 1080));
        assertEquals(540, GpuTier.lines("Adreno (TM) 530", 1080));
        assertEquals(720, GpuTier.lines("Adreno", 1080));
        assertEquals(1080, GpuTier.lines("Mali-G710 MC10", 1080));
        assertEquals(720, GpuTier.lines("Mali-G78 MP14", 1080));
        assertEquals(720, GpuTier.lines("Mali-G68", 1080));
        assertEquals(540, GpuTier.lines("Mali-G57 MC2", 1080));
        assertEquals(540, GpuTier.lines("Mali-T880", 1080));
        assertEquals(1000, GpuTier.lines("Samsung Xclipse 920", 1000));
        assertEquals(1080, GpuTier.lines("Immortalis-G715", 1200));
        assertEquals(540, GpuTier.lines("PowerVR Rogue GE8320", 1080));
        assertEquals(720, GpuTier.lines("", 1080));
        assertEquals(600, GpuTier.lines("", 600));
    }

    static File driverZip(File out, String meta, String... libs) throws Exception {
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(out))) {
            if (meta != null) {
                z.putNextEntry(new ZipEntry("meta.json"));
                z.write(meta.getBytes());
            }
            for (String lib : libs) {
                z.putNextEntry(new ZipEntry("lib/" + lib));
                z.write(new byte[]{0x7f, 'E', 'L', 'F'});
            }
        }
        return out;
    }

    private LauncherActivity a;
    private GameMenu m;

    /** Title, Game files, GPU driver; returns the rows shown. */
    private String[] driverMenu() {
        gameFiles(a, 2);
        assertEquals("GPU driver", get(m, "choiceTitle"));
        return get(m, "choiceItems");
    }

    private void pickRow(String[] rows, String row) {
        int target = java.util.Arrays.asList(rows).indexOf(row);
        while ((int) get(m, "choiceSel") < target) key(a, KEYCODE_DPAD_DOWN);
        while ((int) get(m, "choiceSel") > target) key(a, KEYCODE_DPAD_UP);
        key(a, KEYCODE_ENTER);
    }

    private void importDriver(File zip) {
        pickRow(driverMenu(), "Import driver (.zip)");
        pick(a, Uri.fromFile(zip));
        waitFor(() -> get(m, "busy") == null);
    }

    @Test public void theDriverMenuImportsListsSelectsAndClearsDrivers() throws Exception {
        a = launcher();
        m = menu(a);
        String[] rows = driverMenu();
        assertEquals("System driver (Turnip off)", rows[0]);
        assertEquals("Download: Turnip 26.3 R6", rows[1]);
        key(a, KEYCODE_BACK);

        importDriver(driverZip(new File(tmp("z"), "d.zip"), "{\"name\": \"My Drv\", \"libraryName\": \"vulkan.mine.so\"}",
            "libother.so", "vulkan.mine.so"));
        assertEquals("GPU driver OK", ShadowToast.getTextOfLatestToast());
        assertEquals("user_My_Drv", GpuDrivers.selected(a));
        rows = driverMenu();
        assertEquals("My Drv", rows[1]);
        assertEquals(1, (int) get(m, "choiceMark"));
        pickRow(rows, "System driver (Turnip off)");
        assertNull(GpuDrivers.selected(a));
        assertEquals("System driver", ShadowToast.getTextOfLatestToast());

        importDriver(driverZip(new File(tmp("z"), "none.zip"), "{\"name\": \"Empty\"}"));
        assertEquals("The zip has no driver library (.so).", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(GpuDrivers.root(a), "user_Empty").exists());

        Files.write(new File(GpuDrivers.root(a), "failed").toPath(), "user_My_Drv\n".getBytes());
        rows = driverMenu();
        assertEquals("The last driver did not work; the system driver was used.", get(m, "choiceMsg"));
        pickRow(rows, "My Drv");
        assertEquals("user_My_Drv", GpuDrivers.selected(a));
        assertNull(GpuDrivers.failed(a));
    }

    @Test public void aDownloadedDriverIsInstalledAndSelected() throws Exception {
        a = launcher();
        byte[] zip = Files.readAllBytes(driverZip(new File(tmp("z"), "t.zip"), null, "vulkan.adreno.so").toPath());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/turnip.zip", x -> {
            x.sendResponseHeaders(200, zip.length);
            x.getResponseBody().write(zip);
            x.close();
        });
        server.start();
        try {
            GpuDrivers.Known k = GpuDrivers.CATALOG[0];
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/turnip.zip";
            assertNull(GpuDrivers.download(a, new GpuDrivers.Known(k.folder, k.name, url), text -> {}));
        } finally {
            server.stop(0);
        }
        assertEquals("turnip", GpuDrivers.selected(a));
        assertTrue(new File(GpuDrivers.root(a), "turnip/vulkan.turnip.so").isFile());
        m = menu(a);
        String[] rows = driverMenu();
        assertEquals("Turnip 26.3 R6", rows[1]);
        assertFalse(java.util.Arrays.asList(rows).contains("Download: Turnip 26.3 R6"));
    }
}
