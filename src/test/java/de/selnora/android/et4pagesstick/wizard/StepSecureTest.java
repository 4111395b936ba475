/*
 * Robolectric tests of the password step that opens the wizard when it is started with
 * KEY_ASK_FOR_ACTIVATION. They check which entry lets the user on to the welcome step, and that a
 * third wrong entry or twenty seconds without input finishes the activity. They also check that
 * tapping the installation id shows a QR code whose decoded text ends with that id.
 */
package de.selnora.android.et4pagesstick.wizard;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.settings.AllSettings;
import de.selnora.android.et4pagesstick.settings.InternalSettings;
import de.selnora.android.et4pagesstick.settings.PasswordSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 1: the password step that the host screen's gesture puts before the wizard. */
@RunWith(RobolectricTestRunner.class)
public class StepSecureTest {

    @Before
    public void setUp() throws Exception {
        Wizard.restartApp();
    }

    /**
     * Starts the wizard on the password step, types the entry and presses continue; the caller
     * then checks which step the wizard reached.
     */
    private WizardPager enter(String password) {
        WizardPager w = Wizard.start(true);
        assertEquals("StepSecure", Wizard.stepName(w));
        Wizard.type(w, R.id.edit_wizard_secure_activation, password);
        Wizard.next(w);
        return w;
    }

    @Test
    public void theActivationKeyOrElseTheStoredPasswordLetsTheUserOn() throws Exception {
        // While no password is stored, "TT-h" is accepted.
        assertEquals("StepWelcome", Wizard.stepName(enter("TT-h")));

        PasswordSettings pw = new PasswordSettings();
        pw.setPassword("geheim1");
        InternalSettings.get(RuntimeEnvironment.getApplication()).setPassword(pw);
        // Once a password is stored, the same entry is rejected with the field error, and only the
        // stored password moves on.
        WizardPager w = enter("TT-h");
        assertEquals("StepSecure", Wizard.stepName(w));
        assertEquals(w.getString(R.string.wizard_secure_edit_error), Wizard.error(w, R.id.edit_wizard_secure_activation));
        Wizard.type(w, R.id.edit_wizard_secure_activation, "geheim1");
        Wizard.next(w);
        assertEquals("StepWelcome", Wizard.stepName(w));
    }

    @Test
    public void theThirdWrongEntryOrTwentySecondsWithoutInputCloseTheWizard() {
        // enter makes the first wrong entry; the second leaves the activity open and the third
        // finishes it.
        WizardPager w = enter("falsch1");
        Wizard.type(w, R.id.edit_wizard_secure_activation, "falsch2");
        Wizard.next(w);
        assertFalse(w.isFinishing());
        Wizard.type(w, R.id.edit_wizard_secure_activation, "falsch3");
        Wizard.next(w);
        assertTrue(w.isFinishing());

        w = Wizard.start(true);
        // After 15 s, typing one character restarts the timer. Another 15 s leave the wizard open,
        // and 6 more make 21 s since the input, past the twenty-second limit.
        Wizard.idle(15000);
        Wizard.type(w, R.id.edit_wizard_secure_activation, "T");
        Wizard.idle(15000);
        assertFalse(w.isFinishing());
        Wizard.idle(6000);
        assertTrue(w.isFinishing());
    }

    @Test
    public void tappingTheInstallationIdShowsItsQrCode() throws Exception {
        WizardPager w = Wizard.start(true);
        TextView id = Wizard.view(w, R.id.txt_wizard_internet_installation_id);
        ImageView qr = Wizard.view(w, R.id.edit_wizard_secure_qrcode);
        assertEquals(AllSettings.getInstallationId(w), id.getText().toString());
        assertEquals(View.GONE, qr.getVisibility());

        Wizard.click(w, R.id.txt_wizard_internet_installation_id);
        assertEquals(View.VISIBLE, qr.getVisibility());
        Bitmap img = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // getPixels fills ARGB ints row by row with a stride equal to the width, which is the
        // layout RGBLuminanceSource reads.
        int[] pixels = new int[img.getWidth() * img.getHeight()];
        img.getPixels(pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        String content = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(img.getWidth(), img.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        assertEquals("https://qr.example/s/" + AllSettings.getInstallationId(w), content);
        // Tapping the id leaves the password field without an error.
        assertNull(Wizard.error(w, R.id.edit_wizard_secure_activation));
    }
}
