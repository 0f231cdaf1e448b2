/*
 * Draws a launcher menu in a fixed 2340x1080 reference space that is scaled onto the view each
 * frame, and routes taps and keys to three screens: a title prompt, a four-entry home carousel and
 * an options page. Every onDraw pass rebuilds the parallel hitBox and hitDo lists, so touches
 * always act on the boxes of the last drawn frame. A selection list or busy bar drawn on top takes
 * over input. The options page edits in-memory fields that loadSettings fills from
 * port_settings.txt; accept writes them back through saveSettings, and cancel restores the
 * snapshot kept by remember, while all outward actions go through Host.
 */
package io.github.obleno.raymanpc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import org.json.JSONArray;

/**
 * The launcher menu, drawn in a fixed 2340x1080 space: title screen, home
 * carousel and options page. The options page reads and writes
 * port_settings.txt in the host's data directory.
 */
final class GameMenu extends View {

    /** What the menu needs from its host. */
    interface Host {
        default void closeMenu() {}      // in-game: hide the menu
        java.io.File dataDir();          // where port_settings.txt lives
        boolean hasGame();               // game data present
        void pickFolder();               // choose the game files
        void play();                     // start the game
        default void editLayout() {}     // edit the touch button layout
        default void toLauncher() {}     // return to the launcher
        void quit();
    }

    private final MenuArt art;
    private final Host host;

    /** Looping menu music. */
    private android.media.MediaPlayer music;

    /** Opened mid-game: starts on the options page, closing hands back to
     *  the host. */
    private final boolean inGame;

    /** 0 title logo, 1 carousel, 2 options. */
    private int screen;
    /**
     * Index into HOME; keys clamp it to 0..3, and drawHome moves pos toward it each frame so the
     * bars slide rather than jump.
     */
    private int sel;                  // carousel selection
    private float pos;                // eased scroll position, slots
    /**
     * Animation time of the previous drawHome frame, in ms since startMs; 0 means no frame yet,
     * so the first easing step uses a zero delta.
     */
    private long lastMs;
    private String status = "";       // title / home status message
    /** Selection menu: title/message + items, answered through choiceCb. */
    private String choiceTitle, choiceMsg;
    private String[] choiceItems;
    /**
     * A non-null choiceItems is what marks the selection list as open; choiceDone clears both
     * fields.
     */
    private IntConsumer choiceCb;
    private int focusIndex;           // options focus index
    private int choiceMark = -1, choiceSel;   // marked item / highlighted row
    /** Blocking message bar; touches and keys are ignored while set. */
    private String busy;
    /** Touch targets in the 2340x1080 reference space. */
    private final List<android.graphics.RectF> hitBox = new ArrayList<>();
    /**
     * Action for the hitBox entry at the same index; both lists are refilled on every draw, and
     * onTouchEvent searches them from the end, so the last box added wins where boxes overlap.
     */
    private final List<Runnable> hitDo = new ArrayList<>();

    /**
     * choose() dispatches on these exact strings, and any entry it does not name, here the last,
     * falls through to quit.
     */
    private static final String[] HOME = {"Play", "Options", "Game files", "Quit Game"};

    /** Touch pad sizes, 0 = hidden. */
    private static final String[] SIZES = {"Off", "S", "M", "L"};

    /** Offered menu languages. */
    static final String[] LANGS = {"English", "Français", "Deutsch", "Español",
                                   "Italiano", "Português", "Polski", "Русский",
                                   "Nederlands", "Čeština", "Magyar", "Japanese"};
    // Option rows: label followed by the selectable values.
    private static final String[][] ROWS = {
        {"Defaults", "RESET"}, {"Language"},
        {"Opacity", "50 %", "75 %", "100 %"},
        {"Stick", "Floating", "Fixed"},
        {"Run", "Toggle", "Hold"},
        {"Vibration", "On", "Off"},
        {"Pad hides", "On", "Off"},
        {"Show FPS", "Off", "On"},
        {"Game files", "Change"}};
    /** Selected value per option row. */
    private final int[] rows = new int[9];
    /** Menu text colors. */
    private static final int FIELD = 0xFFF8ECE0;
    private static final int FOCUS = 0xFFFFD040;
    static final int ORANGE = 0xFFF89018;
    static final int WHITE = 0xFFF8F8F8;
    static final int SHADOW = 0xFF200000;
    /** Resolutions offered, as "width x lines", largest first. */
    private final List<String> res = new ArrayList<>();
    /**
     * Keyboard focus order for the options page: tabs, row0 to row8, then the right column,
     * accept, cancel and, in game only, launcher. Because tabs is first, option row r is always at
     * focus index r + 1, which the row tap handler in drawOpts relies on.
     */
    private final List<String> focus = new ArrayList<>();
    /**
     * size indexes SIZES, so 0 hides the pad; music10 and sfx10 run from 0 to 10 and are divided
     * by 10 for player volume; frameskip and fsr are 0/1 flags flipped with ^= 1.
     */
    private int size = 2, resIdx, music10 = 10, sfx10 = 10, frameskip = 1, fsr = 0;
    /** Graphics presets and their line counts; 0 means the largest offered
     *  resolution. */
    private static final String[] MODES = {"Potato", "Low", "Medium", "High", "Max"};
    private static final int[] MODE_LINES = {252, 360, 540, 720, 0};
    /**
     * Finds the preset whose line count equals the current entry's, which is read as the number
     * after " x ". Max compares against entry 0, the largest. The first match wins: when the
     * screen's short side is 720, entry 0 is also 720 lines, so High (3) is reported and never
     * Max.
     */
    private int mode() {
        int line = Integer.parseInt(res.get(resIdx).split(" x ")[1]);
        for (int i = 0; i < MODES.length; ++i) {
            int l = MODE_LINES[i] != 0 ? MODE_LINES[i]
                  : Integer.parseInt(res.get(0).split(" x ")[1]);
            if (line == l) return i;
        }
        return -1; // custom resolution
    }
    /**
     * Picks the entry ending in the preset's line count, and Max takes entry 0. When no entry
     * matches, the smallest entry is used. Example: on a screen whose short side is 600 there is
     * no 720 entry, so High selects the 252-line entry.
     */
    private void setMode(int i) {
        if (MODE_LINES[i] == 0) { resIdx = 0; return; }
        for (int j = 0; j < res.size(); ++j)
            if (res.get(j).endsWith(" " + MODE_LINES[i])) { resIdx = j; return; }
        resIdx = res.size() - 1;
    }
    /**
     * Snapshot written by remember() after each load or save; cancel copies it back, and drawModes
     * compares savedRes with resIdx.
     */
    private int savedSize, savedRes, savedMusic, savedSfx, savedSkip, savedFsr;
    private int[] savedRows;

