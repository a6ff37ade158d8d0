// Starts the app under Robolectric (the host here): MainActivity, optionally with a link shared to it
// (-Dlink=...), then checks the grid items at -Dselect=0,1 (as MainGridSelector does), taps the views
// named in -Dclick=id1,id2, recreates it with -Drecreate=true as a rotation does, and prints what the
// screen holds and the download folder's files, and writes target/screen.png.
// -Dgrant=true grants the storage permission; StatFs reports the machine's free space.
// A name may be a row of the menu last shown, "back" the back key; id:N taps the view's Nth child,
// id:x/y taps the view at (x, y) and id:x0/y0/x1/y1 presses there, holds, moves to (x1, y1) and lifts.
package net.zenlarel.socialdownloader;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import net.zenlarel.socialdownloader.data.OptionData;
import net.zenlarel.socialdownloader.ui.main.adapter.GenericGridAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs as a single Robolectric test so the app can be driven from the command line and its screen
 * dumped; native graphics mode lets the decor view be drawn into a real bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    /**
     * Decor view of the current activity, set again by show after a recreate; run, touch and the
     * final dump all use it.
     */
    static View screen;
    /**
     * Off-screen canvas the size of screen, redrawn on each turn of run and never saved.
     */
    static Canvas frame;

    @Test
    public void start() throws Exception {
        // With no link property the activity gets a plain launch intent; a link is sent as shared
        // plain text, as a share from another app would be.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String link = System.getProperty("link", "");
        if (!link.isEmpty()) {
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link);
        }
        // setup() takes the activity through create, start, resume and visible before anything is
        // read from it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        show(activity);
        // The grant comes after setup, so startup itself runs without the permission.
        if (Boolean.getBoolean("grant")) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File folder = Tools.getDownloadFolder();
        // Usable space in ShadowStatFs blocks, capped at Integer.MAX_VALUE before the int cast so
        // a very large disk cannot overflow into a negative count.
        int blocks = (int) Math.min(Integer.MAX_VALUE, folder.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(folder, blocks, blocks, blocks);
        // seconds defaults to 4 and sets how long the page gets to load.
        run(Long.getLong("seconds", 4));
        RecyclerView grid = activity.findViewById(R.id.media_rv);
        // An empty property splits into one empty string, which the isEmpty check skips.
        for (String position : System.getProperty("select", "").split(",")) {
            if (position.isEmpty()) continue;
            ((Checkable) grid.findViewHolderForAdapterPosition(Integer.parseInt(position)).itemView).setChecked(true);
            run(1);
        }
        // Kept by reference so that only toasts raised by the clicks below are printed.
        Toast shown = ShadowToast.getLatestToast();
        for (String name : System.getProperty("click", "").split(",")) {
            if (name.isEmpty()) continue;
            if (name.equals("back")) {
                activity.onBackPressed();
                System.out.println("back");
                run(2);
                continue;
            }
            // Part 0 is the id name; part 1, if present, is a child index or slash-separated
            // coordinates.
            String[] part = name.split(":");
            int id = activity.getResources().getIdentifier(part[0], "id", activity.getPackageName());
            View v = activity.findViewById(id);
            PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
            // Views missing from the activity are looked for in the latest popup, such as a row of
            // the sort menu.
            if (v == null && popup != null) v = popup.getContentView().findViewById(id);
            if (v != null && part.length > 1 && part[1].contains("/")) {
                // The events go to the decor view rather than to v, so the touch reaches v through
                // normal dispatch.
                touch(screen, v, part[1].split("/"));
                System.out.println("touch " + name);
            } else {
                // With an index, the view must be a ViewGroup, and the tap goes to that child.
                if (v != null && part.length > 1) v = ((ViewGroup) v).getChildAt(Integer.parseInt(part[1]));
                // A missing view, or performClick returning false because no click listener is
                // set, prints as not clickable.
                System.out.println("click " + name + (v != null && v.performClick() ? "" : ": not clickable"));
            }
            run(2);
            // Toasts are compared by identity, so a new toast with the same text still prints.
            if (ShadowToast.getLatestToast() != shown) {
                shown = ShadowToast.getLatestToast();
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
        if (Boolean.getBoolean("recreate")) {
            // recreate rebuilds the activity, so the new instance is fetched and screen and frame
            // are set up again for it.
            controller.recreate();
            activity = controller.get();
            show(activity);
            System.out.println("recreated");
            run(Long.getLong("seconds", 4));
        }
        // The view tree is printed from the decor view down, indented two spaces per level.
        print(screen, "");
        PopupWindow menu = shadowOf(activity.getApplication()).getLatestPopupWindow();
        if (menu != null && menu.isShowing()) print(menu.getContentView(), "menu: ");
        if (ShadowToast.getLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        for (int i = 0; i < downloads.getRequestCount(); i++) {
            System.out.println("download service: " + shadowOf(downloads.getRequest(i)).getUri() + " -> " + shadowOf(downloads.getRequest(i)).getDestination());
        }
        // getNextStartedActivity removes what it returns, so the loop ends once each started
        // intent is printed.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) System.out.println("started: " + started);
        for (File file : folder.listFiles()) System.out.println("file " + file + " (" + file.length() + " bytes)");
        // The final frame is drawn into a fresh bitmap and written as PNG; target/ is resolved
        // against the working directory.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/screen.png");
    }

    // MotionLayout moves on only while it is drawn
    static void show(MainActivity activity) {
        screen = activity.getWindow().getDecorView();
        frame = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
    }

    /**
     * Wall-clock loop: each turn advances the main looper by 100 ms of looper time, draws the
     * screen, then sleeps 50 ms so worker threads such as fetches can progress.
     */
    static void run(long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            screen.draw(frame);
            Thread.sleep(50);
        }
    }

    static void touch(View root, View v, String[] at) throws InterruptedException {
        int[] origin = new int[2];
        v.getLocationInWindow(origin);
        float[] p = new float[at.length];
        // Even indices get the view's x offset and odd ones its y, e.g. 10/20 on a view at (100,
        // 200) becomes (110, 220).
        for (int i = 0; i < at.length; i++) p[i] = Float.parseFloat(at[i]) + origin[i % 2];
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        // Two numbers make a tap: down and up at the same point and time.
        if (p.length == 2) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, p[0], p[1], 0));
            return;
        }
        // Four numbers hold for one second of run, move in ten steps of 16 ms looper time, then
        // lift at the end point.
        run(1);
        for (int i = 1; i <= 10; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    p[0] + (p[2] - p[0]) * i / 10, p[1] + (p[3] - p[1]) * i / 10, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p[2], p[3], 0));
    }

    static void print(View v, String indent) {
        // Ids are printed as resource names only for positive ids on views that have resources.
        String id = v.getId() > 0 && v.getResources() != null ? "#" + name(v) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        // A WebView shows its URL and user agent in place of text.
        if (v instanceof WebView) text = " " + ((WebView) v).getUrl() + " (user agent: " + ((WebView) v).getSettings().getUserAgentString() + ")";
        if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null) {
            text = " (" + ((RecyclerView) v).getAdapter().getItemCount() + " items)";
            // The grid's adapter also lists each item's file name and size, and the class of the
            // layout manager.
            if (((RecyclerView) v).getAdapter() instanceof GenericGridAdapter) {
                StringBuilder items = new StringBuilder();
                for (OptionData item : ((GenericGridAdapter) ((RecyclerView) v).getAdapter()).itemsList()) {
                    items.append(" ").append(item.fileName).append(" ").append(item.size);
                }
                text += items + " in " + ((RecyclerView) v).getLayoutManager().getClass().getSimpleName();
            }
        }
        // Only the ImageView with id icon reports its drawable's class.
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null && v.getId() == R.id.icon) {
            text = " [" + ((ImageView) v).getDrawable().getClass().getSimpleName() + "]";
        }
        String hidden = v.getVisibility() == View.VISIBLE ? "" : " (hidden)";
        String state = (v instanceof Checkable && ((Checkable) v).isChecked() ? " checked" : "") + (v.isSelected() ? " selected" : "") + (v.isFocused() ? " focused" : "");
        System.out.println(indent + v.getClass().getSimpleName() + id + text + state + hidden);
        // Children of a hidden view are not printed.
        if (!hidden.isEmpty()) return;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }

    static String name(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return String.valueOf(v.getId());
        }
    }
}
