/*
 * Launcher activity that finds the game files, prepares them and starts GameActivity. It uses
 * GameMenu when MenuArt reports art and GameMenu builds without throwing; otherwise it uses a
 * D-pad list built in code. The chosen game path is kept in the "launcher" preferences under
 * "game". Every picker starts with startActivityForResult, and onActivityResult routes the result
 * by request code and by which UI is active. Zip extraction, driver downloads and packing run on
 * background threads and post results back to the UI thread. The busy and making flags block
 * overlapping work while that happens.
 */
package io.github.obleno.raymanpc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// Screen shown before the game: the art menu when available, else a D-pad list.
public class LauncherActivity extends Activity {

    /**
     * Request codes tell onActivityResult which picker returned, so each must be distinct.
     */
    private static final int REQ_FOLDER = 1, REQ_ZIP = 2, REQ_DRIVER = 3;
    private static final int REQ_SAVE_EXPORT = 4, REQ_SAVE_IMPORT = 5;

    private MenuStyle st;
    private LinearLayout menu;
    private TextView heading, status, description;
    private ProgressBar progress;
    /**
     * items, actions and descriptions are parallel lists: add appends to all three, so one index
     * names the same menu entry in each.
     */
    private final List<TextView> items = new ArrayList<>();
    private final List<Runnable> actions = new ArrayList<>();
    private final List<String> descriptions = new ArrayList<>();
    /**
     * Index of the highlighted entry in the fallback list; select keeps it within the list.
     */
    private int selected;
    /**
     * Set only during a fallback zip import; while set, keys pass to the system, clicks only move
     * the highlight, and onResume does not rebuild the menu.
     */
    private boolean busy;
    // Set while the light copy is being made or a .zip is being imported.
    private boolean making;
    /**
     * When non-null the art menu is in use, and most result handlers update it instead of the
     * fallback views.
     */
    private GameMenu gameMenu;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        st = new MenuStyle(this);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Passes the data folder and the shorter screen side in pixels; a 1080x2400 screen gives
        // 1080.
        GpuTier.applyDefault(dataDir(), Math.min(dm.widthPixels, dm.heightPixels));
        GameMenu gameMenu = null;
        // If art is missing or building GameMenu throws, gameMenu stays null and the built layout
        // is shown instead.
        if (MenuArt.available(this)) {
            try {
                // Host callbacks route the art menu's actions back into this activity.
                gameMenu = new GameMenu(this, MenuArt.load(this), new GameMenu.Host() {
                    @Override public boolean hasGame() { return isGame(gameDir()); }
                    @Override public void pickFolder() { LauncherActivity.this.pickFiles(); } // folder|zip|driver|save
                    @Override public void play() { LauncherActivity.this.play(); }
                    @Override public void quit() { finishAndRemoveTask(); }
                    @Override public File dataDir() { return LauncherActivity.this.dataDir(); }
                });
            } catch (Exception e) { gameMenu = null; }
        }
        // The field is assigned only after the try, so a failed build leaves it null.
        this.gameMenu = gameMenu;
        if (gameMenu != null) setContentView(gameMenu); else setContentView(build());
        hideBars();
    }

    @Override protected void onResume() {
        super.onResume();
        hideBars();
        boolean autoPlay = false;
        // A "game" extra on the launching intent seeds the game path; the folder listing is logged
        // to help check why a path was or was not accepted.
        String adbGame = getIntent() == null ? null : getIntent().getStringExtra("game");
        if (adbGame != null) Log.i("RaymanLauncher", "adb game " + adbGame + " -> " + isGame(adbGame) + " (" + java.util.Arrays.toString(new File(adbGame).list()) + ")");
        if (adbGame != null && isGame(adbGame)) {
            // The seed is stored only if the folder holds the game executable.
            prefs().edit().putString("game", adbGame).apply();
            // The "play" extra asks for an immediate launch once the menu has been refreshed.
            autoPlay = getIntent().getBooleanExtra("play", false);
            // Consume the adb seed so it cannot override an in-app import/play
            // after the launcher returns to the foreground.
            setIntent(new Intent());
        }
        if (gameMenu != null) {
            gameMenu.resume();
        } else if (!busy) {
            showMenu();
        }
        // Runs after the menu is refreshed, so play sees the newly stored path.
        if (autoPlay) play();
    }

    @Override protected void onPause() {
        super.onPause();
        if (gameMenu != null) gameMenu.pause();
    }

    @Override protected void onDestroy() {
        if (gameMenu != null) gameMenu.release();
        super.onDestroy();
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // Replacing the intent lets onResume read the extras of the newest launch instead of the
        // first one.
        setIntent(i);
    }

    private SharedPreferences prefs() { return getSharedPreferences("launcher", MODE_PRIVATE); }

    /**
     * Returns an empty string when nothing was chosen, and isGame rejects that.
     */
    String gameDir() { return prefs().getString("game", ""); }

    /**
     * Called often; mkdirs is repeated each time and its result is ignored, so an existing folder
     * is fine.
     */
    File dataDir() {
        File d = new File(getExternalFilesDir(null), "data");
        d.mkdirs();
        return d;
    }

    /**
     * A folder counts as the game only if it directly lists "Rayman Origins.exe", compared
     * case-insensitively. Subfolders are not searched, and an unreadable or missing folder gives
     * false.
     */
    static boolean isGame(String dir) {
        if (dir == null || dir.isEmpty()) return false;
        String[] files = new File(dir).list();
        if (files == null) return false;
        for (String f : files) if (f.equalsIgnoreCase("Rayman Origins.exe")) return true;
        return false;
    }

    // --- UI ---------------------------------------------------------------
    // Fallback layout: full-screen art as backdrop, menu on the left half,
    // soft vignette so text always reads.

    private View build() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        // getIdentifier returns 0 when the drawable does not exist, so the backdrop and logo are
        // optional.
        int art = getResources().getIdentifier("launcher_bg", "drawable", getPackageName());
        if (art != 0) {
            ImageView bg = new ImageView(this);
            bg.setImageResource(art);
            bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            root.addView(bg, match());
        }
        View vignette = new View(this);
        // The gradient is nearly opaque on the left under the menu and fades toward the right.
        vignette.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[] { 0xEB000000, 0xAA000000, 0x28000000 }));
        root.addView(vignette, match());

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(st.dp(36), st.dp(18), 0, st.dp(14));
        int logo = getResources().getIdentifier("launcher_logo", "drawable", getPackageName());
        if (logo != 0) {
            ImageView img = new ImageView(this);
            img.setImageResource(logo);
            img.setAdjustViewBounds(true);
            img.setScaleType(ImageView.ScaleType.FIT_START);
            col.addView(img, new LinearLayout.LayoutParams(st.dp(190), st.dp(92)));
        }
        // Heading text and visibility are set by showMenu each time the list is rebuilt.
        heading = st.heading("");
        col.addView(heading, wrap(6));
        menu = new LinearLayout(this);
        menu.setOrientation(LinearLayout.VERTICAL);
        col.addView(menu, wrap(8));
        description = st.text("", 13, 0xFFFFFFFF, st.plain);
        description.setLineSpacing(st.dp(2), 1f);
        description.setPadding(st.dp(18), 0, 0, 0);
        col.addView(description, wrap(12));
        root.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        // Footer pinned to the bottom; it holds the status line, the progress bar and the hint
        // bar.
        LinearLayout foot = new LinearLayout(this);
        foot.setOrientation(LinearLayout.VERTICAL);
        foot.setPadding(st.dp(54), 0, st.dp(24), st.dp(10));
        status = st.text("", 13, MenuStyle.ORANGE, st.plain);
        foot.addView(status, wrap(4));
        progress = st.progress();
        // The progress bar stays hidden until importZip shows it and feeds it per-mille values.
        progress.setVisibility(View.GONE);
        foot.addView(progress, new LinearLayout.LayoutParams(st.dp(360), st.dp(10)));
        LinearLayout hint = st.hintBar();
        hint.addView(st.hint("Confirm"));
        hint.addView(st.hint("Back"));
        LinearLayout.LayoutParams h = wrap(10);
        h.gravity = Gravity.CENTER_HORIZONTAL;
        foot.addView(hint, h);
        root.addView(foot, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return root;
    }

    /**
     * The list is rebuilt from scratch on every call. It offers Play only when the stored path
     * passes isGame, and otherwise only the selection entries.
     */
    private void showMenu() {
        items.clear();
        actions.clear();
        descriptions.clear();
        menu.removeAllViews();
        String dir = gameDir();
        if (isGame(dir)) {
            heading.setVisibility(View.GONE);
            add("Play", this::play, "Game: " + dir + "\nYour own Steam copy, recompiled to run natively.");
            add("Change game files", this::pickFolder, "Select another copy of the game folder.");
            add("Import .zip", this::pickZip, "Extract a .zip of the game folder into the app (needs twice its size free).");
        } else {
            heading.setVisibility(View.VISIBLE);
            heading.setText("SELECT GAME FILES");
            add("Select game folder", this::pickFolder, "Copy your Rayman Origins folder (with GameData) to the phone,\nthen select it here (it is read in place).");
            add("Import .zip", this::pickZip, "Or a .zip of that folder: it is extracted into the app.");
        }
        // Keep the cursor within range when the menu's contents change.
        select(Math.min(selected, items.size() - 1));
    }

    private void add(String label, Runnable action, String desc) {
        TextView item = st.item(label);
        // The captured index equals the item's position in all three lists, because showMenu
        // clears them together before adding.
        int index = items.size();
        item.setOnClickListener(v -> {
            select(index);
            // A click always moves the highlight, but the action runs only when no import is in
            // progress.
            if (!busy) action.run();
        });
        items.add(item);
        actions.add(action);
        descriptions.add(desc);
        menu.addView(item, wrap(2));
    }

    private void select(int i) {
        if (items.isEmpty()) return;
        // Clamped without wrap-around: pressing up at index 0 keeps 0, and pressing down past the
        // last entry stays on the last.
        selected = Math.max(0, Math.min(i, items.size() - 1));
        for (int k = 0; k < items.size(); k++) st.select(items.get(k), k == selected);
        description.setText(descriptions.get(selected));
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // The art menu gets every key first; unconsumed keys go to the default dispatch.
        if (gameMenu != null) return gameMenu.key(event) || super.dispatchKeyEvent(event);
        // Only key-down events drive the list, and every key passes through while busy.
        if (event.getAction() != KeyEvent.ACTION_DOWN || busy) return super.dispatchKeyEvent(event);
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP: select(selected - 1); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN: select(selected + 1); return true;
            case KeyEvent.KEYCODE_ENTER: case KeyEvent.KEYCODE_BUTTON_A:
            // Enter, the A button and D-pad center all run the highlighted entry's action.
            case KeyEvent.KEYCODE_DPAD_CENTER: actions.get(selected).run(); return true;
            default: return super.dispatchKeyEvent(event);
        }
    }

    /** Reading the game folder in place needs all-files access; without it,
     *  opens the settings page to grant it and returns false. */
    private boolean storageAllowed() {
        if (Environment.isExternalStorageManager()) return true;
        if (status != null) status.setText("Allow \"access to all files\" so the game folder can be read in place, then come back.");
        try {
            // Tries the app's own all-files-access page first; if no activity handles it, opens
            // the general list.
            startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
        }
        // Returns false even after opening settings; the user must repeat the action after
        // granting access.
        return false;
    }

    void pickFolder() {
        if (!storageAllowed()) return;
        // The picked tree URI is later turned into a plain file path by treeToPath, so the folder
        // is read through the file system rather than through the document provider.
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_FOLDER);
    }

    private void pickFiles() {
        // The fallback UI has no chooser, so only the folder picker is offered.
        if (gameMenu == null) { pickFolder(); return; }
        String[] ops = { "Game folder", ".zip file", "GPU driver", "Save game" };
        // Choice indexes follow the order of ops; any other value, such as a dismissal, does
        // nothing.
        gameMenu.choose("Game files", null, ops, -1, i -> {
            if (i == 0) pickFolder();
            else if (i == 1) pickZip();
            else if (i == 2) pickDriver();
            else if (i == 3) pickSave();
        });
    }

    /**
     * Scans slots 0 to 2. A slot can be exported when its save reads back as data, and restored
     * when a backup file exists for it.
     */
    private void pickSave() {
        File data = dataDir();
        java.util.List<Integer> exportable = new java.util.ArrayList<>();
        java.util.List<Integer> restorable = new java.util.ArrayList<>();
        for (int i = 0; i < 3; i++) {
            if (SaveTransfer.read(SaveTransfer.file(data, i)) != null) exportable.add(i);
            if (SaveTransfer.backup(data, i).isFile()) restorable.add(i);
        }
        // ops and actions are parallel lists. "Import save" is always added, so the chooser is
        // never empty.
        java.util.List<String> ops = new java.util.ArrayList<>();
        java.util.List<Runnable> actions = new java.util.ArrayList<>();
        if (!exportable.isEmpty()) {
            ops.add("Export save");
            actions.add(() -> {
                // With one save it is exported directly; with several, a chooser lists them by
                // label first.
                if (exportable.size() == 1) {
                    exportSlot(exportable.get(0));
                    return;
                }
                String[] slots = new String[exportable.size()];
                for (int i = 0; i < slots.length; i++) slots[i] = slotLabel(exportable.get(i));
                gameMenu.choose("Export save", null, slots, -1, choice -> {
                    if (choice >= 0) exportSlot(exportable.get(choice));
                });
            });
        }
        ops.add("Import save");
        actions.add(() -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, REQ_SAVE_IMPORT);
        });
        if (!restorable.isEmpty()) {
            ops.add("Restore the previous save");
            actions.add(() -> {
                // The game process is stopped before its save files are overwritten.
                stopGame();
                boolean restored = true;
                // Every restorable slot is attempted; &= keeps going after a failure, and the
                // toast reports failure if any slot failed.
                for (int slot : restorable) restored &= SaveTransfer.restore(data, slot);
                toast(gameMenu.text(restored ? "Previous save restored" : "The save could not be written"));
            });
        }
        // The description is "No save yet" with no saves and that slot's label with one. With
        // several it is null, and the slots are listed in the export chooser instead.
        String desc = exportable.isEmpty() ? "No save yet"
            : exportable.size() == 1 ? slotLabel(exportable.get(0)) : null;
        gameMenu.choose("Save game", desc, ops.toArray(new String[0]), -1, choice -> {
            if (choice >= 0) actions.get(choice).run();
        });
    }

    private void exportSlot(int slot) {
        // The slot is kept in preferences because the file is written later in onActivityResult,
        // which reads it back with 0 as the default.
        prefs().edit().putInt("exportSlot", slot).apply();
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/octet-stream");
        // Suggests SaveTransfer's file name for the slot as the new document's title.
        intent.putExtra(Intent.EXTRA_TITLE, SaveTransfer.name(slot));
        startActivityForResult(intent, REQ_SAVE_EXPORT);
    }

    private String slotLabel(int slot) {
        byte[] data = SaveTransfer.read(SaveTransfer.file(dataDir(), slot));
        // Slots are shown 1-based, so slot 0 reads "File 1", followed by the summary when the save
        // can be read.
        return gameMenu.text("File") + " " + (slot + 1) + (data == null ? "" : ": " + saveSummary(data));
    }

    private String saveSummary(byte[] data) {
        return SaveTransfer.summary(data, gameMenu.text("Teeth"));
    }

    /** Kills the game process before a save file is replaced. */
    private void stopGame() {
        android.app.ActivityManager manager = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
        java.util.List<android.app.ActivityManager.RunningAppProcessInfo> processes =
            manager == null ? null : manager.getRunningAppProcesses();
        if (processes == null) return;
        // The game runs in a separate process named "<package>:game", which is looked up among
        // this app's running processes.
        String gameProcess = getPackageName() + ":game";
        for (android.app.ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(gameProcess)) {
                android.os.Process.killProcess(process.pid);
                // Waits 300 ms on the calling thread after each kill so the process can end before
                // files are replaced.
                try { Thread.sleep(300); } catch (InterruptedException ignored) {}
            }
        }
    }

    private void pickDriver() {
        // active is the selected driver folder, or null when the system driver is used.
        String active = GpuDrivers.selected(this);
        String failed = GpuDrivers.failed(this);
        java.util.List<String> ops = new java.util.ArrayList<>();
        java.util.List<Runnable> actions = new java.util.ArrayList<>();
        ops.add("System driver (Turnip off)");
        actions.add(() -> {
            GpuDrivers.useSystem(this);
            toast(gameMenu.text("System driver"));
        });
        // current tracks which option to highlight. It stays 0, the system entry, unless an
        // installed folder matches the active one; for ops [System, A, B] with B active it becomes
        // 2.
        int current = 0;
        for (String folder : GpuDrivers.installedFolders(this)) {
            if (folder.equals(active)) current = ops.size();
            ops.add(GpuDrivers.displayName(this, folder));
            actions.add(() -> {
                GpuDrivers.use(this, folder);
                toast(GpuDrivers.displayName(this, folder));
            });
        }
        // Catalog drivers that are not installed yet are offered as downloads.
        for (GpuDrivers.Known driver : GpuDrivers.CATALOG) {
            if (GpuDrivers.installed(this, driver.folder)) continue;
            ops.add(gameMenu.text("Download") + ": " + driver.name);
            actions.add(() -> {
                String progress = gameMenu.text("Downloading") + " " + driver.name;
                gameMenu.showBusy(progress);
                // The download runs off the UI thread. Each progress text is posted back to the
                // busy overlay, and showBusy(null) hides the overlay at the end.
                new Thread(() -> {
                    String error = GpuDrivers.download(this, driver,
                        text -> runOnUiThread(() -> gameMenu.showBusy(progress + "  " + text)));
                    // A null error means success, and then the driver's name is shown.
                    runOnUiThread(() -> { gameMenu.showBusy(null); toast(error == null ? driver.name : error); });
                }).start();
            });
        }
        ops.add("Import driver (.zip)");
        actions.add(() -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/zip");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]
                { "application/zip", "application/x-zip-compressed", "application/octet-stream" });
            startActivityForResult(intent, REQ_DRIVER);
        });
        String desc = failed == null ? null : "The last driver did not work; the system driver was used.";
        // The highlight starts on the active driver, or on the system entry when none is active.
        gameMenu.choose("GPU driver", desc, ops.toArray(new String[0]), active == null ? 0 : current, choice -> {
            if (choice >= 0) actions.get(choice).run();
        });
    }

    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

    private void pickZip() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        // Filter on MIME, not ".zip" name: some providers report x-zip/octet.
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]
            { "application/zip", "application/x-zip-compressed", "application/octet-stream" });
        startActivityForResult(intent, REQ_ZIP);
    }

    /**
     * Maps a tree document id of the form "volume:sub" to a file path. "primary:Games/Rayman"
     * becomes the external storage path plus "/Games/Rayman", and "CARD:Rayman" becomes
     * "/storage/CARD/Rayman". An id with no colon, or with an empty part after it, gives the
     * volume root.
     */
    static String treeToPath(Uri treeUri) {
        String docId = DocumentsContract.getTreeDocumentId(treeUri);
        int sep = docId.indexOf(':');
        String volume = sep < 0 ? docId : docId.substring(0, sep);
        String sub = sep < 0 ? "" : docId.substring(sep + 1);
        String root = volume.equalsIgnoreCase("primary")
            ? Environment.getExternalStorageDirectory().getPath()
            : "/storage/" + volume;
        return sub.isEmpty() ? root : root + "/" + sub;
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Cancelled pickers and results without a URI are ignored for every request.
        if (res != RESULT_OK || data == null || data.getData() == null) return;
        if (req == REQ_FOLDER && gameMenu != null) {
            String path = treeToPath(data.getData());
            if (isGame(path)) {
                prefs().edit().putString("game", path).apply();
                // With the art menu, a valid folder is packed into the light copy before the menu
                // is told the game was chosen.
                makeLight(() -> gameMenu.gameChosen(true));
            } else {
                gameMenu.gameChosen(false);
            }
        } else if (req == REQ_FOLDER) {
            String path = treeToPath(data.getData());
            if (isGame(path)) {
                prefs().edit().putString("game", path).apply();
                status.setText("");
                // Resets the highlight to the first entry, Play, in the rebuilt list.
                selected = 0;
                showMenu();
            } else {
                status.setText("Rayman Origins.exe is not in " + path + ". Select the game's own folder.");
            }
        } else if (req == REQ_DRIVER && gameMenu != null) {
            Uri uri = data.getData();
            gameMenu.showBusy(gameMenu.text("GPU driver"));
            // The driver zip is imported off the UI thread, and the outcome is reported by toast.
            new Thread(() -> {
                String error = GpuDrivers.importZip(this, uri);
                runOnUiThread(() -> {
                    gameMenu.showBusy(null);
                    toast(error == null ? gameMenu.text("GPU driver") + " OK" : error);
                });
            }).start();
        } else if (req == REQ_SAVE_EXPORT && gameMenu != null) {
            Uri uri = data.getData();
            // Reads the slot stored by exportSlot; if that save cannot be read, the failure
            // message is shown and nothing is written.
            byte[] bytes = SaveTransfer.read(SaveTransfer.file(dataDir(), prefs().getInt("exportSlot", 0)));
            toast(gameMenu.text(bytes != null && SaveTransfer.write(getContentResolver(), uri, bytes)
                ? "Save exported" : "The save could not be written"));
        } else if (req == REQ_SAVE_IMPORT && gameMenu != null) {
            // Returns null when the picked file is not recognised as a save; otherwise it gives
            // the slot and data.
            SaveTransfer.Found found = SaveTransfer.read(getContentResolver(), data.getData());
            if (found == null) {
                toast(gameMenu.text("This is not a Rayman Origins save"));
                return;
            }
            // If the slot already holds a save, the prompt asks to replace it.
            boolean replace = SaveTransfer.file(dataDir(), found.slot).isFile();
            gameMenu.choose(replace ? "Replace your save with this one?" : "Import save",
                gameMenu.text("File") + " " + (found.slot + 1) + ": " + saveSummary(found.data),
                new String[] { "Accept", "Cancel" }, -1, choice -> {
                // Only "Accept", index 0, installs the save; Cancel or any other choice does
                // nothing.
                if (choice != 0) return;
                stopGame();
                toast(gameMenu.text(SaveTransfer.install(dataDir(), found.slot, found.data)
                    ? "Save imported" : "The save could not be written"));
            });
        } else if (req == REQ_ZIP && gameMenu != null) {
            importZipGame(data.getData());
        } else if (req == REQ_ZIP) {
            importZip(data.getData());
        }
    }

    private void importZip(Uri uri) {
        busy = true;
        progress.setVisibility(View.VISIBLE);
        // Fallback imports always extract into the fixed "game" folder in the app's storage.
        File dst = new File(getExternalFilesDir(null), "game");
        new Thread(() -> {
            String error = ZipImport.extract(this, uri, dst, (done, total, name) ->
                runOnUiThread(() -> {
                    // Per-mille progress: 250 done of 1000 gives 250, and an unknown total of 0
                    // shows 0.
                    progress.setProgress(total > 0 ? (int) (done * 1000 / total) : 0);
                    status.setText("Extracting " + name);
                }));
            runOnUiThread(() -> {
                busy = false;
                progress.setVisibility(View.GONE);
                // gameRoot looks inside the extracted files for the folder holding the executable,
                // and is skipped after an extraction error.
                String game = error == null ? ZipImport.gameRoot(dst) : null;
                if (game != null) {
                    prefs().edit().putString("game", game).apply();
                    status.setText("Imported.");
                } else {
                    status.setText(error != null ? error : "Rayman Origins.exe was not found in the .zip.");
                }
                // The list is rebuilt whether or not the import worked, so it reflects the stored
                // path.
                selected = 0;
                showMenu();
            });
        }).start();
    }

    /** Extracts a .zip into the app and makes the light copy from it, unless
     *  the .zip already holds a light copy, which is moved into place. */
    private void importZipGame(Uri uri) {
        // Ignored while another import or packing run is in progress.
        if (making) return;
        making = true;
        File raw = new File(getExternalFilesDir(null), "game_import");
        File light = new File(getExternalFilesDir(null), "game_lite");
        String label = gameMenu.text("Importing the .zip");
        gameMenu.showBusy(label);
        new Thread(() -> {
            // Clears leftovers of an earlier import before extracting.
            Packer.deleteAll(raw);
            String error = ZipImport.extract(this, uri, raw, (done, total, name) ->
                runOnUiThread(() -> gameMenu.showBusy(label + (total > 0 ? "  " + done * 100 / total + "%" : ""))));
            String root = error == null ? ZipImport.gameRoot(raw) : null;
            if (error == null && root == null) error = "Rayman Origins.exe was not found in the .zip.";
            boolean alreadyLight = root != null && Packer.isLight(root);
            if (alreadyLight) {
                Packer.deleteAll(light);
                // An already light copy is moved to game_lite by rename. On failure the error is
                // reported, and the raw folder is removed either way.
                if (!new File(root).renameTo(light)) error = "Could not move the imported files.";
                Packer.deleteAll(raw);
            } else if (error != null) {
                Packer.deleteAll(raw);
            }
            String finalError = error;
            runOnUiThread(() -> {
                making = false;
                gameMenu.showBusy(null);
                if (finalError != null) {
                    Toast.makeText(this, finalError, Toast.LENGTH_LONG).show();
                    // After a failure, the menu reflects whether the previously stored game is
                    // still valid.
                    gameMenu.gameChosen(isGame(gameDir()));
                    return;
                }
                prefs().edit().putString("game", alreadyLight ? light.getPath() : root).apply();
                if (alreadyLight) gameMenu.gameChosen(true);
                else makeLight(() -> {
                    // The raw import is deleted only if packing succeeded and the stored path now
                    // points at the light copy; otherwise the path still points into it.
                    if (Packer.isLight(gameDir())) Packer.deleteAll(raw);
                    gameMenu.gameChosen(isGame(gameDir()));
                });
            });
        }).start();
    }

    /** Packs the chosen game into the light copy (game_lite), then runs after.
     *  A folder outside the app's storage needs all-files access first. */
    void makeLight(Runnable after) {
        String src = gameDir();
        File target = new File(getExternalFilesDir(null), "game_lite");
        // A source inside the app's storage needs no all-files access, and it is deleted once
        // packed.
        boolean internal = src.startsWith(getExternalFilesDir(null).getPath());
        // Packing is skipped when a run is already in progress, without the art menu, when the
        // source is already light, or when access is missing. In each case after still runs,
        // except while another run is making the copy.
        if (making || gameMenu == null || Packer.isLight(src) || !internal && !storageAllowed()) {
            if (!making) after.run();
            return;
        }
        making = true;
        // A main-thread poll refreshes the overlay every 250 ms and stops itself once making is
        // cleared.
        android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());
        String label = gameMenu.text("Making the light copy of the game (once)");
        ui.post(new Runnable() { public void run() {
            if (!making) return;
            // Divides Packer's progress by 10, so a value of 455 shows 45%.
            gameMenu.showBusy(label + "  " + (Packer.progress() / 10) + "%");
            ui.postDelayed(this, 250);
        }});
        new Thread(() -> {
            // Compression runs off the UI thread, and its result is posted back through the
            // main-looper handler.
            String error = Packer.compress(new File(src), target);
            ui.post(() -> {
                making = false;
                gameMenu.showBusy(null);
                if (error == null) {
                    // The stored path switches to the light copy only when packing succeeded.
                    prefs().edit().putString("game", target.getPath()).apply();
                    // The app's own storage belongs to it: delete the raw
                    // copy once packed.
                    if (internal && !src.equals(target.getPath())) Packer.deleteAll(new File(src));
                } else {
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                }
                // after runs on success and on failure, so callers such as play continue with
                // whatever path is stored.
                after.run();
            });
        }).start();
    }

    /** With the game menu, PLAY launches the light copy, making it first if
     *  needed. */
    void play() {
        // The fallback UI launches the chosen folder directly, without packing.
        if (gameMenu != null && !Packer.isLight(gameDir())) {
            makeLight(this::playNow);
            return;
        }
        playNow();
    }

    private void playNow() {
        // A game outside the app's storage is read in place and needs
        // all-files access.
        if (!gameDir().startsWith(getExternalFilesDir(null).getPath()) && !storageAllowed()) return;
        // GameActivity receives the game folder and the data folder as string extras.
        Intent play = new Intent(this, GameActivity.class);
        play.putExtra("game", gameDir());
        play.putExtra("data", dataDir().getPath());
        startActivity(play);
    }

    private void hideBars() {
        // Lays content under the system bars and hides them; a swipe shows them briefly.
        getWindow().setDecorFitsSystemWindows(false);
        if (getWindow().getInsetsController() != null) {
            getWindow().getInsetsController().hide(WindowInsets.Type.systemBars());
            getWindow().getInsetsController().setSystemBarsBehavior(
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    private static FrameLayout.LayoutParams match() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Wrap-content parameters with the given top margin, converted from dp by MenuStyle.
     */
    private LinearLayout.LayoutParams wrap(int topDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = st.dp(topDp);
        return p;
    }
}