    /**
     * Zero point of the animation clock handed to the draw methods, so animation times start near
     * zero when the view is built.
     */
    private final long startMs = android.os.SystemClock.uptimeMillis();

    /** English source text -> text in the language of the Language row. */
    String text(String s) { return t(s); }

    /** English source text -> i18n column of the user's Language row. */
    private static final int[] TCOL = {-1, 0, 1, 2, 3, 5, 6, 7, 4, -1, -1, -1};
    /**
     * Looks the English text up in MenuText.I18N and takes the column that TCOL assigns to the
     * Language row. The text comes back unchanged when that column is -1, when it is missing from
     * the table, or when the Language value lies past TCOL, which reads TCOL[0] and therefore -1.
     */
    private String t(String s) {
        String[] cols = MenuText.I18N.get(s);
        int c = TCOL[rows[1] < TCOL.length ? rows[1] : 0];
        return cols != null && c >= 0 ? cols[c] : s;
    }

    GameMenu(Context ctx, MenuArt art, Host host) { this(ctx, art, host, false); }
    GameMenu(Context ctx, MenuArt art, Host host, boolean inGame) {
        super(ctx);
        this.art = art;
        this.host = host;
        this.inGame = inGame;
        // In game the menu opens straight on the options page, screen 2.
        if (inGame) screen = 2;
        setFocusable(true);
        setBackgroundColor(inGame ? 0x99000000 : 0xFF000000);

        android.util.DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // The long and short sides are taken whatever the current orientation, so the resolution
        // list is the same in portrait and landscape.
        int w = Math.max(dm.widthPixels, dm.heightPixels);
        int h = Math.min(dm.widthPixels, dm.heightPixels);
        // Resolutions: the device aspect at each line count, up to the
        // screen's short side (at most 1440).
        for (int hgt : new int[]{Math.min(h, 1440), 1080, 900, 810, 720, 630,
                                 540, 480, 432, 360, 300, 270, 252}) {
            // Width keeps the device aspect and is rounded down to a multiple of 8 by clearing the
            // low three bits. Example: a 2400x1080 screen at 720 lines gives 2400 * 720 / 1080 =
            // 1600, and at 252 lines it gives 560.
            int width = (w * hgt / h) & ~7;
            String entry = width + " x " + hgt;
            // On a 1080-line screen the first candidate repeats 1080, so the contains check drops
            // the duplicate. Heights above the short side are skipped, which leaves res ordered
            // largest first.
            if (hgt <= h && !res.contains(entry)) res.add(entry); // no upscale
        }
        focus.add("tabs");
        for (int r = 0; r < ROWS.length; ++r) focus.add("row" + r);
        for (String s : new String[]{"res", "frameskip", "fsr", "mode", "music", "sfx", "accept", "cancel"})
            focus.add(s);
        // launcher is focusable only in game, matching the button that drawOpts draws only then.
        if (inGame) focus.add("launcher");

        // Has to run after res is filled, because loadSettings chooses resIdx by matching the
        // stored line count against these entries.
        loadSettings();
    }

    /** Start (or resume) the menu music. */
    void resume() {
        // The player is built once and kept. If the asset cannot be opened or prepared, the field
        // returns to null and the next resume tries again.
        if (music == null) {
            try (android.content.res.AssetFileDescriptor fd = getContext()
                    .getAssets().openFd("launcher/menu_music.ogg")) {
                music = new android.media.MediaPlayer();
                music.setDataSource(fd.getFileDescriptor(),
                                    fd.getStartOffset(), fd.getLength());
                music.setLooping(true);
                music.prepare();
            } catch (Exception e) { music = null; }
        }
        if (music != null) {
            // The Music value of 0..10 is scaled to the player's 0..1 range.
            music.setVolume(music10 / 10f, music10 / 10f);
            music.start();
        }
    }

    void pause() {
        if (music != null && music.isPlaying()) music.pause();
    }

    void release() {
        if (music != null) { music.release(); music = null; }
    }

    /** Reload the settings and show the options page. */
    void reopen() {
        // Reloading drops edits that were never accepted and refreshes the saved snapshot before
        // the page is shown again.
        loadSettings();
        screen = 2;
        focusIndex = 0;
        invalidate();
    }

    /** Show a selection menu; cb gets the chosen index, -1 when cancelled. */
    void choose(String ttl, String msg, String[] items, int mark, IntConsumer cb) {
        // Title, message and items are translated here, so callers pass the English source text.
        choiceTitle = t(ttl);
        choiceMsg = msg == null ? null : t(msg);
        choiceItems = new String[items.length];
        for (int i = 0; i < items.length; ++i) choiceItems[i] = t(items[i]);
        // The highlight starts on the marked item, or on row 0 when mark is -1.
        choiceMark = mark; choiceSel = Math.max(0, mark); choiceCb = cb;
        invalidate();
    }

