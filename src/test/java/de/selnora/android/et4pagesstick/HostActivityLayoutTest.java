/*
 * Checks which fragments HostActivity places into its frame holders for each layout and viewport
 * mode, and which pages it loads there. The default and single layouts fill one holder, the dual
 * layouts split the screen by stack direction and side ratio, and the framed triple layout places
 * a guideline at the stored ratio. The second test follows an address passed to MainPageActivity,
 * and then a typed one, into the first web viewport, and checks that Escape goes back in its
 * history.
 */
package de.selnora.android.et4pagesstick;

import android.app.Application;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.selnora.android.et4pagesstick.camera.CameraFragment;
import de.selnora.android.et4pagesstick.fragment.ScreenViewFragment;
import de.selnora.android.et4pagesstick.fragment.VideoViewFragment;
import de.selnora.android.et4pagesstick.fragment.WebViewFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HostActivityLayoutTest {

    private static final String HOTEL = "https://pages.example/en/seenland/tv_nogallery/hotel";
    private static final String DEMO = "https://pages.example/de/alpenregion/tv/start";
    private static final String LOCAL = "file:///sdcard/signage/index.html";

    private static String viewport(String id, String mode, String code, String url) {
        // Builds one JSON member for a viewport keyed by its id, with the code source, the given
        // activation code and the URL, for the settings passed to HostScreen.start.
        return String.format("\"%s\": {\"mode\": \"%s\", \"source\": \"code\", \"activationCode\": \"%s\", \"url\": \"%s\"}", id, mode, code, url);
    }

    private static Fragment holding(HostActivity host, int holder) {
        return host.getSupportFragmentManager().findFragmentById(holder);
    }

    private static String loadedIn(HostActivity host, int holder) {
        WebView web = holding(host, holder).getView().findViewById(R.id.web_view);
        // Reads the last URL loaded by the WebView inside the holder's fragment, through
        // Robolectric's WebView shadow; that fragment must have a view containing a web_view.
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void eachLayoutShowsItsViewportsWithTheFragmentsOfTheirModes() throws Exception {
        // default: the home viewport of the activation code fills the screen
        ActivityController<HostActivity> c = HostScreen.start("", "");
        assertTrue(holding(c.get(), R.id.host_frag_holder) instanceof WebViewFragment);
        assertEquals("https://s.pages-short.example/portal", loadedIn(c.get(), R.id.host_frag_holder));
        c.destroy();
        // single: viewport 1, here a page from a local file
        c = HostScreen.start(", \"layout\": \"single\", \"viewports\": {\"1\": {\"mode\": \"web\", \"source\": \"local\", \"file\": \"" + LOCAL + "\"}}", "");
        assertEquals(LOCAL, loadedIn(c.get(), R.id.host_frag_holder));
        HostScreen.finishLoad(HostScreen.webView(c.get()), LOCAL);
        c.destroy();

        // dual layouts: {layout, stacked, the viewport with a fixed side ratio (0 for none), width/height}
        Object[][] duals = {{"v_1_1", true, 0, 0f}, {"v_169_x", true, 1, 16 / 9f}, {"v_x_169", true, 2, 16 / 9f},
                {"h_1_1", false, 0, 0f}, {"h_916_x", false, 1, 9 / 16f}, {"h_x_916", false, 2, 9 / 16f}};
        for (Object[] dual : duals) {
            c = HostScreen.start(", \"layout\": \"" + dual[0] + "\", \"viewports\": {" + viewport("1", "web", "hotel", HOTEL)
                    + ", " + viewport("2", "web", "demo", DEMO) + "}", "");
            HostActivity host = c.get();
            // Pages of code-sourced web viewports are loaded with the terminal query appended,
            // lobby here.
            assertEquals(HOTEL + "?terminal=lobby", loadedIn(host, R.id.host_frag_holder_1));
            assertEquals(DEMO + "?terminal=lobby", loadedIn(host, R.id.host_frag_holder_2));
            View one = host.findViewById(R.id.host_frag_holder_1);
            View two = host.findViewById(R.id.host_frag_holder_2);
            // Stacked layouts put holder 2 at or below the bottom of holder 1; side-by-side
            // layouts put it at or right of holder 1's right edge.
            assertTrue(dual[0] + " order", (boolean) dual[1] ? two.getTop() >= one.getBottom() : two.getLeft() >= one.getRight());
            if ((int) dual[2] > 0) {
                View fixed = (int) dual[2] == 1 ? one : two;
                // The fixed holder's width over height must match within 0.02, for example 1.778
                // for 16/9 or 0.5625 for 9/16.
                assertEquals(dual[0] + " ratio", (float) dual[3], fixed.getWidth() / (float) fixed.getHeight(), 0.02f);
            } else {
                // Without a fixed ratio both holders must cover the same area, within 2 percent of
                // the first holder's area.
                assertEquals(dual[0] + " halves", one.getWidth() * one.getHeight(), two.getWidth() * two.getHeight(), 0.02 * one.getWidth() * one.getHeight());
            }
            c.destroy();
        }

        // triple: slideshow, web and camera, the frame's guideline at the stored ratio
        c = HostScreen.start(", \"layout\": \"triple_framed_169\", \"layoutRatio\": 0.6, \"viewports\": {"
                + viewport("1", "slideshow", "demo", DEMO) + ", " + viewport("2", "web", "hotel", HOTEL) + ", "
                + viewport("3", "camera", "", "") + "}", "");
        HostActivity host = c.get();
        assertTrue(holding(host, R.id.host_frag_holder_1) instanceof ScreenViewFragment);
        assertTrue(holding(host, R.id.host_frag_holder_2) instanceof WebViewFragment);
        assertTrue(holding(host, R.id.host_frag_holder_3) instanceof CameraFragment);
        assertEquals(0.6f, ((ConstraintLayout.LayoutParams) host.findViewById(R.id.host_frag_dummy_guideline).getLayoutParams()).guidePercent, 0);
        View frame = host.findViewById(R.id.host_frag_holder);
        // Holder 2 starts at the guideline, so for a frame 1000 pixels wide its left edge lies
        // within one pixel of 600.
        assertEquals(0.6f * frame.getWidth(), host.findViewById(R.id.host_frag_holder_2).getLeft(), 1);
        c.destroy();
    }

    @Test
    public void passedAndTypedAddressesGoToTheFirstWebViewportAndEscapeGoesBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HostScreen.configure(", \"layout\": \"h_1_1\", \"viewports\": {\"1\": {\"mode\": \"mediaplayer\", \"source\": \"local-dir\", \"file\": \""
                + app.getFilesDir().toURI() + "\"}, " + viewport("2", "web", "demo", DEMO) + "}", "");
        Robolectric.buildActivity(MainPageActivity.class, new Intent(app, MainPageActivity.class)
                .putExtra("initialUrl", "https://www.example.org/welcome")).setup();
        Intent next;
        // MainPageActivity may start other activities first; the loop skips them until it reaches
        // the intent for HostActivity, which then starts the host.
        do {
            next = shadowOf(app).getNextStartedActivity();
        } while (!HostActivity.class.getName().equals(next.getComponent().getClassName()));
        HostActivity host = HostScreen.start(next).get();
        // Holder 1 is a media player viewport from a local directory, so the first web viewport is
        // holder 2, and the passed initial URL replaces its demo page.
        assertTrue(holding(host, R.id.host_frag_holder_1) instanceof VideoViewFragment);
        assertEquals("https://www.example.org/welcome", loadedIn(host, R.id.host_frag_holder_2));

        // A line typed with a leading tilde replaces the page in that same web viewport with the
        // short address for the typed word.
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("~hotel\n".toCharArray())) {
            host.dispatchKeyEvent(key);
        }
        assertEquals("https://s.pages-short.example/hotel", loadedIn(host, R.id.host_frag_holder_2));

        WebView web = holding(host, R.id.host_frag_holder_2).getView().findViewById(R.id.web_view);
        // Two history entries give the WebView a page to return to, so the Escape press and
        // release below must call goBack exactly once.
        shadowOf(web).pushEntryToHistory("https://www.example.org/welcome");
        shadowOf(web).pushEntryToHistory(HOTEL);
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE));
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals("https://www.example.org/welcome", web.getUrl());
        // Escape stays within the web viewport's history instead of leaving the host, so no
        // activity is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
