package dev.lanvevo.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's start command: MainActivity comes up and loads the bundled page. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void startsAndShowsTheBundledPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        String page = shadowOf(web).getLastLoadedUrl();
        System.out.println("MainActivity started, page: " + page);
        assertEquals(MainActivity.HOME, page);
    }
}
