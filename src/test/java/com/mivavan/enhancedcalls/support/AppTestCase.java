/*
 * Sets up a Robolectric environment that the app's tests share, and drives that environment from
 * the test thread. Before each test it records how long the backend's request log already is,
 * installs FakePhoneProvider for the contacts and call-log authorities, and sets the SIM country.
 * After each test it points ServerApi back at the backend and nulls the app's static singletons.
 * In between, tests seed contacts and calls, send HTTP requests as another phone, read back the
 * requests the app sent, and call waitFor or settle, which repeatedly deliver started services and
 * idle the main looper. Services built here are kept in services, so later commands and card
 * lookups reach the same instance.
 */
package com.mivavan.enhancedcalls.support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import android.widget.TextView;

import com.mirivex.R;
import com.mivavan.enhancedcalls.cache.CacheManager;
import com.mivavan.enhancedcalls.service.FloatingView;
import com.mivavan.enhancedcalls.service.MyService;
import com.mivavan.enhancedcalls.database.Dbhelper;
import com.mivavan.enhancedcalls.receiver.ServerApi;
import com.mivavan.enhancedcalls.utils.BitmapUtil;
import com.mivavan.enhancedcalls.utils.ContactUtils;
import com.mivavan.enhancedcalls.utils.PrefUtils;

