/*
 * Starts MainActivity under Robolectric and runs the main looper until idle. It then checks that
 * the address field is a URLText and that the filter buttons, media list, downloader UI and ad
 * placeholder all exist. Finally it checks that the preview is a PreviewLayout that starts hidden
 * with GONE.
 */
package net.zenlarel.socialdownloader;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.zenlarel.socialdownloader.views.PreviewLayout;
import net.zenlarel.socialdownloader.views.URLText;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainScreenShowsFragmentMainAndAddsTheHiddenPreview() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() takes the activity to resumed; idling then runs whatever was posted to the main
        // looper along the way.
        shadowOf(getMainLooper()).idle();

        assertTrue(activity.findViewById(R.id.text_url) instanceof URLText);
        for (int id : new int[]{R.id.leadingIcon, R.id.filter_picture, R.id.filter_video, R.id.filter_music,
                R.id.media_rv, R.id.internalDownloaderUI, R.id.placeholder_ad}) {
            assertNotNull(activity.findViewById(id));
        }
        View preview = activity.findViewById(R.id.preview);
        assertTrue(preview instanceof PreviewLayout);
        assertEquals(View.GONE, preview.getVisibility());
    }
}
