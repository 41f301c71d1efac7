/*
 * Tests the callee's side: a PUT /phonecalls from BOB to ME on the test backend yields a delivered
 * push, and the app stores a waiting call log row. Simulated phone-state broadcasts then show,
 * acknowledge and remove the floating card. Other tests cover another number ringing, lapsing of
 * old waiting rows, the contacts-only filter and forced ringing. registerBoth adds BOB as a phone
 * contact and registers both numbers before each test.
 */
package com.mivavan.enhancedcalls.call;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.mirivex.R;
import com.mivavan.enhancedcalls.Config;
import com.mivavan.enhancedcalls.database.Dbhelper;
import com.mivavan.enhancedcalls.model.CallInfo;
import com.mivavan.enhancedcalls.support.AppTestCase;
import com.mivavan.enhancedcalls.ui.activity.ImageViewerActivity;
import com.mivavan.enhancedcalls.utils.PrefUtils;

import org.junit.Before;
import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;

public class ReceivingCallTest extends AppTestCase {
    static final String ME = "33611111111";
    static final String BOB = "33622222222";

    @Before
    public void registerBoth() throws Exception {
        // The phone contact lets the card show the caller's name and lets the contacts-only test
        // accept this caller.
        addContact("Bob", "06 22 22 22 22");
        http("PUT", "/users", "number=" + BOB + "&gcm_key=bob");
        http("PUT", "/users", "number=" + ME + "&gcm_key=" + gcmKey());
        Config.saveRegisterInfo(app, ME, "", 1L);
        Config.toggleRegisteredState(app, true);
    }

    /** Bob's phone sends an enhanced call to me through the backend; the push is delivered. */
    void bobCalls(String priority, String photoId, String address) throws Exception {
        // Form fields use + for spaces, so Pick+up is stored as Pick up; the first delivered push
        // must be the call.
        http("PUT", "/phonecalls", "from_number=" + BOB + "&to_number=" + ME + "&priority=" + priority
                + "&subject=Pick+up&mood=3&photoid=" + photoId + "&lat=48.85&lon=2.35&address=" + address);
        assertEquals("phone_call", deliverPushes().get(0).getString("cmd"));
    }

