/*
 * Drives the location picker the way the basic setting step opens it. open() clicks the map
 * button, takes the intent the wizard started for a result and builds the picker from it. call()
 * then invokes bridge methods by name through reflection, as the map page's script would. The
 * tests check four things: the page text uses the two bridge calls; the stored location reaches
 * the page; a chosen location flows back through the activity result into the wizard field and the
 * settings; and saving without a location cancels. A further test checks which URLs the WebView
 * client lets load.
 */
package de.selnora.android.et4pagesstick.wizard;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.geocoder.Location;
import de.selnora.android.et4pagesstick.settings.InternalSettings;

import static de.selnora.android.et4pagesstick.fragment.WebViewFragmentTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 11: the map picker, opened from Basic setting's map button. The WebView runs no script here, so the
 * test plays the map page, which talks to the app through the eT4StageAppApi bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationPickerActivityTest {

    /**
     * Set by open(). This is the wizard that started the picker, needed later to feed the picker's
     * result back to it.
     */
    private WizardPager mWizard;
    /**
     * Set by open(). The request intent is passed back with receiveResult so the result answers
     * the same request.
     */
    private Intent mPick;

    @Before
    public void setUp() throws Exception {
        Wizard.restartApp();
    }

    private LocationPickerActivity open() throws Exception {
        mWizard = Wizard.visit(StepBasicSetting.class);
        Wizard.click(mWizard, R.id.btn_map);
        // If the map button started nothing for a result, getNextStartedActivityForResult returns
        // null and this line throws.
        mPick = shadowOf(mWizard).getNextStartedActivityForResult().intent;
        // setup() runs create, start and resume, so the WebView and its bridge exist before any
        // call() is made.
        LocationPickerActivity picker = Robolectric.buildActivity(LocationPickerActivity.class, mPick).setup().get();
        Wizard.idle(0);
        return picker;
    }

    private static Object call(LocationPickerActivity picker, String method, Object... args) throws Exception {
        WebView web = picker.findViewById(R.id.web_view);
        // Every bridge call first checks that the bundled map page was loaded, so a test fails
        // here if the activity loads another page.
        assertEquals("file:///android_asset/html/location_picker_map.html", shadowOf(web).getLastLoadedUrl());
        Object api = shadowOf(web).getJavascriptInterface("eT4StageAppApi");
        // getMethods returns only public methods, inherited ones included. The first one with a
        // matching name wins, so overloads are not told apart.
        for (Method m : api.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                // Lets the call go through even when the bridge's class itself is not public.
                m.setAccessible(true);
                return m.invoke(api, args);
            }
        }
        // Reached only when the bridge has no public method of that name.
        throw new NoSuchMethodException(method);
    }

    @Test
    public void thePageGetsTheStoredLocationAndSaveReturnsTheNewOneToBasicSetting() throws Exception {
        // Reads the bundled asset to show the page really uses the two bridge calls that the test
        // plays in place of its script.
        String page = IOUtils.toString(RuntimeEnvironment.getApplication().getAssets().open("html/location_picker_map.html"), StandardCharsets.UTF_8);
        assertTrue(page.contains("eT4StageAppApi.getLocation()") && page.contains("eT4StageAppApi.setLocation(lat, lon)"));
        // Stored before open() so the picker finds it when the page asks.
        InternalSettings.get(RuntimeEnvironment.getApplication()).setLocation(new Location("Bahnhof", 47.0, 8.3));
        LocationPickerActivity picker = open();
        // The bridge joins latitude and longitude with a bar, each with six decimals: 47.0 and 8.3
        // give 47.000000|8.300000.
        assertEquals("47.000000|8.300000", call(picker, "getLocation"));

        // The arguments are boxed Doubles. 46.3991234567 has more places than the six that are
        // kept.
        call(picker, "setLocation", 46.3991234567, 8.1351);
        picker.findViewById(R.id.btn_save).performClick();
        ShadowActivity shadow = shadowOf(picker);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // Hands the picker's result to the wizard as the framework would, with the same request
        // intent.
        shadowOf(mWizard).receiveResult(mPick, shadow.getResultCode(), shadow.getResultIntent());
        Wizard.idle(0);
        // The field shows six decimals, comma and space: 46.3991234567 rounds to 46.399123 and
        // 8.1351 prints as 8.135100.
        assertEquals("46.399123, 8.135100", Wizard.text(mWizard, R.id.edit_wizard_basic_setting_location));
        Location loc = InternalSettings.get(mWizard).getLocation();
        // Zero tolerance, so the stored latitude itself is rounded to six places, not just the
        // text shown.
        assertEquals(46.399123, loc.getLatitude(), 0);
        assertEquals(8.1351, loc.getLongitude(), 0);
    }

    @Test
    public void withoutALocationSaveCancels() throws Exception {
        LocationPickerActivity picker = open();
        // With no stored location the bridge returns null rather than a string.
        assertNull(call(picker, "getLocation"));
        picker.findViewById(R.id.btn_save).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    @Test
    public void onlyTheMapPageLoadsBesideTheBridge() throws Exception {
        WebView web = open().findViewById(R.id.web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // shouldOverrideUrlLoading returning false lets the map page load in the WebView.
        // Returning true for the outside link keeps that link out of it.
        assertFalse(client.shouldOverrideUrlLoading(web, request("file:///android_asset/html/location_picker_map.html", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://www.openstreetmap.org/copyright", true)));
    }
}