    private void choiceDone(int idx) {
        // The callback is taken and the list closed before the call, so a callback that opens a
        // new list through choose() keeps that new list on screen.
        IntConsumer cb = choiceCb;
        choiceItems = null; choiceCb = null;
        if (cb != null) cb.accept(idx);
        invalidate();
    }

    private void drawChoice(Canvas c) {
        // Clearing the targets registered underneath makes the list modal: only the full-screen
        // close box and the item rows can be hit while it is open.
        hitBox.clear(); hitDo.clear();
        Paint dim = new Paint(); dim.setColor(0xEE000000);
        c.drawRect(0, 0, MenuArt.W, MenuArt.H, dim);
        // Added first, so every item box added after it takes precedence in the reverse search
        // done by onTouchEvent.
        hit(0, 0, MenuArt.W, MenuArt.H, () -> choiceDone(-1)); // tap outside to close
        // The row pitch shrinks to fit the items into 720 units. With 4 items, 720 / 4 = 180 is
        // capped to 140; with 8 items the pitch is 90 and each bar is 82 tall.
        float rh = Math.min(140, 720f / Math.max(1, choiceItems.length));
        float bh = Math.min(132, rh - 8f);
        // bar centers sit at top+180+i*rh: the list starts higher as items
        // are added.
        float top = Math.max(60, 200 - (choiceItems.length - 2) * 30);
        art.text(c, choiceTitle, 0.7f, WHITE, 1170, top, SHADOW);
        if (choiceMsg != null)
            art.text(c, choiceMsg, 0.36f, ORANGE, 1170, top + 70, SHADOW);
        Bitmap hl = art.tex.get("settingsbackbut");
        for (int i = 0; i < choiceItems.length; ++i) {
            float cy = top + 180 + i * rh;
            boolean on = i == choiceSel;
            float bw = on ? 1010 : 920;
            float shownH = bh + (on ? 18 : 0);
            if (on && hl != null) { // tinted pill behind the selected item
                Paint tint = new Paint(Paint.FILTER_BITMAP_FLAG);
                tint.setColorFilter(new android.graphics.PorterDuffColorFilter(
                        FOCUS, android.graphics.PorterDuff.Mode.SRC_IN));
                c.drawBitmap(hl, null, new android.graphics.RectF(
                    1170 - bw / 2 - 14, cy - shownH / 2 - 12,
                    1170 + bw / 2 + 14, cy + shownH / 2 + 12), tint);
            }
            if (hl != null) art.image(c, hl, 1170 - bw / 2, cy - shownH / 2, bw, shownH);
            String label = (i == choiceMark ? "> " : "") + choiceItems[i]
                         + (i == choiceMark ? " <" : "");
            art.text(c, label, on ? 0.56f : 0.46f,
                     on ? WHITE : (i == choiceMark ? FOCUS : ORANGE),
                     1170, cy, SHADOW);
            final int idx = i;
            // The hit box keeps the normal bar height even when the row is enlarged. A first tap
            // on a row only highlights it, and a second tap on the same row confirms it.
            hit(710, cy - bh / 2, 1630, cy + bh / 2, () -> {
                if (choiceSel == idx) choiceDone(idx);
                else choiceSel = idx;
            });
        }
    }

    /** Show a blocking message bar; null hides it. */
    void showBusy(String text) { busy = text; invalidate(); }

    /** Go to the home carousel (true) or back to the title screen (false). */
    void gameChosen(boolean hasGame) {
        status = "";
        screen = hasGame ? 1 : 0;
        invalidate();
    }

    // -- settings file ----------------------------------------------

    private java.io.File file() { return new java.io.File(host.dataDir(), "port_settings.txt"); }

    /** key=value lines of port_settings.txt. */
    private java.util.Map<String, String> read() {
        // Insertion order is kept, and put on an existing key keeps its place, so saveSettings
        // writes keys back in the order they were read, with new keys after them.
        java.util.Map<String, String> kv = new java.util.LinkedHashMap<>();
        try {
            // If the file is missing or unreadable, the catch returns whatever was parsed so far,
            // usually an empty map, and every setting then takes its default.
            for (String ln : new String(java.nio.file.Files.readAllBytes(file().toPath()),
                                        java.nio.charset.StandardCharsets.UTF_8).split("\n")) {
                int eq = ln.indexOf('=');
                // Splits at the first '=', so a value may itself contain '='. Lines with no '=',
                // or with '=' as their first character, are skipped, and a later duplicate key
                // overwrites an earlier one.
                if (eq > 0) kv.put(ln.substring(0, eq).trim(), ln.substring(eq + 1).trim());
            }
        } catch (Exception ignored) {}
        return kv;
    }

    private static int get(java.util.Map<String, String> kv, String key, int def) {
        // A missing key makes parseInt receive null, which throws just as a malformed number does,
        // so both cases return def.
        try { return Integer.parseInt(kv.get(key)); } catch (Exception e) { return def; }
    }

