/*
 * Tests the caller's side of an enhanced call end to end against the test backend. A contact data
 * row of the app's kind opens CallEditorActivity or HighPriorityCallActivity, and the clicks send
 * PUT /phonecalls. Each test checks the recorded request fields, the ACTION_CALL intent, the
 * floating card's status and the local call log. registerBoth runs first so both numbers exist on
 * the backend and this install counts as registered as ME.
 */
package com.mivavan.enhancedcalls.call;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.mirivex.R;
import com.mivavan.enhancedcalls.Config;
import com.mivavan.enhancedcalls.database.Dbhelper;
import com.mivavan.enhancedcalls.model.CallInfo;
import com.mivavan.enhancedcalls.receiver.GCMService;
import com.mivavan.enhancedcalls.support.AppTestCase;
import com.mivavan.enhancedcalls.support.FakePhoneProvider;
import com.mivavan.enhancedcalls.ui.activity.CallEditorActivity;
import com.mivavan.enhancedcalls.ui.activity.CallEditorFragment;
import com.mivavan.enhancedcalls.ui.activity.HighPriorityCallActivity;
import com.mivavan.enhancedcalls.utils.CONST;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;

public class PlacingCallTest extends AppTestCase {
    static final String ME = "33611111111";
    static final String BOB = "33622222222";

    @Before
    public void registerBoth() throws Exception {
        // ME is registered with gcmKey() and BOB with a fixed key; the two Config calls give the
        // app the matching local registered state.
        http("PUT", "/users", "number=" + BOB + "&gcm_key=bob");
        http("PUT", "/users", "number=" + ME + "&gcm_key=" + gcmKey());
        Config.saveRegisterInfo(app, ME, "", 1L);
        Config.toggleRegisteredState(app, true);
    }

    /** A contact data row of the app's kind, as the Contacts app hands it to the action. */
    Uri dataRow(String mimeType, String name, String number) {
        // The returned Uri identifies the new row; data1 carries the name and data4 the number as
        // the user wrote it, spaces included.
        ContentValues v = new ContentValues();
        v.put("mimetype", mimeType);
        v.put("data1", name);
        v.put("data4", number);
        return app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
    }

    CallEditorActivity openEditorFromContacts(String number) {
        Intent intent = new Intent(Intent.ACTION_VIEW, dataRow("vnd.android.cursor.item/com.mivavan.redcall", "Bob", number));
        return Robolectric.buildActivity(CallEditorActivity.class, intent).setup().get();
    }

