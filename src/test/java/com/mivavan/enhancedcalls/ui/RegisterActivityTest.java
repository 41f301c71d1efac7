/*
 * Tests RegisterActivity against the backend stub. Each test first waits for the GCM key, which
 * the registration request sends. It then types a number, presses register and runs the host until
 * the activity finishes or a toast appears. The checks cover the stored number and flags through
 * Config and the PUT /users requests the backend logged. They also cover the toast for an empty
 * number, failure against an address that cannot be reached, and the cancel button that only the
 * settings entry shows.
 */
package com.mivavan.enhancedcalls.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.mirivex.R;
import com.mivavan.enhancedcalls.Config;
import com.mivavan.enhancedcalls.database.Dbhelper;
import com.mivavan.enhancedcalls.support.AppTestCase;
import com.mivavan.enhancedcalls.ui.activity.RegisterActivity;
import com.mivavan.enhancedcalls.utils.CONST;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

public class RegisterActivityTest extends AppTestCase {

    private RegisterActivity open() {
        // Opens the screen as if it had been started from MainActivity.
        return open(RegisterActivity.FROM_MAIN_ACITIVTY);
    }

    private RegisterActivity open(int from) {
        Intent intent = new Intent(app, RegisterActivity.class)
                .putExtra(RegisterActivity.EXTRA_FROM_ACTIVITY, from);
        return Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
    }

    @Test
    public void registersTheNumberWithTheChosenCountry() {
        // Blocks until the app has stored its GCM key, so the register click has a key to send.
        gcmKey();
        RegisterActivity activity = open();
        ((EditText) activity.findViewById(R.id.edt_number_sim1)).setText("06 11 11 11 11");
        activity.findViewById(R.id.btn_register).performClick();
        // Registration finishes in background work; waitFor keeps delivering services and running
        // the main looper until finish() is called.
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(Config.isRegistered(app));
        // The typed national form 06 11 11 11 11 is stored as country code 33 followed by the
        // number without its leading 0, with no plus sign.
        assertEquals("33611111111", Config.getMyNumber(app));
        assertEquals(CONST.NEED_UPLOAD_CONTACT, Config.getIsNeedUpLoadContact(app));
        List<Map<String, String>> users = requests("PUT /users");
        // Takes the latest PUT /users in case the app sent more than one during this test.
        Map<String, String> last = users.get(users.size() - 1);
        assertEquals("33611111111", last.get("number"));
        assertEquals(gcmKey(), last.get("gcm_key"));
    }

    @Test
    public void anEmptyNumberAsksToFillInAndTheFirstCountryRowRegisters() {
        gcmKey();
        RegisterActivity activity = open();
        activity.findViewById(R.id.btn_register).performClick();
        // An empty field is rejected with a toast.
        assertEquals(app.getString(R.string.please_fill_empty_field), ShadowToast.getTextOfLatestToast());

        // Clears the toast record so the later check sees only the second attempt's toast.
        ShadowToast.reset();
        ((EditText) activity.findViewById(R.id.edt_number_sim1)).setText("06 11 11 11 11");
        ((Spinner) activity.findViewById(R.id.list_countries)).setSelection(0);
        activity.findViewById(R.id.btn_register).performClick();
        waitFor(activity::isFinishing);
        assertEquals(app.getString(R.string.register_successful), ShadowToast.getTextOfLatestToast());
        // With row 0 of the country list chosen, the same typed number is stored with 93 in place
        // of 33.
        assertEquals("93611111111", Config.getMyNumber(app));
    }

    @Test
    public void anUnreachableServerShowsRegisterFailed() throws Exception {
        gcmKey();
        // ServerApi is pointed at an address where the request fails; resetSingletons restores the
        // backend's endpoint afterwards.
        useEndpoint("http://127.0.0.1:9/v1");
        RegisterActivity activity = open();
        ((EditText) activity.findViewById(R.id.edt_number_sim1)).setText("06 11 11 11 11");
        activity.findViewById(R.id.btn_register).performClick();
        // Waits for any toast, because on failure the activity stays open and there is no finish
        // to wait for.
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals(app.getString(R.string.register_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(Config.isRegistered(app));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void reRegisteringFromSettingsCanBeCancelledAndClearsLocalDataOnSuccess() {
        gcmKey();
        // Seeds a force-ring entry, which a successful re-registration must clear.
        Dbhelper.getInstance(app).insertContactForceRing("33622222222");
        RegisterActivity activity = open(RegisterActivity.FROM_SETTING);
        // A second activity opened from main hides the cancel button, while the one opened from
        // settings shows it.
        assertEquals(View.GONE, open().findViewById(R.id.btn_cancel_register_acctivity).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_cancel_register_acctivity).getVisibility());
        ((EditText) activity.findViewById(R.id.edt_number_sim1)).setText("06 11 11 11 12");
        activity.findViewById(R.id.btn_register).performClick();
        waitFor(activity::isFinishing);
        assertEquals("33611111112", Config.getMyNumber(app));
        assertTrue(Dbhelper.getInstance(app).getHashContactForceRing().isEmpty());
    }
}