    private void loadSettings() {
        java.util.Map<String, String> kv = read();
        // The pad is stored as an on/off flag plus a 0-based size. touch=1 with size=2 loads as 3
        // (L), and touch=0 loads as 0 (Off) whatever size holds.
        size = get(kv, "touch", 1) != 0 ? get(kv, "size", 1) + 1 : 0;
        // Only the language index is clamped to the LANGS range; the other rows take the stored
        // number as it is.
        rows[1] = Math.max(0, Math.min(LANGS.length - 1, get(kv, "lang", 0)));
        rows[2] = get(kv, "opacity", 1);
        rows[3] = get(kv, "stick", 0);
        rows[4] = get(kv, "runhold", 0);
        // vibration and padhides are stored as 1 for on, while their rows put On at value 0, so
        // the value is inverted on load and again on save.
        rows[5] = get(kv, "vibration", 1) != 0 ? 0 : 1;
        rows[6] = get(kv, "padhides", 1) != 0 ? 0 : 1;
        rows[7] = get(kv, "showfps", 0);
        // The leading space makes only a whole number match. Example: without it, a stored 440
        // would match an entry ending in 1440.
        String line = " " + get(kv, "lines", 720);
        resIdx = 0;
        // The last matching entry wins. If nothing matches, for example when the stored count
        // exceeds the screen's short side, resIdx stays 0, the largest entry.
        for (int i = 0; i < res.size(); ++i) if (res.get(i).endsWith(line)) resIdx = i;
        music10 = get(kv, "music", 10);
        sfx10 = get(kv, "sfx", 10);
        frameskip = get(kv, "frameskip", 1) != 0 ? 1 : 0;
        fsr = get(kv, "fsr", 0) != 0 ? 1 : 0;
        // Snapshots the loaded values, so cancel returns to what the file held.
        remember();
    }

    private void remember() {
        savedRows = rows.clone();
        savedSize = size;
        savedRes = resIdx;
        savedMusic = music10;
        savedSfx = sfx10;
        savedSkip = frameskip;
        savedFsr = fsr;
    }

