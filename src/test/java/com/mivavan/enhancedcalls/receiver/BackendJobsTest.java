/*
 * Tests the app's background exchanges with the test backend: resending the push key on app start,
 * the first contact upload by MyService and the friend pushes that answer it, uploads after later
 * contact changes, and how ServerApi reports refused, empty and malformed answers. usesApp checks
 * Dbhelper's getHashUseEC map, rawContacts counts app-kind data rows, and broadcastSent scans
 * every broadcast recorded so far.
 */
package com.mivavan.enhancedcalls.receiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;

import com.mivavan.enhancedcalls.Config;
import com.mivavan.enhancedcalls.RedlineApp;
import com.mivavan.enhancedcalls.database.Dbhelper;
import com.mivavan.enhancedcalls.service.MyService;
import com.mivavan.enhancedcalls.support.AppTestCase;
import com.mivavan.enhancedcalls.utils.CONST;
import com.mivavan.enhancedcalls.utils.TaskCallBack;

import org.json.JSONObject;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class BackendJobsTest extends AppTestCase {
    static final String ME = "33611111111";
    static final String BOB = "33622222222";

    /** Registers this install under ME on the backend, as RegisterActivity would have. */
    void registerMe() throws Exception {
        http("PUT", "/users", "number=" + ME + "&gcm_key=" + gcmKey());
        Config.saveRegisterInfo(app, ME, "", 1L);
        Config.toggleRegisteredState(app, true);
    }

    /** Registers ME, then MyService's first start uploads the phone's contacts. */
    void registerMeAndUploadContacts() throws Exception {
        registerMe();
        MyService.startService(app);
        // The upload flag reaching NOT_NEED_UPLOAD_CONTACT shows that MyService finished the first
        // upload.
        waitFor(() -> Config.getIsNeedUpLoadContact(app) == CONST.NOT_NEED_UPLOAD_CONTACT);
    }

    boolean usesApp(String number) {
        return Dbhelper.getInstance(app).getHashUseEC().containsKey(number);
    }

    int rawContacts(String number) {
        // data4 is compared exactly, so callers pass the number as the contact was written, e.g.
        // 06 22 22 22 22, not 33622222222.
        Cursor c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                "mimetype = ? AND data4 = ?", new String[]{"vnd.android.cursor.item/com.mivavan.redcall", number}, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    boolean broadcastSent(String action) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void gcmIdAtStartReachesTheBackendForARegisteredUser() throws Exception {
        registerMe();
        // A stale key is stored first so the later update is observable; rerunning onCreate
        // repeats start-up, and the wait passes once the newest PUT /usergcm carries ME and the
        // current key. The stale PUT keeps the list non-empty, so get(size - 1) cannot fail.
        http("PUT", "/usergcm", "number=" + ME + "&gcm_key=stale");
        ((RedlineApp) app).onCreate();
        waitFor(() -> {
            List<Map<String, String>> updates = requests("PUT /usergcm");
            Map<String, String> last = updates.get(updates.size() - 1);
            return ME.equals(last.get("number")) && gcmKey().equals(last.get("gcm_key"));
        });
    }

    @Test
    public void uploadedContactsComeBackAsFriendsThatUseTheApp() throws Exception {
        addContact("Bob", "06 22 22 22 22");
        addContact("Carol", "06 33 33 33 33");
        // Only BOB is registered, so the analyze_result push must mark BOB as using the app and
        // add one app-kind row for his contact, and none for the 06 33 contact.
        http("PUT", "/users", "number=" + BOB + "&gcm_key=bob");
        registerMeAndUploadContacts();
        List<JSONObject> pushes = deliverPushes();
        assertEquals("analyze_result", pushes.get(0).getString("cmd"));
        waitFor(() -> broadcastSent("action_update_useec"));

        assertTrue(usesApp(BOB));
        assertFalse(usesApp("33633333333"));
        assertEquals(1, rawContacts("06 22 22 22 22"));
        assertEquals(0, rawContacts("06 33 33 33 33"));
    }

    @Test
    public void friendsJoiningAndLeavingArePushedIn() throws Exception {
        addContact("Dave", "06 44 44 44 44");
        registerMeAndUploadContacts();
        // Drains the analyze_result push so the next delivery's first element is the new_friend
        // push.
        deliverPushes();

        http("PUT", "/users", "number=33644444444&gcm_key=dave");
        assertEquals("new_friend", deliverPushes().get(0).getString("cmd"));
        waitFor(() -> usesApp("33644444444"));
        assertEquals(1, rawContacts("06 44 44 44 44"));

        // Registering the same key under another number must bring a friend_deleted push that
        // removes the flag and the app-kind row.
        http("PUT", "/users", "number=33699999999&gcm_key=dave");
        assertEquals("friend_deleted", deliverPushes().get(0).getString("cmd"));
        waitFor(() -> !usesApp("33644444444"));
        assertEquals(0, rawContacts("06 44 44 44 44"));
    }

    @Test
    public void aContactAddedWhileTheServiceRunsReachesTheFriendList() throws Exception {
        addContact("Bob", "06 22 22 22 22");
        registerMeAndUploadContacts();
        // Two seconds of main-looper time pass between the first upload and the next contact
        // change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        addContact("Eve", "06 55 55 55 55");
        waitFor(() -> !requests("PUT /friends").isEmpty());
        Map<String, String> upload = requests("PUT /friends").get(0);
        assertEquals(ME, upload.get("number"));
        // Only the added number goes to PUT /friends, in the friends array of json_data.
        assertEquals(Arrays.asList("33655555555"), friends(upload.get("json_data")));
    }

    @Test
    public void aContactAddedAndAnotherDeletedTogetherBothReachTheServer() throws Exception {
        addContact("Bob", "06 22 22 22 22");
        addContact("Carol", "06 33 33 33 33");
        registerMeAndUploadContacts();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        addContact("Eve", "06 55 55 55 55");
        // The delete matches data1 against the 06 33 number; the second PUT /upload must carry the
        // whole remaining list, BOB's number first.
        app.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, "data1 = ?", new String[]{"06 33 33 33 33"});
        waitFor(() -> requests("PUT /upload").size() == 2);
        assertEquals(Arrays.asList("33622222222", "33655555555"),
                friends(requests("PUT /upload").get(1).get("json_data")));
    }

    static List<String> friends(String json) throws Exception {
        List<String> list = new ArrayList<>();
        // Reads the friends array of a JSON object, keeping its order.
        org.json.JSONArray a = new JSONObject(json).getJSONArray("friends");
        for (int i = 0; i < a.length(); i++) {
            list.add(a.getString(i));
        }
        return list;
    }

    TaskCallBack.SimpleTaskCallback<String> recordFailure(AtomicReference<Throwable> failure) {
        // Only failures are recorded; a success leaves the reference empty, so a wait on it would
        // never pass.
        return new TaskCallBack.SimpleTaskCallback<String>() {
            @Override
            public void onSuccess(String s) {
            }

            @Override
            public void onFail(Throwable e) {
                failure.set(e);
            }
        };
    }

    int errorCodeOfFailure(AtomicReference<Throwable> failure) {
        waitFor(() -> failure.get() != null);
        // The failure must be a ServerException; any other Throwable makes the cast throw
        // ClassCastException.
        return ((ServerException) failure.get()).getErrorCode();
    }

    @Test
    public void anUnknownNumberIsRefusedAtUsergcm() {
        // This number is saved as the install's own but never registered on the backend, and the
        // expected error code is 1.
        Config.saveMyNumber(app, "33600000000");
        AtomicReference<Throwable> failure = new AtomicReference<>();
        ServerApi.getInstance(app).updateGcm("key", recordFailure(failure));
        assertEquals(1, errorCodeOfFailure(failure));
    }

    @Test
    public void emptyOrMalformedAnswersAreFailures() throws Exception {
        // Port 0 lets the system pick a free port; every path answers 200, /upload paths with a
        // non-JSON body and the rest with none, since length -1 tells HttpServer there is no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().endsWith("/upload") ? "not json".getBytes() : new byte[0];
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            useEndpoint("http://127.0.0.1:" + server.getAddress().getPort() + "/v1");
            Config.saveMyNumber(app, ME);
            AtomicReference<Throwable> empty = new AtomicReference<>();
            ServerApi.getInstance(app).updateGcm("key", recordFailure(empty));
            // An empty body must fail with ERROR_SERVER_UNKNOWN and the message Empty response;
            // the non-JSON body below fails with the same code.
            assertEquals(ServerResponse.ERROR_SERVER_UNKNOWN, errorCodeOfFailure(empty));
            assertEquals("Empty response", empty.get().getMessage());

            AtomicReference<Throwable> malformed = new AtomicReference<>();
            ServerApi.getInstance(app).upLoadContact(new ArrayList<>(Arrays.asList(BOB)), ME, recordFailure(malformed));
            assertEquals(ServerResponse.ERROR_SERVER_UNKNOWN, errorCodeOfFailure(malformed));
        } finally {
            // Stopped in finally so the server closes even when an assertion fails.
            server.stop(0);
        }
    }
}
