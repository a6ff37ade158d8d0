// Starts the app under Robolectric (the host here): MainActivity, optionally with a link shared to it
// (-Dlink=...), then taps the views named in -Dclick=id1,id2, recreates it with -Drecreate=true as a
// rotation does, and prints what the screen holds.
// (No picture of the screen: drawing replays MotionLayout's transition from its start.)
package net.zenlarel.socialdownloader;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
        for (String name : System.getProperty("click", "").split(",")) {
            if (name.isEmpty()) continue;
            View v = activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
            System.out.println("click " + name + (v != null && v.performClick() ? "" : ": not clickable"));
            run(2);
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