import backend.BackendStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Base of the app's tests: the phone's providers, a SIM in France, the backend stand-in (one per
 * test JVM, on the port surefire reserves) and a host loop that runs started services, background
 * tasks and the main looper until a condition holds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * Created lazily by backend() and kept for the whole JVM, so its request log also holds
     * earlier tests' requests; firstRequest is what hides those.
     */
    private static BackendStub sBackend;

    protected Application app;
    /**
     * Size of the backend's request log when this test began; requests() skips every entry before
     * this index.
     */
    private int firstRequest;
    /**
     * Controllers of services that are not IntentServices, keyed by service class, so each class
     * is created once per test and every later start command reaches that same instance.
     */
    protected final Map<Class<?>, ServiceController<?>> services = new HashMap<>();

    protected static synchronized BackendStub backend() {
        if (sBackend == null) {
            try {
                sBackend = new BackendStub(Integer.getInteger("backend.port"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return sBackend;
    }

    @Before
    public void setUpPhone() {
        // Taken first, so that requests the app makes during the setup below count as this test's.
        firstRequest = backend().getRequests().size();
        app = RuntimeEnvironment.getApplication();
        // Each setupContentProvider call builds its own provider instance, whose onCreate opens a
        // separate in-memory database, so contacts and call log do not share tables.
        Robolectric.setupContentProvider(FakePhoneProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(FakePhoneProvider.class, CallLog.AUTHORITY);
        // The returned count is dropped; the call only clears the cursors recorded before this
        // test, so a later count covers this test alone.
        FakePhoneProvider.openCursors();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(TelephonyManager.class);
        // FakePhoneProvider's number matching reads this country when it formats numbers to E.164.
        shadowOf(tm).setSimCountryIso("fr");
    }

    /** Points ServerApi at another address for this test. */
    protected static void useEndpoint(String endpoint) throws Exception {
        // Writes ServerApi's private static ENDPOINT through reflection; the change lasts until
        // resetSingletons restores the backend's endpoint after the test.
        Field field = ServerApi.class.getDeclaredField("ENDPOINT");
        field.setAccessible(true);
        field.set(null, endpoint);
    }

    @After
    public void resetSingletons() throws Exception {
        // Restored first, so an address set by a test through useEndpoint cannot carry into the
        // next test.
        useEndpoint(backend().getEndpoint());
        // Each pair is a class and one of its static fields, which is set to null after every test
        // so that state one test stored there is not seen by the next.
        for (Object[] f : new Object[][]{{Dbhelper.class, "mDbHelper"}, {ServerApi.class, "sInstance"},
                {BitmapUtil.class, "mInstance"}, {ContactUtils.class, "listContacts"},
                {ContactUtils.class, "mapContacts"}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Inserts through the Phone URI, which FakePhoneProvider routes to its data table with the
     * phone mimetype; since no contact_id is given, each call makes a separate contact, and the
     * URI of the new data row is returned.
     */
    protected Uri addContact(String name, String number) {
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        v.put("data1", number);
        v.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        return app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, v);
    }

    /**
     * Column names are those of FakePhoneProvider's calls table; type takes a CallLog.Calls type
     * constant, and date and duration are stored as given.
     */
    protected void addCall(String name, String number, int type, long date, long duration) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("number", number);
        v.put("type", type);
        v.put("date", date);
        v.put("duration", duration);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
    }

    /** This install's GCM key, once the app has stored it. */
    protected String gcmKey() {
        // Runs the host until the app has saved its GCM id, then reads the id again for the return
        // value; fails the test after ten seconds if the id never appears.
        waitFor(() -> PrefUtils.getStringPreference(app, "pref_key_gcm_id", null) != null);
        return PrefUtils.getStringPreference(app, "pref_key_gcm_id", null);
    }

    /**
     * Plays the push service: hands out this install's outbox and starts GCMService with each
     * message's fields as string extras. Returns the messages.
     */
    protected List<JSONObject> deliverPushes() throws Exception {
        // Fetches this install's queued messages from the backend's outbox; gcmKey() may itself
        // run the host until the key exists.
        JSONArray box = new JSONArray(http("GET", "/outbox?gcm_key=" + gcmKey(), null));
        List<JSONObject> messages = new ArrayList<>();
        for (int i = 0; i < box.length(); i++) {
            JSONObject m = box.getJSONObject(i);
            Intent intent = new Intent(app, com.mivavan.enhancedcalls.receiver.GCMService.class);
            for (Iterator<String> keys = m.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Every value becomes a string extra whatever its JSON type, because getString
                // converts numbers and booleans to text.
                intent.putExtra(key, m.getString(key));
            }
            // Each message is handled synchronously by a freshly created GCMService, in outbox
            // order, before the next intent is built.
            Robolectric.buildIntentService(com.mivavan.enhancedcalls.receiver.GCMService.class, intent)
                    .create().handleIntent();
            messages.add(m);
        }
        return messages;
    }

    /** Another phone's request to the backend stand-in. */
    protected static String http(String method, String pathAndQuery, String form) throws Exception {
        // Always uses the backend's own endpoint, whatever address useEndpoint has given
        // ServerApi.
        HttpURLConnection c = (HttpURLConnection) new URL(backend().getEndpoint() + pathAndQuery).openConnection();
        c.setRequestMethod(method);
        // Only a non-null form gives the request a body, sent as UTF-8 bytes.
        if (form != null) {
            c.setDoOutput(true);
            OutputStream out = c.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
        }
        // Any status other than 200 reads the error stream, which can be null when there is no
        // body; the copy loop is then skipped and an empty string is returned.
        InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) != -1; ) {
                body.write(b, 0, n);
            }
        }
        return body.toString("UTF-8");
    }

    /** The requests the backend stand-in received at this path during this test, oldest first. */
    protected List<Map<String, String>> requests(String request) {
        List<Map<String, String>> found = new ArrayList<>();
        List<Map<String, String>> all = backend().getRequests();
        // Only entries logged since this test began; the key request holds method and path, e.g.
        // PUT /users.
        for (Map<String, String> r : all.subList(firstRequest, all.size())) {
            if (request.equals(r.get("request"))) {
                found.add(r);
            }
        }
        return found;
    }

    /** Delivers the intents that the app started services with, as the system would. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void runStartedServices() {
        Intent intent;
        // getNextStartedService removes each intent as it returns it, so the loop also drains
        // services that were started while earlier intents were being handled.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                // An IntentService gets a new instance per intent and handles it at once; other
                // services keep one controller per class in services.
                if (IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService((Class) type, intent).create().handleIntent();
                    continue;
                }
                ServiceController controller = services.get(type);
                if (controller == null) {
                    // The first start creates the service with this intent; later starts only
                    // deliver onStartCommand, with flags and start id 0, to the existing instance.
                    controller = Robolectric.buildService((Class<? extends Service>) type, intent).create();
                    services.put(type, controller);
                }
                controller.withIntent(intent).startCommand(0, 0);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected <T extends Service> T service(Class<T> type) {
        // Throws NullPointerException when no start of that class has been run in this test,
        // because the map then has no controller for it.
        return type.cast(services.get(type).get());
    }

    /** Runs the host until the condition holds; fails after ten seconds. */
    protected void waitFor(Callable<Boolean> condition) {
        // Ten seconds in nanoseconds; nanoTime does not move when the wall clock is changed.
        long end = System.nanoTime() + 10_000_000_000L;
        try {
            while (true) {
                // Each round delivers started services and then runs queued main-looper work
                // before checking, so a condition met by either step is seen in the same round; a
                // service started by looper work is delivered in the next round.
                runStartedServices();
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                // Checked after the condition, so a condition that holds at the deadline still
                // passes.
                if (System.nanoTime() > end) {
                    throw new AssertionError("condition not met in time");
                }
                Thread.sleep(10);
            }
        } catch (RuntimeException | AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Idles the host for a while so that background work settles. */
    protected void settle() {
        // Twenty rounds with a 10 ms sleep each, at least about 200 ms in all; there is no
        // condition to stop the rounds early.
        for (int i = 0; i < 20; i++) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected static CacheManager cache() {
        return CacheManager.getInstance();
    }

    /** The call card MyService shows, or null when none is up. */
    protected FloatingView card() {
        // Reads MyService's private mFloatingView through reflection; the result is null when no
        // MyService was started through runStartedServices in this test, or when the field itself
        // is null.
        try {
            Field field = MyService.class.getDeclaredField("mFloatingView");
            field.setAccessible(true);
            return services.containsKey(MyService.class) ? (FloatingView) field.get(service(MyService.class)) : null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    protected String cardText(int id) {
        // Expects a card to be up; with none, card() returns null and this throws
        // NullPointerException.
        return ((TextView) card().findViewById(id)).getText().toString();
    }

    protected String cardStatus() {
        // Null-safe: reports null instead of failing when no card is shown.
        return card() == null ? null : cardText(R.id.txt_status_floatingview);
    }
}
