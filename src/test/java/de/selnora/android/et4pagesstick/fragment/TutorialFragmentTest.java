/*
 * Robolectric tests for the tutorial overlay, which is the parent view of the tutorial image,
 * switched on by useTutorial and a tutorialUrl in the second settings string. The first test shows
 * the overlay once the image is loaded, hides it on a tap, brings it back when the web fragment
 * reloads its start page, and hides it again on a key press. The second test shows that an image
 * that cannot be loaded hides the overlay, while the session flag still records that the tutorial
 * was shown.
 */
package de.selnora.android.et4pagesstick.fragment;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import de.selnora.android.et4pagesstick.HostActivity;
import de.selnora.android.et4pagesstick.HostScreen;
import de.selnora.android.et4pagesstick.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TutorialFragmentTest {

    @Test
    public void tutorialImageShowsOnTheStartPageUntilATouchOrKey() throws Exception {
        HostActivity host = HostScreen.start("", ", \"useTutorial\": true, \"tutorialUrl\": \"tutorial/welcome.png\"").get();
        ImageView image = host.findViewById(R.id.tutorial_image);
        // Visibility is checked on the image's parent, the view that taps and keys hide.
        View overlay = (View) image.getParent();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The drawable arrives later than start, so the test polls with await instead of checking
        // once.
        assertTrue(HostScreen.await(() -> image.getDrawable() != null));

        HostScreen.tap(host, overlay);
        assertEquals(View.GONE, overlay.getVisibility());
        WebViewFragment web = (WebViewFragment) HostScreen.fragment(host, "tag_web_frag");
        // Reloading the start page shows the overlay again, so the tutorial comes back on each
        // return to the start page.
        web.loadStartPage(false);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // A plain letter key dismisses it too, so any key counts and not only navigation keys.
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void tutorialThatCannotBeLoadedHidesItself() throws Exception {
        HostActivity host = HostScreen.start("", ", \"useTutorial\": true, \"tutorialUrl\": \"tutorial/missing.png\"").get();
        View overlay = (View) host.findViewById(R.id.tutorial_image).getParent();
        assertTrue(HostScreen.await(() -> overlay.getVisibility() == View.GONE));
        assertTrue(TutorialFragment.didShowTutorialInSession); // shown, then given up
    }
}
