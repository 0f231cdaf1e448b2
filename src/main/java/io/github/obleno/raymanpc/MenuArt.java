/*
 * Loads the launcher's menu art once and draws it onto a Canvas in fixed design pixels. load()
 * fills the bitmaps, texture map, glyph metrics, layout boxes and two frame animations from
 * assets, and the drawing methods then read that state. Text is measured from glyph advances and
 * drawn glyph by glyph from the font bitmap. Animation frames are picked by elapsed time with
 * frame(), and each of their draws is tessellated by patches() into textured, coloured triangles.
 * Drawing calls reuse one set of scratch rectangles, vertex arrays and cached shader paints.
 */
package io.github.obleno.raymanpc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** The menu art: atlas patches, text and logo animations, projected by each
 *  draw's 4x4 matrix with a perspective divide. Everything is loaded once from
 *  assets/launcher and rendered in 2340x1080 design pixels. */
final class MenuArt {
    // the design canvas
    static final float W = 2340f, H = 1080f;

    /**
     * One draw of an animation frame: an atlas name, a projection matrix, a colour multiplier vc,
     * and n patches of eight control points each, already scaled from the stored integers.
     */
    static final class Draw {
        String atlas;
        float[] m = new float[16];              // /100000
        float[] vc = new float[4];              // /100
        int n;                                  // patch count
        float[] pts;                            // patches * 8 * 4 (x, y, u, v), /1000
        float[] col;                            // patches * 4 corners * 4 rgba, null = white
    }

    /**
     * Frames are kept in play order; frame() picks one by elapsed time and fps.
     */
    static final class Anim {
        int fps;
        final List<List<Draw>> frames = new ArrayList<>();
    }

    Bitmap bgTitle, bgMenu;
    Bitmap font, canal;
    final Map<String, Bitmap> tex = new HashMap<>();
    final SparseArray<int[]> chars = new SparseArray<>(); // [x,y,w,h,ox,oy,adv]
    JSONObject geo;
    Anim logo;
    Anim bars;

    private final Paint img = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint glyph = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Rect src = new Rect();
    private final RectF dst = new RectF();
    /**
     * Shader paints are cached by d.atlas, so each atlas name wraps its bitmap in a BitmapShader
     * only once.
     */
    private final Map<String, Paint> shaders = new HashMap<>();
    /**
     * Scratch vertex arrays, sized by patches() for the largest draw seen so far; they grow and
     * are never shrunk.
     */
    private float[] vertXy = new float[0];
    private float[] vertUv = new float[0];
    private int[] vertColor = new int[0];

    /**
     * Checks only that geo.json opens; the other assets load() reads are not checked.
     */
    static boolean available(Context c) {
        try (InputStream in = c.getAssets().open("launcher/geo.json")) { return true; }
        catch (Exception e) { return false; }
    }

    /**
     * Any missing asset or malformed JSON throws out of load, so no partly filled MenuArt is
     * returned.
     */
    static MenuArt load(Context c) throws Exception {
        MenuArt a = new MenuArt();
        a.bgTitle = bitmap(c, "launcher/bg_title.jpg");
        a.bgMenu = bitmap(c, "launcher/bg_menu.jpg");
        a.font = bitmap(c, "launcher/font.png");
        a.canal = BitmapFactory.decodeResource(c.getResources(), R.drawable.canal_logo);
        // Texture keys drop ".png", so "tex/bubblemenu_a.png" is stored as "bubblemenu_a", the
        // name patches() looks up.
        for (String f : c.getAssets().list("launcher/tex"))
            a.tex.put(f.replace(".png", ""), bitmap(c, "launcher/tex/" + f));

        a.geo = new JSONObject(text(c, "launcher/geo.json", false));
        JSONObject cj = new JSONObject(
                text(c, "launcher/font.json", false)).getJSONObject("chars");
        // Each font.json key is a decimal code point and maps to seven ints in the order given on
        // chars.
        for (Iterator<String> it = cj.keys(); it.hasNext(); ) {
            String k = it.next();
            JSONArray m = cj.getJSONArray(k);
            int[] v = new int[7];
            for (int i = 0; i < 7; i++) v[i] = m.getInt(i);
            a.chars.put(Integer.parseInt(k), v);
        }
        a.logo = anim(c, "launcher/logo.json.gz");
        a.bars = anim(c, "launcher/bars.json.gz");
        return a;
    }