    Map<String, String> lastCallRequest() {
        // Newest recorded PUT /phonecalls as a field map, or null before any, so it also serves as
        // a waitFor condition.
        List<Map<String, String>> calls = requests("PUT /phonecalls");
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    Intent callIntent() {
        Intent started;
        // Each getNextStartedActivity removes one intent from the queue, so intents before the
        // first ACTION_CALL are dropped and a found call intent cannot be found twice; null means
        // the queue ran dry.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (Intent.ACTION_CALL.equals(started.getAction())) {
                return started;
            }
        }
        return null;
    }

    void placeCall(String number, String message) {
        // Counted first so the wait below matches only the request this call sends, not one from
        // an earlier placeCall.
        int before = requests("PUT /phonecalls").size();
        CallEditorActivity editor = openEditorFromContacts(number);
        // btn_high is what makes the request carry priority 3 in the tests below.
        editor.findViewById(R.id.btn_high).performClick();
        ((EditText) editor.findViewById(R.id.msg)).setText(message);
        editor.findViewById(R.id.btn_call).performClick();
        assertTrue(editor.isFinishing());
        // Waits for the new request and for a card status that is set and past the sending text,
        // so callers can assert the final status at once.
        waitFor(() -> requests("PUT /phonecalls").size() > before && cardStatus() != null
                && !cardStatus().isEmpty() && !cardStatus().equals(app.getString(R.string.txt_status_floating_view_sending)));
    }

    static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // Copies in 4096-byte chunks until read returns -1; the stream is left open.
        for (int n; (n = in.read(b)) != -1; ) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void editorOkLogsSendsAndPlacesTheCall() {
        // The callee is given in national form with spaces; the backend must receive BOB's
        // international form while the tel: Uri keeps the typed text.
        placeCall("06 22 22 22 22", "Call me back");

        Map<String, String> sent = lastCallRequest();
        assertEquals(ME, sent.get("from_number"));
        assertEquals(BOB, sent.get("to_number"));
        assertEquals("3", sent.get("priority"));
        assertEquals("Call me back", sent.get("subject"));
        assertEquals(Uri.parse("tel:06 22 22 22 22"), callIntent().getData());
        assertEquals(app.getString(R.string.txt_status_floating_view_sent), cardStatus());
        assertEquals(app.getString(R.string.txt_detail_caller_floating_view) + " Bob",
                cardText(R.id.txt_Detail_Caller_float_mesg));

        CallInfo logged = Dbhelper.getInstance(app).getAllLog().get(0);
        assertEquals(CallInfo.SUCCESS_DISPLAY_MSG, logged.getStateCall());
        assertEquals(BOB, logged.getToNumber());
        assertEquals(logged.getId(), Config.getLastestCalllogInfo(app).getId());
        // The call's CID stays set until an acknowledgement arrives, as the delivered test shows
        // when it returns to CID_EMPTY.
        assertNotEquals(CONST.CID_EMPTY, Config.getCIDCaller(app));
        assertEquals(0, FakePhoneProvider.openCursors());
    }

    @Test
    public void highPriorityActionCallsAtOnceWithTheHighCallMood() {
        Intent intent = new Intent(Intent.ACTION_VIEW, dataRow("vnd.android.cursor.item/com.mivavan.highcall", "Bob", "06 22 22 22 22"));
        HighPriorityCallActivity activity = Robolectric.buildActivity(HighPriorityCallActivity.class, intent).setup().get();
        // The action finishes during setup with no user input, yet still sends priority 3 with the
        // high-call mood and places the call.
        assertTrue(activity.isFinishing());
        assertEquals(0, FakePhoneProvider.openCursors());
        waitFor(() -> lastCallRequest() != null);

        Map<String, String> sent = lastCallRequest();
        assertEquals(BOB, sent.get("to_number"));
        assertEquals("3", sent.get("priority"));
        assertEquals(String.valueOf(CONST.MOOD_CONTACT_HIGH_CALL), sent.get("mood"));
        // callIntent drains the queue on every poll, so this passes on the poll that meets the
        // ACTION_CALL intent.
        waitFor(() -> callIntent() != null);
    }

    @Test
    public void theCardTurnsDeliveredWhenTheCalleeAcknowledges() throws Exception {
        placeCall("06 22 22 22 22", "hi");
        // The backend acknowledgement names the caller's current CID; delivering it must show
        // delivered and clear the stored CID.
        http("PUT", "/phonecalls_ack", "cid=" + Config.getCIDCaller(app));
        assertEquals("phone_call_ack", deliverPushes().get(0).getString("cmd"));
        waitFor(() -> app.getString(R.string.txt_status_floating_view_delievered).equals(cardStatus()));
        assertEquals(CONST.CID_EMPTY, Config.getCIDCaller(app));
    }

    @Test
    public void anAcknowledgementForAnotherCallReadsNotDelivered() {
        placeCall("06 22 22 22 22", "hi");
        // Sent straight to GCMService, bypassing the backend; its cid matches no placed call, so
        // the card must read not delivered.
        Intent ack = new Intent(app, GCMService.class).putExtra("cmd", "phone_call_ack")
                .putExtra("cid", "another").putExtra("status", "4");
        Robolectric.buildIntentService(GCMService.class, ack).create().handleIntent();
        waitFor(() -> app.getString(R.string.txt_status_floating_view_not_delivered).equals(cardStatus()));
    }

    @Test
    public void noAcknowledgementBeforeTheTimeoutReadsNotDelivered() {
        placeCall("06 22 22 22 22", "hi");
        // Advancing the main looper 41 seconds with no acknowledgement must turn the card to not
        // delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        waitFor(() -> app.getString(R.string.txt_status_floating_view_not_delivered).equals(cardStatus()));
    }

    @Test
    public void aCalleeWithoutTheAppReadsNotDeliveredAndIsStillCalled() {
        placeCall("06 33 33 33 33", "hi");
        // The 06 33 number has no backend user; placeCall already waited for the status to leave
        // sending, so it is read directly.
        assertEquals(app.getString(R.string.txt_status_floating_view_not_delivered), cardStatus());
        assertEquals(Uri.parse("tel:06 33 33 33 33"), callIntent().getData());
    }

    @Test
    public void noServerReadsNetworkError() throws Exception {
        // Points the app at a local port with no server; the editor keeps its defaults, and the
        // call must still be placed after the network error.
        useEndpoint("http://127.0.0.1:9/v1");
        CallEditorActivity editor = openEditorFromContacts("06 22 22 22 22");
        editor.findViewById(R.id.btn_call).performClick();
        waitFor(() -> app.getString(R.string.txt_status_floating_view_network_error).equals(cardStatus()));
        assertNotNull(callIntent());
    }

    @Test
    public void aPhotoIsUploadedBeforeTheCallThatNamesIt() throws Exception {
        File picture = new File(app.getCacheDir(), "picked.png");
        // A 40 by 30 PNG written to the cache folder is handed to the fragment as a picker result
        // with SELECT_PHOTO_CODE.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(picture);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        CallEditorActivity editor = openEditorFromContacts("06 22 22 22 22");
        Fragment fragment = editor.getSupportFragmentManager().findFragmentById(R.id.content);
        fragment.onActivityResult(CallEditorFragment.SELECT_PHOTO_CODE, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        // The delete button turning visible shows that the fragment accepted the photo.
        waitFor(() -> editor.findViewById(R.id.btn_delete_photo).getVisibility() == View.VISIBLE);
        editor.findViewById(R.id.btn_call).performClick();
        waitFor(() -> lastCallRequest() != null);

        List<Map<String, String>> all = backend().getRequests();
        Map<String, String> upload = requests("POST /image").get(0);
        String uid = upload.get("filename");
        // The upload must precede the call request, the call must name the upload's filename as
        // photoid, and the locally cached bytes must equal what the backend serves for that uid.
        assertTrue(all.indexOf(upload) < all.indexOf(lastCallRequest()));
        assertEquals(uid, lastCallRequest().get("photoid"));
        assertTrue(cache().getFile(app, uid).exists());
        java.io.InputStream stored = new java.net.URL(backend().getEndpoint() + "/image/" + uid).openStream();
        assertArrayEquals(java.nio.file.Files.readAllBytes(cache().getFile(app, uid).toPath()), readAll(stored));
    }
}