    private void saveSettings() {
        // Reading the file first keeps the keys this menu does not edit, which are written back
        // unchanged.
        java.util.Map<String, String> kv = read();
        kv.put("touch", size > 0 ? "1" : "0");
        // This is the inverse of the load mapping: size 3 writes touch=1 and size=2, while size 0
        // writes touch=0 and size=0.
        kv.put("size", String.valueOf(Math.max(0, size - 1)));
        kv.put("opacity", String.valueOf(rows[2]));
        kv.put("lang", String.valueOf(rows[1]));
        kv.put("stick", String.valueOf(rows[3]));
        kv.put("runhold", String.valueOf(rows[4]));
        kv.put("vibration", rows[5] == 0 ? "1" : "0");
        kv.put("padhides", rows[6] != 0 ? "0" : "1");
        kv.put("showfps", String.valueOf(rows[7]));
        // Only the line count is stored; the width is rebuilt from the device aspect on the next
        // load.
        kv.put("lines", res.get(resIdx).split(" x ")[1]);
        kv.put("music", String.valueOf(music10));
        kv.put("sfx", String.valueOf(sfx10));
        kv.put("frameskip", String.valueOf(frameskip));
        kv.put("fsr", String.valueOf(fsr));
        StringBuilder out = new StringBuilder();
        for (var e : kv.entrySet()) out.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        // Write errors are swallowed, and remember() runs in either case.
        try (java.io.FileOutputStream fos = new java.io.FileOutputStream(file())) {
            fos.write(out.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
        remember();
    }

    /**
     * Boxes are in reference coordinates. Call order matters, because a tap goes to the last box
     * added that contains it.
     */
    private void hit(float x0, float y0, float x1, float y1, Runnable r) {
        hitBox.add(new android.graphics.RectF(x0, y0, x1, y1));
        hitDo.add(r);
    }

    /**
     * Set by onDraw and reused by onTouchEvent to map screen pixels back into the reference space.
     */
    private float scale = 1, offX, offY;

    @Override protected void onDraw(Canvas c) {
        // Always render in the fixed 2340x1080 space and fit-center that
        // onto the view: landscape fills edge to edge, portrait letterboxes.
        scale = Math.min(getWidth() / MenuArt.W, getHeight() / MenuArt.H);
        offX = (getWidth() - MenuArt.W * scale) / 2f;
        offY = (getHeight() - MenuArt.H * scale) / 2f;
        c.save();
        c.translate(offX, offY);
        c.scale(scale, scale);
        // Targets are rebuilt from scratch each frame, so only what the current screen draws can
        // be tapped.
        hitBox.clear();
        hitDo.clear();
        // Milliseconds since construction; this drives the title pulse, the art animation frames
        // and the carousel easing.
        long now = android.os.SystemClock.uptimeMillis() - startMs;
        if (screen == 0) drawTitle(c, now);
        else if (screen == 1) drawHome(c, now);
        else drawOpts(c);
        // Brand mark and channel link.
        art.image(c, "settingsbackbut", art.box("brand"));
        art.image(c, art.canal, 78, 968, 68, 68);
        art.text(c, "Sample Studio", 0.44f, WHITE, 335, 1003, SHADOW);
        // The footer mark is drawn and tappable on every screen; a tap opens an external page
        // through an ACTION_VIEW intent.
        hit(40, 960, 560, 1044, () -> getContext().startActivity(
            new android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse("https://www.youtube.com/@examplechannel"))));
        // The selection list and busy bar are drawn last so they cover the page; drawChoice also
        // replaces every target registered before it.
        if (choiceItems != null) drawChoice(c);
        if (busy != null) {
            Paint dim = new Paint();
            dim.setColor(0xC0000000);
            c.drawRect(0, 860, MenuArt.W, 960, dim);
            art.text(c, busy, 0.5f, WHITE, 1170, 912, SHADOW);
        }
        c.restore();
        // Schedules the next frame unconditionally, so the view redraws continuously, which keeps
        // the pulse, the art frames and the easing moving.
        postInvalidateOnAnimation();
    }

    // -- title screen ------------------------------------------------

    private void drawTitle(Canvas c, long now) {
        art.image(c, art.bgTitle, 0, 0, MenuArt.W, MenuArt.H);
        for (MenuArt.Draw d : art.frame(art.logo, now)) art.patches(c, d, 0);
        // Pulsing prompt.
        double breathe = 0.28 * Math.cos(now / 1600.0 * 2 * Math.PI);
        // The alpha is shifted into the top byte and then ORed with the RGB of the text and of the
        // shadow.
        int al = (int) ((0.72 + breathe) * 255) << 24;
        art.text(c, t("Select your Rayman Origins folder or .zip (Steam)"),
                 0.5f, al | 0x00F8F8F8, 1170, 858, al | 0x00200000);
        art.text(c, t("Your own copy is read in place, nothing is downloaded"),
                 0.30f, 0xFFE8D8C0, 1170, 948, SHADOW);
        if (!status.isEmpty())
            art.text(c, status, 0.36f, ORANGE, 1170, 1010, SHADOW);
        // Everything above the two lower text lines forms a single tap target.
        hit(0, 0, MenuArt.W, 940, this::titleGo);
    }

    private void titleGo() {
        // With game data present the title leads to the carousel; otherwise the host is asked to
        // pick files. Taps and the ok key both come here.
        if (host.hasGame()) { screen = 1; status = ""; }
        else host.pickFolder();
    }

    // -- home carousel -----------------------------------------------

    private void drawHome(Canvas c, long now) {
        art.image(c, art.bgMenu, 0, 0, MenuArt.W, MenuArt.H);

        // Frame delta in seconds, capped at 0.1 so a stall does not make the bars leap; the first
        // frame uses 0.
        float dt = lastMs == 0 ? 0 : Math.min(0.1f, (now - lastMs) / 1000f);
        lastMs = now;
        // Exponential ease: each frame closes min(1, dt * 14) of the remaining gap. At 60 fps, dt
        // is about 0.0167, which closes about 23 % per frame; any dt of 0.072 or more lands on sel
        // at once.
        pos += (sel - pos) * Math.min(1f, dt * 14f); // ease toward the selection
        // Snaps once the gap is under 0.002 slots so pos settles exactly on sel.
        if (Math.abs(sel - pos) < 0.002f) pos = sel;

        List<MenuArt.Draw> bars = art.frame(art.bars, now);
        // bars
        for (int i = 0; i < HOME.length; ++i) {
            // off is the bar's signed distance from the eased position, in slots; bars more than
            // 2.6 slots away are not drawn.
            float off = i - pos, ad = Math.abs(off);
            if (ad > 2.6f) continue;
            // The first three layers fade out over the first slot of distance, while layer 3 or 4
            // fades in as the bar leaves the centre. cross then fades everything from full at 2.0
            // slots to zero at 2.6, for example 0.5 at 2.3.
            float alpha = Math.max(0, 1f - ad), m = Math.min(1f, ad);
            float clipY = slotClip(off);
            float cross = ad > 2.0f ? Math.max(0, 1f - (ad - 2.0f) / 0.6f) : 1f;
            for (int k = 0; k < 3; ++k)
                art.patches(c, bars.get(k), clipY - bars.get(k).m[7], alpha);
            // Bars within 1.5 slots of the centre use layer 3, and farther bars use layer 4.
            int layer = ad < 1.5f ? 3 : 4;
            MenuArt.Draw d = bars.get(layer);
            art.patches(c, d, clipY - d.m[7], m * cross);
        }
        // labels on top: smaller and orange away from the selection
        for (int i = 0; i < HOME.length; ++i) {
            float off = i - pos, ad = Math.abs(off);
            if (ad > 2.6f) continue;
            // Label centre y comes from the same offset: off 0 gives 544, off 1 gives (1 + 0.3) /
            // 2 * 1080 + 4 = 706, and off -1 gives 382, so later entries sit lower.
            float cy = (1f - slotClip(off)) / 2f * MenuArt.H + 4f;
            float m = Math.min(1f, ad);
            float cross = ad > 2.0f ? Math.max(0, 1f - (ad - 2.0f) / 0.6f) : 1f;
            int al = (int) (255 * cross) << 24;
            // Text scale shrinks from 0.95 at the centre to 0.62 one slot away. Past half a slot
            // the colour turns orange, and the colour's alpha is replaced by the cross fade.
            art.text(c, t(HOME[i]), 0.95f - 0.33f * m,
                     al | (m < 0.5f ? WHITE : ORANGE) & 0x00FFFFFF,
                     1170, cy, al | 0x00200000);
            float hh = ad < 0.5f ? 80 : 48;
            final int v = i;
            // Only labels with cross above 0.5, meaning closer than 2.3 slots, can be tapped.
            // Tapping the selected label activates it, and tapping any other selects it.
            if (cross > 0.5f)
                hit(700, cy - hh, 1700, cy + hh,
                    () -> { if (v == sel) choose(); else sel = v; });
        }
        art.text(c, "Port 1.2 - 1.0.32504", 0.41f, WHITE, 2010, 974, SHADOW);
        if (!status.isEmpty())
            art.text(c, t(status), 0.42f, ORANGE, 1170, 1020, SHADOW);
    }

    private void choose() {
        // Matches the HOME label text; an entry not named here, which is the last one, quits.
        switch (HOME[sel]) {
            case "Play": host.play(); break;
            // focusIndex 0 puts focus on the size tabs.
            case "Options": screen = 2; focusIndex = 0; break;
            case "Game files": host.pickFolder(); break;
            default: host.quit();
        }
    }

    // -- options page ------------------------------------------------

    /** Visible row label: in-game the files row edits the button layout. */
    private String rowLabel(int i) {
        if (inGame && i == 8) return "Button layout";
        return ROWS[i][0];
    }

    private String rowValue(int i) {
        if (inGame && i == 8) return "Edit";
        // Language shows its LANGS name. Other rows show the value at rows[i] + 1, with rows[i]
        // clamped so the index stops at the last value. So Defaults always shows RESET, and an
        // out-of-range stored value shows the row's last value.
        return i == 1 ? LANGS[rows[1]] : ROWS[i][Math.min(rows[i], ROWS[i].length - 2) + 1];
    }

    private void drawOpts(Canvas c) {
        if (!inGame) art.image(c, art.bgMenu, 0, 0, MenuArt.W, MenuArt.H);
        String curFocus = focus.get(focusIndex);

        // Panel backgrounds; the sound panel and the buttons are moved down.
        String[][] panels = {
            {"settingscontrolsbg1", "ctrlhead"},
            {"settingscontrolsbg2", "ctrllabels"},
            {"settingscontrolsbg3", "ctrlvalues"},
            {"settingsdisplaybg", "display"},
            {"settingssoundbg", "sound"},
            {"settingsbackbut", "accept"},
            {"settingsbackbut", "cancel"}};
        for (String[] d : panels) {
            // moved adds 196 to element 1 of the box, and the slider boxes and knobs below get the
            // same 196 so they stay aligned with this panel.
            art.image(c, d[0], d[1].equals("sound") || d[1].equals("accept") || d[1].equals("cancel")
                    ? moved(art.box(d[1]), 196, 0) : art.box(d[1]));
        }
        Bitmap soundBg = art.tex.get("settingssoundbg");
        if (soundBg != null) art.image(c, soundBg, 1043.7f, 368, 930.7f, 272);

        // -- left column: touch controls + option rows ---------------
        art.text(c, t("Touch Controls"), 0.5f, WHITE, 771, 222, SHADOW);
        art.text(c, t("Size"), 0.42f, curFocus.equals("tabs") ? FOCUS : WHITE, 548, 274, SHADOW);
        for (int i = 0; i < SIZES.length; ++i) {
            boolean on = i == size;
            art.image(c, on ? "settingsplayerbutsel" : "settingsplayerbut",
                art.box(on ? "tabsel" : "tabs", i));
            art.text(c, t(SIZES[i]), 0.40f, on ? WHITE : 0xFFF8E8D8, 676 + i * 114, 274, SHADOW);
            final int v = i;
            // Tapping a tab selects that size at once and moves focus to the tabs row.
            hit(624 + i * 114, 250, 728 + i * 114, 296, () -> { focusIndex = 0; size = v; });
        }
        for (int i = 0; i < ROWS.length; ++i) {
            // Rows are 50.75 units apart starting at y = 362; label, field and the 50-unit hit
            // strip share that centre.
            float y = 362 + i * 50.75f;
            boolean curOn = curFocus.equals("row" + i);
            art.text(c, t(rowLabel(i)), 0.40f, curOn ? WHITE : ORANGE, 551, y, SHADOW);
            art.image(c, curOn ? "settingscontrolbutsel" : "settingscontrolbut",
                art.box(curOn ? "fieldsel" : "field", i));
            art.text(c, t(rowValue(i)), 0.33f, curOn ? WHITE : FIELD, 881, y, SHADOW);
            final int v = i;
            hit(444, y - 25, 1092, y + 25, () -> {
                // The first tap focuses the row; a tap on the focused row steps its value forward,
                // like the right key.
                if (focusIndex == v + 1) change(1); else focusIndex = v + 1;
            });
        }

        // -- right column -------------------------------------------
        art.text(c, t("Display Options"), 0.5f, WHITE, 1513, 220, SHADOW);
        boolean curRes = curFocus.equals("res");
        art.text(c, t("Resolution"), 0.42f, curRes ? FOCUS : WHITE, 1278, 297, SHADOW);
        art.image(c, "settingscontrolbutsel", art.box("resfield"));
        art.image(c, curRes ? "settingsarrowleftsel" : "settingsarrowleft", art.box("arrowl"));
        art.image(c, curRes ? "settingsarrowrightsel" : "settingsarrowright", art.box("arrowr"));
        art.text(c, res.get(resIdx), 0.47f, WHITE, 1624, 297, 0xFF503808);
        // Arrow taps focus res and step the list, with left moving toward larger entries and right
        // toward smaller ones, both wrapping.
        hit(1396, 256, 1520, 334, () -> { focusIndex = focus.indexOf("res"); change(-1); });
        hit(1700, 256, 1852, 334, () -> { focusIndex = focus.indexOf("res"); change(1); });

        boolean curSkip = curFocus.equals("frameskip");
        boolean curFsr = curFocus.equals("fsr");
        art.text(c, t("Frameskip"), 0.42f, curSkip ? FOCUS : WHITE, 1262, 372, SHADOW);
        // Frameskip reuses the FSR checkbox box shifted 310 units left.
        art.image(c, frameskip != 0 ? "settingswindowbutsel" : "settingswindowbut", movedX(art.box(frameskip != 0 ? "checkon" : "check"), -310));
        // A first tap focuses the option and a tap on the focused option toggles it; fsr below
        // works the same way.
        hit(1110, 330, 1540, 414, () -> { if (focusIndex == focus.indexOf("frameskip")) frameskip ^= 1; else focusIndex = focus.indexOf("frameskip"); });
        art.text(c, "FSR 1.0", 0.42f, curFsr ? FOCUS : WHITE, 1648, 372, SHADOW);
        art.image(c, fsr != 0 ? "settingswindowbutsel" : "settingswindowbut", art.box(fsr != 0 ? "checkon" : "check"));
        hit(1560, 330, 1880, 414, () -> { if (focusIndex == focus.indexOf("fsr")) fsr ^= 1; else focusIndex = focus.indexOf("fsr"); });

        // -- Mode presets --
        drawModes(c, curFocus.equals("mode"));

        art.text(c, t("Sound Options"), 0.5f, WHITE, 1509, 681, SHADOW);
        // -- volume sliders: Music, SFX --------------------------------
        for (int i = 0; i < 2; ++i) {
            String name = i == 0 ? "music" : "sfx";
            boolean curOn = curFocus.equals(name);
            float y = 751 + i * 72;
            art.text(c, t(i == 0 ? "Music Volume" : "SFX Volume"), 0.42f, curOn ? WHITE : ORANGE, 1305, y, SHADOW);
            art.image(c, curOn ? "settingssliderbgsel" : "settingssliderbg", moved(art.box(curOn ? "slidersel" : "slider", i), 196, 0));
            float fillFraction = (i == 0 ? music10 : sfx10) / 10f;
            Bitmap knob = art.tex.get(curOn ? "settingsslidersel" : "settingsslider");
            JSONArray knobBox = art.box("knob", i);
            if (knob != null && knobBox != null)
                art.image(c, knob, (float) (1474 + fillFraction * 346
                    - knobBox.optDouble(2) / 2 + 8), (float) knobBox.optDouble(1) + 196, (float) knobBox.optDouble(2), (float) knobBox.optDouble(3));
            // Tapping a slider only focuses it; the value moves with the left and right keys
            // through change.
            hit(1460, y - 30, 1860, y + 35, () -> {
                focusIndex = focus.indexOf(name);
            });
        }

        art.text(c, t("Accept"), 0.52f, curFocus.equals("accept") ? WHITE : ORANGE, 1324, 954, SHADOW);
        art.text(c, t("Cancel"), 0.52f, curFocus.equals("cancel") ? WHITE : ORANGE, 1703, 954, SHADOW);
        hit(1158, 916, 1490, 992, this::accept);
        hit(1544, 918, 1862, 990, this::cancel);

        if (inGame) {
            // Back to launcher button: the brand box shifted right.
            JSONArray b = art.box("brand"), sh = new JSONArray();
            for (int i = 0; i < 4; ++i) try {
                sh.put(i == 0 ? b.getDouble(0) + 1740 : b.getDouble(i));
            } catch (Exception ignored) { break; }
            art.image(c, "settingsbackbut", sh);
            art.text(c, t("Back to launcher"), 0.44f,
                     curFocus.equals("launcher") ? WHITE : ORANGE, 2040, 1003, SHADOW);
            hit(1780, 960, 2300, 1044, host::toLauncher);
        }
    }

    // -- box helpers --------------------------------------------------

    /** Copy of a box with its second value shifted by dy and its fourth by
     *  dh; null stays null. */
    private static JSONArray moved(JSONArray b, float dy, float dh) {
        JSONArray out = new JSONArray();
        if (b == null) return null;
        // Elements are read as doubles; a missing or non-numeric element ends the copy early,
        // returning the values gathered so far.
        for (int i = 0; i < 4; ++i) try {
            out.put(b.getDouble(i) + (i == 1 ? dy : i == 3 ? dh : 0));
        } catch (Exception e) { return out; }
        return out;
    }

    /** Copy of a box with its first value shifted by dx; null stays null. */
    private static JSONArray movedX(JSONArray b, float dx) {
        JSONArray out = new JSONArray();
        if (b == null) return null;
        for (int i = 0; i < 4; ++i) try {
            out.put(b.getDouble(i) + (i == 0 ? dx : 0));
        } catch (Exception e) { return out; }
        return out;
    }

    /** Mode label and the preset buttons. */
    private void drawModes(Canvas c, boolean cur) {
        int mode = mode(), n = MODES.length;
        art.text(c, t("Mode"), 0.5f, cur ? FOCUS : WHITE, 1509, 452, SHADOW);
        if (mode < 0) art.text(c, t("Custom"), 0.32f, FOCUS, 1800, 452, SHADOW);
        if (inGame) {
            // The note is highlighted once the chosen resolution differs from the one last loaded
            // or saved.
            boolean resChanged = resIdx != savedRes;
            art.text(c, t("Restart the game to apply the mode"), 0.25f,
                     resChanged ? FOCUS : 0xFFF8D8B8, 1509, 494,
                     resChanged ? SHADOW : 0);
        }
        // In game the buttons sit 10 units lower, below that note.
        float top = inGame ? 480 : 470;
        for (int i = 0; i < n; ++i) {
            // Buttons are 138 wide on a 147 pitch from x = 1145, so Max spans 1733 to 1871. The
            // tap area is the middle 85 units of each 150-tall button.
            float bx = 1145 + i * 147;
            boolean on = i == mode;
            Bitmap d = art.tex.get(on ? "settingsplayerbutsel" : "settingsplayerbut");
            if (d != null) art.image(c, d, bx, top, 138, 150);
            art.text(c, t(MODES[i]), 0.33f, on ? WHITE : 0xFF5A1408,
                     bx + 69, 71.484375f + top - 1, on ? SHADOW : 0);
            final int v = i;
            hit(bx, top + 30, bx + 138, top + 115, () -> {
                focusIndex = focus.indexOf("mode");
                setMode(v);
            });
        }
    }

    // -- changes --------------------------------------------------------

    private void change(int dir) {
        String name = focus.get(focusIndex);
        // The four sizes wrap both ways: Off stepped left gives L, and the + 4 keeps the operand
        // positive before %.
        if (name.equals("tabs")) size = (size + dir + 4) % 4;
        else if (name.startsWith("row")) {
            int v = Integer.parseInt(name.substring(3));
            // Defaults sets every row to 0, language included, except opacity, which becomes 1 (75
            // %). It also sets size M, the third-largest resolution (or the smallest when fewer
            // exist), full volumes, frameskip on and FSR off. Nothing is written until accept.
            if (v == 0) { // defaults
                size = 2;
                java.util.Arrays.fill(rows, 0);
                rows[2] = 1;
                resIdx = Math.min(2, res.size() - 1);
                sfx10 = music10 = 10;
                frameskip = 1;
                fsr = 0;
            } else if (v == 8) { // in-game: button layout, else pick the game files
                if (inGame) host.editLayout(); else host.pickFolder();
            }
            else { int n = v == 1 ? LANGS.length : ROWS[v].length - 1;
                   rows[v] = (rows[v] + dir + n) % n; }
        } else if (name.equals("res")) resIdx = (resIdx + dir + res.size()) % res.size();
        else if (name.equals("frameskip")) frameskip ^= 1;
        else if (name.equals("fsr")) fsr ^= 1;
        else if (name.equals("mode"))
            setMode(((mode() >= 0 ? mode() : 2) + dir + MODES.length) % MODES.length);
        else if (name.equals("music")) {
            music10 = Math.max(0, Math.min(10, music10 + dir));
            // Music volume is applied live, and cancel sets it back; sfx below is only stored.
            if (music != null) music.setVolume(music10 / 10f, music10 / 10f);
        }
        else if (name.equals("sfx")) sfx10 = Math.max(0, Math.min(10, sfx10 + dir));
        else if (name.equals("accept")) accept();
        else if (name.equals("cancel")) cancel();
        else if (name.equals("launcher")) host.toLauncher();
    }

    /** Write the settings and leave the page. */
    private void accept() {
        saveSettings();
        status = "Settings saved";
        // status appears on the home screen once the page is left.
        if (inGame) host.closeMenu(); else screen = 1;
    }

    /** Discard unconfirmed edits, then leave the options page. */
    private void cancel() {
        System.arraycopy(savedRows, 0, rows, 0, rows.length);
        size = savedSize;
        resIdx = savedRes;
        music10 = savedMusic;
        sfx10 = savedSfx;
        frameskip = savedSkip;
        fsr = savedFsr;
        if (music != null) music.setVolume(music10 / 10f, music10 / 10f);
        status = "";
        if (inGame) host.closeMenu(); else screen = 1;
    }

    // -- input ------------------------------------------------------

    @Override public boolean onTouchEvent(MotionEvent e) {
        // Only finger-up counts, so each tap fires once, and while busy is set every touch is
        // swallowed. Returning true keeps the whole gesture coming to this view.
        if (e.getActionMasked() != MotionEvent.ACTION_UP || busy != null) return true;
        // map the touch back into the fixed-space coordinates the boxes use
        float tx = (e.getX() - offX) / scale, ty = (e.getY() - offY) / scale;
        // Reverse order, so the box added last, which was drawn on top, wins.
        for (int i = hitBox.size() - 1; i >= 0; --i)
            if (hitBox.get(i).contains(tx, ty)) { hitDo.get(i).run(); break; }
        invalidate();
        return true;
    }

    /** Handle a menu key; returns false for keys the menu doesn't use. */
    boolean key(KeyEvent e) {
        String a = null;
        switch (e.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP: case KeyEvent.KEYCODE_W:
                a = "up"; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: case KeyEvent.KEYCODE_S:
                a = "down"; break;
            case KeyEvent.KEYCODE_DPAD_LEFT: case KeyEvent.KEYCODE_A:
                a = "left"; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: case KeyEvent.KEYCODE_D:
                a = "right"; break;
            case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_SPACE: case KeyEvent.KEYCODE_ENTER:
                a = "ok"; break;
            case KeyEvent.KEYCODE_BUTTON_B: case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_BACK:
                a = "back"; break;
            case KeyEvent.KEYCODE_BUTTON_START:
                a = "ok"; break;
        }
        if (a == null) return false;
        // Only key-down acts, but mapped keys return true on both down and up, so the caller sees
        // both as handled.
        if (e.getAction() == KeyEvent.ACTION_DOWN && busy == null) {
            // An open selection list takes every key; up and down stop at the ends instead of
            // wrapping.
            if (choiceItems != null) {
                if (a.equals("down")) choiceSel = Math.min(choiceItems.length - 1, choiceSel + 1);
                else if (a.equals("up")) choiceSel = Math.max(0, choiceSel - 1);
                else if (a.equals("ok")) choiceDone(choiceSel);
                else if (a.equals("back")) choiceDone(-1);
            } else if (screen == 0) {
                if (a.equals("ok")) titleGo(); else if (a.equals("back")) host.quit();
            } else if (screen == 1) {
                // The carousel stops at its ends, and back returns to the title.
                if (a.equals("down") && sel < HOME.length - 1) sel++;
                else if (a.equals("up") && sel > 0) sel--;
                else if (a.equals("ok")) choose();
                else if (a.equals("back")) screen = 0;
            } else {
                // Up and down walk the focus list, ok acts like right, and the only other action,
                // back, cancels.
                if (a.equals("down")) focusIndex = Math.min(focus.size() - 1, focusIndex + 1);
                else if (a.equals("up")) focusIndex = Math.max(0, focusIndex - 1);
                else if (a.equals("right") || a.equals("ok")) change(1);
                else if (a.equals("left")) change(-1);
                else cancel();
            }
            invalidate();
        }
        return true;
    }

    // -- math ------------------------------------------------------

    /** Carousel offset of a bar at relative position off (slots). */
    private static float slotClip(float off) {
        // Linear map: each slot of distance shifts the value by 0.3, which drawHome turns into 162
        // units of label y per slot.
        return off * -0.3f;
    }
}