    void phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(intent);
        settle();
    }

    List<CallInfo> logs() {
        return Dbhelper.getInstance(app).getAllLog();
    }

    @Test
    public void aPushedCallIsShownOnTheCalleesCardWhenItRings() throws Exception {
        // A four-byte image body is uploaded under photo-1 first so the backend can serve it when
        // the app fetches the call's photo.
        HttpURLConnection upload = (HttpURLConnection) new URL(backend().getEndpoint() + "/image?filename=photo-1").openConnection();
        upload.setRequestMethod("POST");
        upload.setDoOutput(true);
        upload.getOutputStream().write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        assertEquals(200, upload.getResponseCode());
        bobCalls("3", "photo-1", "Rue+de+Rivoli");

        // The row keeps BOB, the other party, in toNumber, along with the message with its spaces,
        // photo id, position and address.
        CallInfo waiting = logs().get(0);
        assertEquals(CallInfo.WAITING_TO_DISPLAY, waiting.getStateCall());
        assertEquals(BOB, waiting.getToNumber());
        assertEquals(3, waiting.getPriority());
        assertEquals("Pick up", waiting.getMessage());
        assertEquals("photo-1", waiting.getUidPhoto());
        assertEquals(48.85, waiting.getLat(), 0);
        assertEquals("Rue de Rivoli", waiting.getAddress());
        // The photo must reach the local cache before the phone rings.
        waitFor(() -> cache().getFile(app, "photo-1").exists());

        // The ringing number is written with +33 and spaces, yet must match the pending call from
        // 33622222222, as 0622222222 must in later tests.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+33 6 22 22 22 22");
        waitFor(() -> card() != null);
        assertEquals(CallInfo.SUCCESS_DISPLAY_MSG, logs().get(0).getStateCall());
        assertTrue(Config.isInCall(app));
        assertEquals(waiting.getId(), Config.getLastestCalllogInfo(app).getId());
        // Showing the card sends an acknowledgement carrying the displayed row's cid.
        waitFor(() -> !requests("PUT /phonecalls_ack").isEmpty());
        assertEquals(waiting.getCid(), requests("PUT /phonecalls_ack").get(0).get("cid"));

        // Priority 3 is rendered as High priority.
        assertEquals("High priority", cardText(R.id.txt_priority));
        assertEquals("Pick up", cardText(R.id.txt_msg));
        assertEquals(app.getString(R.string.txt_detail_receiver_floating_view) + " Bob",
                cardText(R.id.txt_Detail_Caller_float_mesg));
        assertEquals("Rue de Rivoli", cardText(R.id.txtLocation_show_callinfo));
        // The status line is hidden for a received call, and clicking the photo opens
        // ImageViewerActivity with the photo id.
        assertEquals(View.GONE, card().findViewById(R.id.txt_status_floatingview).getVisibility());
        View photo = card().findViewById(R.id.img_content_view_call_info);
        assertEquals(View.VISIBLE, photo.getVisibility());
        photo.performClick();
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("photo-1", viewer.getStringExtra(ImageViewerActivity.EXTRA_KEY_PHOTO_VIEWER));

        // Going idle must remove the card and clear the in-call flag.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertNull(card());
        assertFalse(Config.isInCall(app));
    }

    @Test
    public void aPhotoMissingFromTheServerLeavesTheCardWithoutOne() throws Exception {
        bobCalls("3", "photo-gone", "");
        // photo-gone was never uploaded; once the app has asked for it and work has settled, no
        // cache file may exist.
        waitFor(() -> !requests("GET /image/photo-gone").isEmpty());
        settle();
        assertFalse(cache().getFile(app, "photo-gone").exists());

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0622222222");
        waitFor(() -> card() != null);
        assertEquals("Pick up", cardText(R.id.txt_msg));
        // The card still shows the message, with the photo view gone.
        assertEquals(View.GONE, card().findViewById(R.id.img_content_view_call_info).getVisibility());
    }

    @Test
    public void theClearButtonFadesTheCardAway() throws Exception {
        bobCalls("2", "", "");
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0622222222");
        waitFor(() -> card() != null);
        // An empty address hides the location line.
        assertEquals(View.GONE, card().findViewById(R.id.txtLocation_show_callinfo).getVisibility());
        card().findViewById(R.id.btn_clear).performClick();
        // A second of main-looper time lets the fade finish before the card must be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        assertNull(card());
    }

    @Test
    public void anotherNumberRingingShowsNothing() throws Exception {
        bobCalls("2", "", "");
        // A ring from a number other than the pending caller shows nothing and leaves the row
        // waiting.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0633333333");
        assertNull(card());
        assertEquals(CallInfo.WAITING_TO_DISPLAY, logs().get(0).getStateCall());
        assertFalse(Config.isInCall(app));
    }

    @Test
    public void waitingLogsOlderThanThirtySecondsLapse() throws Exception {
        // Built with a time 45000 ms in the past; the push that follows must mark it
        // FAILED_DISPLAY_MSG while the new row waits, leaving two rows.
        CallInfo old = new CallInfo(0, BOB, 2, "old", System.currentTimeMillis() - 45000, -1, 3, "", -1, -1, "");
        old.setCid("old");
        long oldId = Dbhelper.getInstance(app).insertNewLog(old);
        bobCalls("2", "", "");

        for (CallInfo info : logs()) {
            assertEquals(info.getId() == oldId ? CallInfo.FAILED_DISPLAY_MSG : CallInfo.WAITING_TO_DISPLAY,
                    info.getStateCall());
        }
        assertEquals(2, logs().size());
    }

    @Test
    public void withContactsOnlyACallerOutsideTheContactsIsDropped() throws Exception {
        // With pref_show_msg_enhancall on, calls from numbers outside the phone contacts are
        // dropped; the stranger is registered so the backend accepts its call.
        PrefUtils.setBooleanPreference(app, app.getString(R.string.pref_show_msg_enhancall), true);
        http("PUT", "/users", "number=33677777777&gcm_key=stranger");
        http("PUT", "/phonecalls", "from_number=33677777777&to_number=" + ME
                + "&priority=2&subject=x&mood=-1&photoid=&lat=-1.0&lon=-1.0&address=");
        deliverPushes();
        // No row is stored for the stranger, while BOB's call afterwards is.
        assertTrue(logs().isEmpty());

        bobCalls("2", "", "");
        assertEquals(1, logs().size());
    }

    @Test
    public void forceRingRaisesTheRingerForChosenContactsAndRestoresItAfterTheCall() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);
        // A silent ringer at volume 1 is the state that must be raised and later restored.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        audio.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
        PrefUtils.setBooleanPreference(app, app.getString(R.string.pref_force_ring), true);
        Dbhelper.getInstance(app).insertContactForceRing(BOB);

        bobCalls("3", "", "");
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // The ring volume is raised to half the maximum by integer division; a maximum of 7 would
        // give 3.
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_RING));

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0622222222");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // Ringing then idle must put back both the silent mode and volume 1.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void withoutForceRingTheRingerIsLeftAlone() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Dbhelper.getInstance(app).insertContactForceRing(BOB);
        bobCalls("3", "", "");
        // BOB is on the force-ring list but the preference is off, so the ringer stays silent.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        PrefUtils.setBooleanPreference(app, app.getString(R.string.pref_force_ring), true);
        // With the preference on, a priority 2 call still leaves the ringer silent, while the
        // priority 3 call in the previous test raised it.
        bobCalls("2", "", "");
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }
}
