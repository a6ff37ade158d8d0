// Starts the app under Robolectric (the host here): MainActivity, optionally with a link shared to it
// (-Dlink=...), then taps the views named in -Dclick=id1,id2 (id:N is the view's Nth child, "back" the
// back key), recreates it with -Drecreate=true as a rotation does, and prints what the screen holds.
// (No picture of the screen: drawing replays MotionLayout's transition from its start.)
package net.zenlarel.socialdownloader;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String link = System.getProperty("link", "");
        if (!link.isEmpty()) {
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        run(Long.getLong("seconds", 4));
        Toast shown = ShadowToast.getLatestToast();
        for (String name : System.getProperty("click", "").split(",")) {
            if (name.isEmpty()) continue;
            if (name.equals("back")) {
                activity.onBackPressed();
                System.out.println("back");
                run(2);
                continue;
            }
            // id:N taps the view's Nth child (a grid item, a browser bar button); ids not on the
            // screen are looked up in the latest popup menu.
            String[] part = name.split(":");
            int id = activity.getResources().getIdentifier(part[0], "id", activity.getPackageName());
            View v = activity.findViewById(id);
            PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
            if (v == null && popup != null) v = popup.getContentView().findViewById(id);
            if (v != null && part.length > 1) v = ((ViewGroup) v).getChildAt(Integer.parseInt(part[1]));
            System.out.println("click " + name + (v != null && v.performClick() ? "" : ": not clickable"));
            run(2);
            if (ShadowToast.getLatestToast() != shown) {
                shown = ShadowToast.getLatestToast();
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
        if (Boolean.getBoolean("recreate")) {
            controller.recreate();
            activity = controller.get();
            System.out.println("recreated");
            run(Long.getLong("seconds", 4));
        }
        View root = activity.getWindow().getDecorView();
        print(root, "");
        if (ShadowToast.getLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        for (int i = 0; i < downloads.getRequestCount(); i++) {
            System.out.println("download service: " + shadowOf(downloads.getRequest(i)).getUri() + " -> " + shadowOf(downloads.getRequest(i)).getDestination());
        }
    }

    static void run(long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    static void print(View v, String indent) {
        String id = v.getId() > 0 && v.getResources() != null ? "#" + name(v) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        if (v instanceof WebView) text = " " + ((WebView) v).getUrl();
        if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null) {
            text = " (" + ((RecyclerView) v).getAdapter().getItemCount() + " items)";
        }
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null && v.getId() == R.id.icon) {
            text = " [" + ((ImageView) v).getDrawable().getClass().getSimpleName() + "]";
        }
        String hidden = v.getVisibility() == View.VISIBLE ? "" : " (hidden)";
        System.out.println(indent + v.getClass().getSimpleName() + id + text + hidden);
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