    private static Bitmap bitmap(Context c, String p) throws Exception {
        try (InputStream in = c.getAssets().open(p)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * Reads the whole asset, gunzipped when gz is set; try-with-resources closes both streams.
     */
    private static String text(Context c, String p, boolean gz) throws Exception {
        try (InputStream raw = c.getAssets().open(p);
             InputStream in = gz ? new GZIPInputStream(raw) : raw) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
            return new String(b.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Each draw entry is an array of: atlas name, 16 matrix ints, 4 colour ints, patch count,
     * control-point ints, and either an array of corner colour ints or another value. Another
     * value leaves col null, so corner() reads white.
     */
    private static Anim anim(Context c, String p) throws Exception {
        JSONObject j = new JSONObject(text(c, p, true));
        Anim a = new Anim();
        a.fps = j.getInt("fps");
        JSONArray fs = j.getJSONArray("frames");
        for (int f = 0; f < fs.length(); f++) {
            JSONArray dd = fs.getJSONArray(f);
            List<Draw> draws = new ArrayList<>();
            for (int k = 0; k < dd.length(); k++) {
                JSONArray e = dd.getJSONArray(k);
                Draw d = new Draw();
                d.atlas = e.getString(0);
                JSONArray m = e.getJSONArray(1);
                JSONArray cw = e.getJSONArray(2);
                JSONArray cp = e.getJSONArray(4);
                // Fixed-point decoding: a matrix entry of 100000 becomes 1.0, a colour entry of
                // 100 becomes 1.0 and a point entry of 500 becomes 0.5.
                for (int i = 0; i < 16; i++) d.m[i] = m.getInt(i) / 100000f;
                for (int i = 0; i < 4; i++) d.vc[i] = cw.getInt(i) / 100f;
                d.n = e.getInt(3);
                d.pts = new float[cp.length()];
                for (int i = 0; i < cp.length(); i++) d.pts[i] = cp.getInt(i) / 1000f;
                Object col = e.get(5);
                if (col instanceof JSONArray) {
                    JSONArray ca = (JSONArray) col;
                    d.col = new float[ca.length()];
                    for (int i = 0; i < ca.length(); i++) d.col[i] = ca.getInt(i) / 100f;
                }
                draws.add(d);
            }
            a.frames.add(draws);
        }
        return a;
    }

    List<Draw> frame(Anim a, long ms) {
        // The frame index is elapsed frames modulo the count. At 30 fps, 2500 ms is frame 75,
        // which is frame 15 of a 60-frame loop. An animation with no frames makes the modulo throw
        // ArithmeticException.
        int n = (int) ((ms * a.fps / 1000) % a.frames.size());
        return a.frames.get(n);
    }

    /** Draws text centred on cx, with a drop shadow in the given colour
     *  unless shadow is 0. */
    void text(Canvas cv, String s, float size, int color, float cx, float y, int shadow) {
        float w = 0;
        for (int i = 0; i < s.length(); i += Character.charCount(s.codePointAt(i)))
            w += g(s.codePointAt(i))[6];
        w *= size;
        // The shadow offset grows with size but is at least 2 px. Size 0.5 gives 3.5 px down and
        // 1.925 px right; size 0.2 gives 2 px down.
        float sh = Math.max(2f, 7f * size);
        // The shadow is drawn first so the main text lands on top of it.
        if (shadow != 0) run(cv, s, size, shadow, cx - w / 2f + sh * 0.55f, y + sh);
        run(cv, s, size, color, cx - w / 2f, y);
    }

    /** Glyph metrics of a code point, falling back to '?'. */
    private int[] g(int codePoint) {
        int[] m = chars.get(codePoint);
        // The fallback needs a '?' entry in the font; without one, null is returned and the
        // caller's array access fails.
        return m == null ? chars.get('?') : m;
    }

    private void run(Canvas cv, String s, float size, int color, float x, float y) {
        // SRC_IN keeps each glyph's alpha from the font bitmap and replaces its colour with color.
        glyph.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        float base = y - 57 * size;
        for (int i = 0; i < s.length(); i += Character.charCount(s.codePointAt(i))) {
            int[] m = g(s.codePointAt(i));
            src.set(m[0], m[1], m[0] + m[2], m[1] + m[3]);
            dst.set(x + m[4] * size, base + m[5] * size,
                    x + (m[4] + m[2]) * size, base + (m[5] + m[3]) * size);
            cv.drawBitmap(font, src, dst, glyph);
            // Moves the pen by the glyph's advance, not its bitmap width, so spacing follows
            // font.json.
            x += m[6] * size;
        }
    }

    /**
     * Gives the same width that text() centres on.
     */
    float textWidth(String s, float size) {
        float w = 0;
        for (int i = 0; i < s.length(); i += Character.charCount(s.codePointAt(i)))
            w += g(s.codePointAt(i))[6];
        return w * size;
    }

    void image(Canvas cv, String name, JSONArray box) {
        Bitmap b = tex.get(name);
        if (b == null || box == null) return;
        // box is [x, y, width, height] in design pixels, and the whole bitmap is stretched to fill
        // it.
        dst.set((float) box.optDouble(0), (float) box.optDouble(1),
                (float) (box.optDouble(0) + box.optDouble(2)),
                (float) (box.optDouble(1) + box.optDouble(3)));
        cv.drawBitmap(b, null, dst, img);
    }

    void image(Canvas cv, Bitmap b, float x, float y, float w, float h) {
        dst.set(x, y, x + w, y + h);
        cv.drawBitmap(b, null, dst, img);
    }

    JSONArray box(String name) { return geo.optJSONArray(name); }
    JSONArray box(String name, int i) {
        JSONArray a = geo.optJSONArray(name);
        // Returns element i of an array of boxes stored under name, or null when either level is
        // missing.
        return a != null ? a.optJSONArray(i) : null;
    }

    void patches(Canvas cv, Draw d, float shiftY) { patches(cv, d, shiftY, 1f); }

    /** Draws each bezier patch of d as a grid of vertices: the 4x4 matrix maps
     *  the patch plane and the divide by w gives the perspective. */
    void patches(Canvas cv, Draw d, float shiftY, float alpha) {
        // Near-invisible draws are skipped entirely.
        if (alpha <= 0.01f) return;
        // Draws naming the "bubble" atlas use the bubblemenu_a texture, but their paint is cached
        // under "bubble".
        String key = d.atlas.equals("bubble") ? "bubblemenu_a" : d.atlas;
        Bitmap atlas = tex.get(key);
        if (atlas == null) return;
        Paint p = shaders.get(d.atlas);
        if (p == null) {
            p = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
            p.setShader(new BitmapShader(atlas, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            shaders.put(d.atlas, p);
        }

        // With three BEZIER_T values, each patch is a 3x3 grid of 4 cells with two triangles each,
        // so vpp is 24. Five patches then need 120 vertices and 240 floats in vertXy.
        int res = BEZIER_T.length;                      // grid points per axis
        final int vpp = (res - 1) * (res - 1) * 6;      // verts per patch
        if (vertXy.length < d.n * vpp * 2) {
            vertXy = new float[d.n * vpp * 2];
            vertUv = new float[d.n * vpp * 2];
            vertColor = new int[d.n * vpp];
        }
        // Per-patch grid buffers, indexed as v row times res plus u column, since u is the inner
        // loop below.
        float[] px = new float[res * res], py = new float[res * res];
        float[] pu = new float[res * res], pv = new float[res * res];
        int[] c = new int[res * res];

        float[] t = d.m;
        int vi = 0;
        for (int patch = 0; patch < d.n; patch++) {
            int n = 0;
            for (float v : BEZIER_T) {
                for (float u : BEZIER_T) {
                    // Cubic Bernstein weights in u; at u = 0.5 they are 0.125, 0.375, 0.375,
                    // 0.125.
                    float[] b = { (1 - u) * (1 - u) * (1 - u), 3 * u * (1 - u) * (1 - u),
                            3 * u * u * (1 - u), u * u * u };
                    float[] s = new float[4];           // x, y, u, v
                    for (int k = 0; k < 4; k++) {
                        // Points 0-3 and 4-7 are two cubic rows. Each pair is blended linearly by
                        // v, then the cubic in u is taken, for x, y, u and v alike.
                        float row0 = cp(d, patch, 0, k) * (1 - v) + cp(d, patch, 4, k) * v;
                        float row1 = cp(d, patch, 1, k) * (1 - v) + cp(d, patch, 5, k) * v;
                        float row2 = cp(d, patch, 2, k) * (1 - v) + cp(d, patch, 6, k) * v;
                        float row3 = cp(d, patch, 3, k) * (1 - v) + cp(d, patch, 7, k) * v;
                        s[k] = b[0] * row0 + b[1] * row1 + b[2] * row2 + b[3] * row3;
                    }
                    // Only matrix entries 0, 1 and 3 of rows 0, 1 and 3 are read, so patch points
                    // lie in a z = 0 plane. Row 3 gives the w used in the divide below.
                    float X = t[0] * s[0] + t[1] * s[1] + t[3];
                    float Y = t[4] * s[0] + t[5] * s[1] + t[7] + shiftY;
                    float w = t[12] * s[0] + t[13] * s[1] + t[15];
                    // Maps clip space -1..1 to the design canvas, with y flipped. With w = 1, X =
                    // 0 lands at x 1170, and shiftY = 0.1 moves a point up 54 px.
                    px[n] = (X / w + 1) / 2 * W;
                    py[n] = (1 - Y / w) / 2 * H;
                    // Texture coordinates are stored normalized and scaled here to atlas pixels,
                    // the units the BitmapShader samples in.
                    pu[n] = s[2] * atlas.getWidth();
                    pv[n] = s[3] * atlas.getHeight();

                    float[] cc = new float[4];
                    for (int k = 0; k < 4; k++) {
                        // Corner colours blend bilinearly: corners 0 and 1 along u at v = 0,
                        // corners 2 and 3 at v = 1, then between those rows by v. The result is
                        // scaled by vc and capped at 1.
                        float topGrad = corner(d, patch, 0, k) + (corner(d, patch, 1, k) - corner(d, patch, 0, k)) * u;
                        float botGrad = corner(d, patch, 2, k) + (corner(d, patch, 3, k) - corner(d, patch, 2, k)) * u;
                        float val = topGrad + (botGrad - topGrad) * v;
                        cc[k] = Math.min(1f, d.vc[k] * val);
                    }
                    cc[3] *= alpha;                    // overall fade
                    // Packed as ARGB: with no corner colours, a vc of 1 and alpha 0.5, this gives
                    // 0x7FFFFFFF.
                    c[n] = ((int) (cc[3] * 255) << 24) | ((int) (cc[0] * 255) << 16)
                            | ((int) (cc[1] * 255) << 8) | (int) (cc[2] * 255);
                    n++;
                }
            }
            int res1 = res - 1;
            for (int gx = 0; gx < res1; gx++) {
                for (int gy = 0; gy < res1; gy++) {
                    // Each cell's four grid points split into two triangles, six vertices with two
                    // shared.
                    int[] tri = { gx * res + gy, gx * res + gy + 1, (gx + 1) * res + gy + 1,
                            gx * res + gy, (gx + 1) * res + gy + 1, (gx + 1) * res + gy };
                    for (int i : tri) {
                        vertXy[vi * 2] = px[i]; vertXy[vi * 2 + 1] = py[i];
                        vertUv[vi * 2] = pu[i]; vertUv[vi * 2 + 1] = pv[i];
                        vertColor[vi] = c[i];
                        vi++;
                    }
                }
            }
        }
        // One call covers all patches. The vertex count argument is the number of floats in
        // vertXy, twice the number of vertices.
        cv.drawVertices(Canvas.VertexMode.TRIANGLES, vi * 2, vertXy, 0, vertUv, 0, vertColor, 0, null, 0, 0, p);
    }

    private static float cp(Draw d, int patch, int idx, int k) {
        // Eight control points of four floats per patch: patch 1, point 5, component 2 is index (8
        // + 5) * 4 + 2 = 54.
        return d.pts[(patch * 8 + idx) * 4 + k];
    }

    private static float corner(Draw d, int patch, int idx, int k) {
        // Four corners of four floats per patch: patch 1, corner 2, alpha is index 16 + 8 + 3 =
        // 27.
        return d.col == null ? 1f : d.col[patch * 16 + idx * 4 + k];
    }

    /** Parameter values sampled along each patch axis. */
    private static final float[] BEZIER_T = { 0f, 0.5f, 1f };
}
