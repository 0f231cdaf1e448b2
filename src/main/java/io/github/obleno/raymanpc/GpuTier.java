/*
 * Chooses a default render height from the GPU's renderer string and stores it in a settings file.
 * applyDefault reads port_settings.txt. Only when no line starts with "lines=" does it probe the
 * GPU through renderer(), map the name to a height with lines() (which uses number() to pull out
 * model numbers) and append both values. Exceptions while reading, probing or writing are caught,
 * not thrown.
 */
package io.github.obleno.raymanpc;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/** Picks the default resolution from the GPU name: the strongest GPUs keep
 *  the screen height (up to 1080), others get 720 and the weakest get 540. */
final class GpuTier {
    /** GL_RENDERER of the device, via a throwaway pbuffer context, or "". */
    static String renderer() {
        // The default display must be initialized before any config query; eglInitialize writes
        // the major and minor version into ver[0] and ver[1].
        EGLDisplay dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (dpy == EGL14.EGL_NO_DISPLAY) return "";
        int[] ver = new int[2];
        if (!EGL14.eglInitialize(dpy, ver, 0, ver, 1)) return "";
        String r = "";
        try {
            EGLConfig[] cfgs = new EGLConfig[1];
            int[] ncfg = new int[1];
            // Asks for at most one config supporting ES 2 and pbuffers. An ncfg[0] of 0 means none
            // matched, so "" is returned, and the finally block still terminates the display.
            if (!EGL14.eglChooseConfig(dpy, new int[]{
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                    EGL14.EGL_NONE}, 0, cfgs, 0, 1, ncfg, 0) || ncfg[0] == 0)
                return "";
            EGLContext ctx = EGL14.eglCreateContext(dpy, cfgs[0],
                    EGL14.EGL_NO_CONTEXT, new int[]{
                            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                            EGL14.EGL_NONE}, 0);
            // A 1x1 pbuffer is enough: it only gives the context a surface so it can be made
            // current, which glGetString needs.
            EGLSurface pb = EGL14.eglCreatePbufferSurface(dpy, cfgs[0],
                    new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1,
                            EGL14.EGL_NONE}, 0);
            if (EGL14.eglMakeCurrent(dpy, pb, pb, ctx)) {
                String g = GLES20.glGetString(GLES20.GL_RENDERER);
                if (g != null) r = g;
            }
            // Unbinds before destroying the surface and context; the finally block then terminates
            // the display on every path after a successful initialize.
            EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(dpy, pb);
            EGL14.eglDestroyContext(dpy, ctx);
        } catch (Exception e) {
            // keep whatever was read before the failure
        } finally {
            EGL14.eglTerminate(dpy);
        }
        return r;
    }

    /** The first run of digits after "tag", or -1. */
    private static int number(String s, String tag) {
        // For example, "adreno (tm) 640" with tag "adreno" skips " (tm) " and reads 640. It
        // returns -1 when the tag is absent or no digit follows it.
        int i = s.indexOf(tag);
        if (i < 0) return -1;
        i += tag.length();
        while (i < s.length() && !Character.isDigit(s.charAt(i))) i++;
        int n = 0, d = 0;
        // d counts digits; once four are read the d++ < 4 test fails, so "mali-g12345" gives 1234.
        while (i < s.length() && Character.isDigit(s.charAt(i)) && d++ < 4)
            n = n * 10 + (s.charAt(i++) - '0');
        return d > 0 ? n : -1;
    }

    /** Resolution height to default to for one GPU: newer, stronger models
     *  keep the screen height, older ones are capped lower. */
    static int lines(String gpu, int scr) {
        String g = gpu.toLowerCase(Locale.ROOT);
        // Caps at 1080 first, so every return, including keeping the screen height, is at most
        // 1080: scr 1440 with "Adreno (TM) 650" gives 1080.
        scr = Math.min(scr, 1080);
        if (g.contains("adreno")) {
            int v = number(g, "adreno");
            if (v >= 640) return scr;
            if (v >= 616) return Math.min(scr, 720);
            // An Adreno name with no number (v = -1) falls through to the checks below and,
            // matching none, gets the unknown-GPU 720.
            if (v > 0) return Math.min(scr, 540);
        }
        if (g.contains("xclipse") || g.contains("immortalis")) {
            return scr;
        } else if (g.contains("mali")) {
            // "Mali-G710" gives 710 and keeps the screen, "Mali-G76" gives 76 and 720, and
            // "Mali-G57" gives 57 and 540. A Mali name without "mali-g" gives -1 and so 540.
            int v = number(g, "mali-g");
            if (v >= 610) return scr;
            if (v == 68 || (v >= 71 && v <= 78))
                return Math.min(scr, 720);
            return Math.min(scr, 540);
        } else if (g.contains("powervr")) {
            return Math.min(scr, 540);
        }
        // unknown GPU
        return Math.min(scr, 720);
    }

    /** Writes the tier default into the port settings unless a "lines="
     *  entry is already there. */
    static void applyDefault(File rawdata, int scr) {
        File f = new File(rawdata, "port_settings.txt");
        String ini = "";
        try {
            ini = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (Exception ignored) { }
        // Any existing "lines=" line returns here, before the GPU probe, so no EGL setup runs and
        // the file is left unchanged. A missing or unreadable file counts as empty.
        for (String l : ini.split("\n"))
            if (l.startsWith("lines=")) return;            // player chose

        String gpu = renderer();
        int tier = lines(gpu, scr);
        StringBuilder sb = new StringBuilder(ini);
        // Adds a newline if the existing text lacks one, so the new entries start on their own
        // line.
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') sb.append('\n');
        sb.append("lines=").append(tier).append('\n');
        // Newlines in the renderer string become spaces so the gpu entry stays on one line.
        sb.append("gpu=").append(gpu.replace('\n', ' ')).append('\n');
        try {
            Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) { }
        Log.i("RaymanLauncher", "gpu '" + gpu + "': " + tier + " lines");
    }

    private GpuTier() {}
}
