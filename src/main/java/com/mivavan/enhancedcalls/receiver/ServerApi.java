/*
 * Wraps the app's HTTP backend for registration, contact upload, acknowledgements, push-key
 * updates, friend analysis, image transfer and sending call details. Each public method builds a
 * list of name/value pairs or a file, runs the request on a background BaseTask or AsyncTask, and
 * reports through a TaskCallBack or the floating status view. Requests go through push2Cloud
 * (form-encoded PUT or query-string GET) or upload2Cloud (streamed POST). Both reject any non-200
 * status and pass the UTF-8 body to a convertServerResponse* parser that yields a ServerResponse.
 * Several paths use the static sInstance as their Context, so getInstance must have run before
 * them.
 */
package com.mivavan.enhancedcalls.receiver;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.mivavan.enhancedcalls.Config;
import com.mivavan.enhancedcalls.cache.CacheManager;
import com.mivavan.enhancedcalls.database.Dbhelper;
import com.mivavan.enhancedcalls.model.CallInfo;
import com.mivavan.enhancedcalls.model.UserRegisteredInfo;
import com.mivavan.enhancedcalls.service.MyService;
import com.mivavan.enhancedcalls.utils.BaseTask;
import com.mivavan.enhancedcalls.utils.CONST;
import com.mivavan.enhancedcalls.utils.PhoneUtils;
import com.mivavan.enhancedcalls.utils.PrefUtils;
import com.mivavan.enhancedcalls.utils.TaskCallBack;
import com.mirivex.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ContextWrapper so the instance itself can be passed wherever a Context is needed, as in
 * the BaseTask constructors, PrefUtils and Config calls below.
 */
public class ServerApi extends ContextWrapper {
    public static final String GCM_ID = "YOUR_GCM_SENDER_ID";
    public static final String EXTRA_REGISTER_ALIAS = "alias";
    public static final String EXTRA_CID_PHONECALL = "cid";
    public static final String EXTRA_FRIENDS = "friends";
    public static final String EXTRA_JSON_DATA = "json_data";
    public static final String EXTRA_ID_ANALYZERESULT = "id";
    /**
     * Case codes passed to push2Cloud to pick the body parser; any value other than
     * CASE_GET_ANALYZE_RESULT or CASE_PUT_PHONE_CALL falls through to convertServerResponse, which
     * reads only errorCode.
     */
    public static final int CASE_UNKNOW = -1;
    public static final int CASE_GET_ANALYZE_RESULT = 1;
    public static final int CASE_PUT_PHONE_CALL = 2;
    public static final int CASE_UPLOAD_IMAGE = 3;
    public static final String ENCODING = "utf-8";
    /**
     * 1000 * 40 = 40 000, used as the Handler.postDelayed delay in listenerTimeoutCall, so the
     * delivery check fires 40 seconds after a call is sent.
     */
    private static final long REQUEST_TIMEOUT = 1000 * 40;
    /**
     * Request kinds for push2Cloud; only HTTPPOST and HTTPGET are tested there, so HTTPPUT,
     * HTTPUPLOAD or any other value is sent as a PUT.
     */
    public static final int HTTPPOST = 1;
    public static final int HTTPGET = 2;
    public static final int HTTPPUT = 3;
    public static final int HTTPUPLOAD = 4;
    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built instance;
     * it is also read directly as a Context by getAnalyzeFriend, sendCallInfo and
     * setStatusFloatingView.
     */
    private static volatile ServerApi sInstance;
    /**
     * Base URL of every request, read once from the enhancedcalls.endpoint system property with a
     * built-in default; each method appends its own path such as /users or /phonecalls.
     */
    private static String ENDPOINT = System.getProperty("enhancedcalls.endpoint", "http://backend.example/v1");
    public static final String EXTRA_NUMBER = "number";
    public static final String EXTRA_MODEL = "model";
    public static final String EXTRA_API_LEVEL = "api_level";
    public static final String EXTRA_GCM_KEY = "gcm_key";
    public static final String EXTRA_FROM_NUMBER = "from_number";
    public static final String EXTRA_TO_NUMBER = "to_number";
    public static final String EXTRA_PRIORITY = "priority";
    public static final String EXTRA_SUBJECT = "subject";
    public static final String EXTRA_MOOD = "mood";
    public static final String EXTRA_PHOTOID = "photoid";
    public static final String EXTRA_LAT = "lat";
    public static final String EXTRA_LON = "lon";
    public static final String EXTRA_ADDRESS = "address";
    /**
     * Context given to the constructor, used for the progress bar, the cache file lookup, call
     * placement and call-log reads.
     */
    private Context mContext;

    public ServerApi(Context context) {
        super(context);
        mContext = context;
        init(context);
    }

    /**
     * Lazily creates the shared instance under a class lock, checking again inside the lock so two
     * threads cannot both construct it. Only the context from the first call is kept; later
     * callers get the same object whatever context they pass.
     */
    public static ServerApi getInstance(Context context) {
        if (sInstance == null)
            synchronized (ServerApi.class) {
                if (sInstance == null)
                    sInstance = new ServerApi(context);
            }
        return sInstance;
    }

    private void init(Context context) {

    }

    /**
     * Registers the user's number and second-line alias, plus device model, API level and stored
     * push key, with a PUT to /users. The task returns "" on success and null when the request or
     * response check throws, after passing the exception to fail.
     */
    public void registerAsync(final String number, final String numberLine2, TaskCallBack.SimpleTaskCallback<String> callback) {
        BaseTask.SimpleTask<String, String> task = new BaseTask.SimpleTask<String, String>(this) {
            @Override
            protected String doInBackground(String... params) {

                String result = null;
                ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
                values.add(new BasicNameValuePair(EXTRA_NUMBER, number));
                values.add(new BasicNameValuePair(EXTRA_REGISTER_ALIAS, numberLine2));
                values.add(new BasicNameValuePair(EXTRA_MODEL, Build.MODEL));
                values.add(new BasicNameValuePair(EXTRA_API_LEVEL, String.valueOf(Build.VERSION.SDK_INT)));
                // Falls back to an empty string when no push id has been stored yet, so
                // registration still goes out with an empty gcm_key.
                String idGcm = PrefUtils.getStringPreference(ServerApi.this, "pref_key_gcm_id", "");
                values.add(new BasicNameValuePair(EXTRA_GCM_KEY, idGcm));
                try {
                    ServerResponse response = push2CloudPut(values, ENDPOINT + "/users");
                    // Turns a parsed non-OK errorCode into a ServerException, so a 200 reply with
                    // an error code still ends in the catch branch.
                    checkResponse(response);

                    result = "";
                } catch (Exception e) {
                    e.printStackTrace();
                    fail(e);
                }
                return result;
            }
        };

        task.setCallback(callback);
        // Passes 5000 as the limit, half the 10 * 1000 the other uploads pass to
        // excuteWithTimeout.
        BaseTask.excuteWithTimeout(task, callback, 5000);
    }

    /**
     * Sends the full contact list for ownNumber to /upload. The numbers are wrapped as {"friends":
     * [...]} and sent as one json_data form field, not as separate parameters.
     */
    public void upLoadContact(final ArrayList<String> listContact, final String ownNumber, TaskCallBack.SimpleTaskCallback<String> callback) {
        BaseTask.SimpleTask<String, String> task = new BaseTask.SimpleTask<String, String>(this) {
            @Override
            protected String doInBackground(String... params) {

                String result = null;
                try {
                    // JSONArray is built from the Java list, so each number becomes one string
                    // element; an empty list sends "friends": [].
                    JSONArray jsonArray = new JSONArray(listContact);

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put(EXTRA_FRIENDS, jsonArray);

                    ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
                    values.add(new BasicNameValuePair(EXTRA_NUMBER, ownNumber));
                    values.add(new BasicNameValuePair(EXTRA_JSON_DATA, jsonObject.toString()));


                    ServerResponse response = push2CloudPut(values, ENDPOINT + "/upload");
                    checkResponse(response);

                    result = "";

                } catch (Exception e) {
                    e.printStackTrace();
                    fail(e);
                }

                return result;
            }
        };

        task.setCallback(callback);
        BaseTask.excuteWithTimeout(task, callback, 10 * 1000);
    }

    /**
     * Same payload as upLoadContact, {"friends": [...]} in json_data with the owner's number, but
     * sent to /friends for newly added contacts.
     */
    public void uploadOneNewContact(final ArrayList<String> listNewContact, final String ownNumber, TaskCallBack.SimpleTaskCallback<String> callback) {
        BaseTask.SimpleTask<String, String> task = new BaseTask.SimpleTask<String, String>(this) {
            @Override
            protected String doInBackground(String... params) {

                String result = null;
                try {
                    JSONArray jsonArray = new JSONArray(listNewContact);

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put(EXTRA_FRIENDS, jsonArray);

                    ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
                    values.add(new BasicNameValuePair(EXTRA_NUMBER, ownNumber));
                    values.add(new BasicNameValuePair(EXTRA_JSON_DATA, jsonObject.toString()));


                    ServerResponse response = push2CloudPut(values, ENDPOINT + "/friends");
                    checkResponse(response);

                    result = "";

                } catch (Exception e) {
                    e.printStackTrace();
                    fail(e);
                }

                return result;
            }
        };

        task.setCallback(callback);
        BaseTask.excuteWithTimeout(task, callback, 10 * 1000);
    }

    /**
     * Acknowledges a received phone call by sending its cid to /phonecalls_ack; success returns ""
     * and any failure goes to fail.
     */
    public void uploadAcknowledge(final String cid, TaskCallBack.SimpleTaskCallback<String> callback) {
        BaseTask.SimpleTask<String, String> task = new BaseTask.SimpleTask<String, String>(this) {
            @Override
            protected String doInBackground(String... params) {

                String result = null;
                try {
                    ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
                    values.add(new BasicNameValuePair(EXTRA_CID_PHONECALL, cid));

                    ServerResponse response = push2CloudPut(values, ENDPOINT + "/phonecalls_ack");

                    checkResponse(response);

                    result = "";
                } catch (Exception e) {
                    e.printStackTrace();
                    fail(e);
                }

                return result;
            }
        };

        task.setCallback(callback);
        BaseTask.excuteWithTimeout(task, callback, 10 * 1000);
    }

    /**
     * Sends a new push key to /usergcm for the number stored in Config's registration info. This
     * task is started with plain execute(), not excuteWithTimeout, so no limit is attached.
     */
    public void updateGcm(final String ngCM, TaskCallBack.SimpleTaskCallback<String> callback) {
        BaseTask.SimpleTask<String, String> task = new BaseTask.SimpleTask<String, String>(this) {
            @Override
            protected String doInBackground(String... params) {

                String result = null;
                try {
                    UserRegisteredInfo data = Config.getRegisterInfo(ServerApi.this);
                    // When no number is registered yet, no request is made but the task still
                    // returns "", so the callback sees success.
                    if (!TextUtils.isEmpty(data.getRegisteredNumber())) {
                        ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
                        values.add(new BasicNameValuePair(EXTRA_NUMBER, data.getRegisteredNumber()));
                        values.add(new BasicNameValuePair(EXTRA_GCM_KEY, ngCM));

                        ServerResponse response = push2CloudPut(values, ENDPOINT + "/usergcm");

                        checkResponse(response);
                    }
                    result = "";
                } catch (Exception e) {
                    e.printStackTrace();
                    fail(e);
                }

                return result;
            }
        };

        task.setCallback(callback);
        task.execute();
    }


    /**
     * Asks /analyzeresult which numbers from a stored analysis id use the app and records each in
     * the local contact table. A null id returns at once, so the callback is never invoked in that
     * case.
     */
    public void getAnalyzeFriend(final String id, TaskCallBack.SimpleTaskCallback<String> callback) {

        if (id == null) return;
        BaseTask.SimpleTask<String, String> task = new BaseTask.SimpleTask<String, String>(this) {
            @Override
            protected String doInBackground(String... params) {

                String result = null;
                try {
                    ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
                    values.add(new BasicNameValuePair(EXTRA_ID_ANALYZERESULT, id));

                    // Uses the GET path with CASE_GET_ANALYZE_RESULT, whose parser stores the
                    // whole top-level JSON as extra; that is why "data" is read straight from
                    // getExtra().
                    ServerResponse serverResonse = getFromCloudGet(values, ENDPOINT + "/analyzeresult");

                    JSONArray jsonArray = serverResonse.getExtra().getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String phoneNumber = String.valueOf(jsonArray.get(i));
                        // Each entry is converted with String.valueOf, so numeric or string
                        // entries both become text, and each is flagged CONST.APP_USE_EC; Dbhelper
                        // is opened with sInstance, not this.
                        Dbhelper.getInstance(sInstance).addDataToTableContactInfo(phoneNumber, CONST.APP_USE_EC);
                    }

                    result = "";
                } catch (Exception e) {
                    e.printStackTrace();
                    fail(e);
                }

                return result;
            }
        };

        task.setCallback(callback);
        BaseTask.excuteWithTimeout(task, callback, 10 * 1000);
    }

    /**
     * Uploads one image file under uid to /image and hands the parsed "data" object to the
     * callback. onPreExecute shows the upload progress bar with the given priority; hiding it is
     * left to the callback, as setCallAndImage does.
     */
    public void uploadImage(final File file, final String uid, final int priority, TaskCallBack.SimpleTaskCallback<JSONObject> callback) {
        BaseTask.SimpleTask<String, JSONObject> task = new BaseTask.SimpleTask<String, JSONObject>(this) {

            @Override
            protected void onPreExecute() {
                MyService.showProgressBarUpLoad(mContext, priority);
            }

            @Override
            protected JSONObject doInBackground(String... params) {
                JSONObject result = null;
                try {
                    ServerResponse response = upload2Cloud(file, uid, ENDPOINT + "/image");

                    checkResponse(response);
                    Log.v("Upload image", response.toString());
                    // Returns the extra built by convertServerResponseUpload, which is set only
                    // when the reply's "data" is non-empty and not "{}".
                    result = response.getExtra();
                } catch (Exception e) {
                    e.printStackTrace();
                    fail(e);
                }

                return result;
            }
        };

        task.setCallback(callback);
        BaseTask.excuteWithTimeout(task, callback, 10 * 1000);
    }

    /**
     * Fetches the image stored under uid from /image/<uid> and stores the response stream in
     * CacheManager under the same key. The callback result is always null; only success or failure
     * carries meaning.
     */
    public void downloadImage(final String uid, TaskCallBack.SimpleTaskCallback<Void> callback) {


        BaseTask.SimpleTask<String, Void> task = new BaseTask.SimpleTask<String, Void>(this) {
            @Override
            protected Void doInBackground(String... params) {
                try {
                    // params[0] is the uid passed as the extra argument to excuteWithTimeout
                    // below, so the URL and the cache key use the same value.
                    URL url = new URL(ENDPOINT + "/image" + "/" + params[0]);
                    Log.e("Url", url.toString());
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // getResponseCode already opens the connection, so the following connect() has
                    // no further effect and both log lines show the same code.
                    Log.v("Ressponse", "" + connection.getResponseCode());

                    connection.connect();

                    Log.v("Download image", "Response code: " + connection.getResponseCode());
                    InputStream is = connection.getInputStream();
                    CacheManager cache = CacheManager.getInstance();
                    // The stream is closed only after putInputStream returns, so the cache must
                    // finish reading it inside that call.
                    cache.putInputStream(uid, is);
                    is.close();
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Download image api", "Error when download image:" + e.getMessage());
                    fail(e);
                }
                return null;
            }
        };

        task.setCallback(callback);
        BaseTask.excuteWithTimeout(task, callback, 10 * 1000, uid);
    }

    /**
     * Sends a call's details, uploading its photo first when the CallInfo has a photo key. The
     * photo is looked up in CacheManager by that key, and sendCallInfo runs whether or not the
     * upload succeeds, so the call is always placed. The progress bar that uploadImage showed is
     * hidden in both outcomes.
     */
    public void setCallAndImage(final CallInfo info, final String origToNumber,
                                final String name) {


        final String keyPhoto = info.getUidPhoto();
        final int priority = info.getPriority();
        if (!TextUtils.isEmpty(keyPhoto)) {
            Log.e("KeyPhoto", keyPhoto);
            CacheManager cache = CacheManager.getInstance();
            File photo = cache.getFile(mContext, keyPhoto);
            uploadImage(photo, keyPhoto, priority, new TaskCallBack.SimpleTaskCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject result) {
                    sendCallInfo(info, origToNumber, name);

                    MyService.hideProgressBarUpload(mContext);
                }

                @Override
                public void onFail(Throwable exception) {
                    sendCallInfo(info, origToNumber, name);

                    MyService.hideProgressBarUpload(mContext);
                }
            });
        } else {

            // No photo means no upload task and no progress bar, so nothing needs hiding on this
            // path.
            sendCallInfo(info, origToNumber, name);
        }

    }

    /**
     * PUTs the call details to /phonecalls, then places the call through PhoneUtils and updates
     * the floating status view. The status steps are: sending or not delivered during the request,
     * then sent, not delivered or network error at the end.
     */
    public void sendCallInfo(final CallInfo info, final String origToNumber, final String name) {
        new AsyncTask<Void, Integer, ServerResponse>() {

            // Kept as a field so it stays null when the request throws; onPostExecute reads that
            // null as a network error.
            ServerResponse response = null;

            @Override
            protected ServerResponse doInBackground(Void... params) {

                ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
                values.add(new BasicNameValuePair(EXTRA_FROM_NUMBER, info.getMyNumber()));
                values.add(new BasicNameValuePair(EXTRA_TO_NUMBER, info.getToNumber()));
                // Priority, mood, lat and lon are numbers sent as their String.valueOf text, e.g.
                // a priority of 2 is sent as "2".
                values.add(new BasicNameValuePair(EXTRA_PRIORITY, String.valueOf(info.getPriority())));
                values.add(new BasicNameValuePair(EXTRA_SUBJECT, info.getMessage()));
                values.add(new BasicNameValuePair(EXTRA_MOOD, String.valueOf(info.getMood())));
                values.add(new BasicNameValuePair(EXTRA_PHOTOID, info.getUidPhoto()));
                values.add(new BasicNameValuePair(EXTRA_LAT, String.valueOf(info.getLat())));
                values.add(new BasicNameValuePair(EXTRA_LON, String.valueOf(info.getLon())));
                values.add(new BasicNameValuePair(EXTRA_ADDRESS, info.getAddress()));

                try {

                    response = pust2CloudPutPhoneCall(values, ENDPOINT + "/phonecalls");
                    int status = checkResponsePhoneCall(response);
                    // publishProgress moves the status to the UI thread via onProgressUpdate, so
                    // the view shows sending or not delivered before the call is placed.
                    publishProgress(status);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return response;
            }

            @Override
            protected void onProgressUpdate(Integer[] values) {
                int status = values[0];
                if (status == CONST.STATUS_MESSAGE_CALLER_SENDING) {
                    setStatusFloatingView(R.string.txt_status_floating_view_sending);
                } else if (status == CONST.STATUS_MESSAGE_CALLER_NOT_DELIVERED) {
                    setStatusFloatingView(R.string.txt_status_floating_view_not_delivered);
                }
            }

            @Override
            protected void onPostExecute(ServerResponse result) {
                // Runs before the result is examined, so the phone call to origToNumber is placed
                // even when the server request failed or returned an error.
                PhoneUtils.makeCall(mContext, origToNumber, true, info.getPriority(), info.getMessage(), info.getMood(), info.getUidPhoto(), info.getLat(), info.getLon(), info.getAddress(), name);
                if (result != null) {
                    if (result.getError() == ServerResponse.RESPONSE_OK) {
                        setStatusFloatingView(R.string.txt_status_floating_view_sent);
                        Log.e("PostExcute", "" + result.getError());
                        JSONObject jsonObject = result.getExtra();
                        String cid = CONST.CID_EMPTY;
                        try {
                            // The cid comes from the "data" object of the reply; if it is missing,
                            // the JSONException is only printed, Config is not updated, and the
                            // timeout check below still starts.
                            cid = jsonObject.getString(EXTRA_CID_PHONECALL);
                            Config.setCIDCaller(sInstance, cid);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Starts the 40-second delivery check for the newest call-log entry.
                        // onPostExecute runs on the UI thread, so the Handler created there posts
                        // to that thread.
                        listenerTimeoutCall(Config.getLastestCalllogInfo(mContext).getId());
                    } else {
                        setStatusFloatingView(R.string.txt_status_floating_view_not_delivered);

                    }
                } else {
                    setStatusFloatingView(R.string.txt_status_floating_view_network_error);
                }

            }
        }.execute();
    }

    /**
     * After REQUEST_TIMEOUT it marks the call not delivered, but only if a cid other than
     * CONST.CID_EMPTY is still stored and the newest call-log id is still idCall. A newer call in
     * the log or an emptied cid leaves the status as it is.
     */
    private void listenerTimeoutCall(final long idCall) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long lastestCallogId = Config.getLastestCalllogInfo(mContext).getId();
                if (!Config.getCIDCaller(mContext).equalsIgnoreCase(CONST.CID_EMPTY)) {
                    if (lastestCallogId == idCall) {
                        setStatusFloatingView(R.string.txt_status_floating_view_not_delivered);
                    }
                }
            }
        }, REQUEST_TIMEOUT);
    }

    /**
     * Resolves the string resource and passes the text to MyService; it uses sInstance, so
     * getInstance must have been called before any status update.
     */
    private void setStatusFloatingView(int resID) {
        MyService.changStatusFloatingView(sInstance, sInstance.getString(resID));
    }

    /**
     * Converts any errorCode other than RESPONSE_OK into a ServerException carrying the code and
     * message, so callers can treat parsed errors and transport errors in the same catch block.
     */
    private void checkResponse(ServerResponse response) throws ServerException {
        if (response.getError() != ServerResponse.RESPONSE_OK) {
            throw new ServerException(response.getError(), response.getMessage());
        }
    }

    /**
     * Maps the parsed reply to a caller status without throwing: RESPONSE_OK becomes
     * STATUS_MESSAGE_CALLER_SENDING and anything else STATUS_MESSAGE_CALLER_NOT_DELIVERED.
     */
    private int checkResponsePhoneCall(ServerResponse response) {
        int status;
        if (response.getError() == ServerResponse.RESPONSE_OK)
            status = CONST.STATUS_MESSAGE_CALLER_SENDING;
        else
            status = CONST.STATUS_MESSAGE_CALLER_NOT_DELIVERED;
        return status;
    }

    /**
     * The three wrappers fix the HTTP kind and parser: a plain PUT with errorCode-only parsing, a
     * PUT for phone calls whose "data" is parsed as an object, and a GET whose whole JSON is kept.
     */
    private ServerResponse push2CloudPut(ArrayList<NameValuePair> values, String url) throws IOException {
        return push2Cloud(values, url, HTTPPUT, CASE_UNKNOW);
    }

    private ServerResponse pust2CloudPutPhoneCall(ArrayList<NameValuePair> values, String url) throws IOException {
        return push2Cloud(values, url, HTTPPUT, CASE_PUT_PHONE_CALL);
    }

    private ServerResponse getFromCloudGet(ArrayList<NameValuePair> values, String url) throws IOException {
        return push2Cloud(values, url, HTTPGET, CASE_GET_ANALYZE_RESULT);
    }

    /**
     * Sends values to url with the chosen method, rejects any non-200 status with
     * ServerException(ERROR_SERVER_UNKNOWN, reason phrase), reads the whole body, and picks the
     * parser by case_api. A new DefaultHttpClient is made for every call.
     */
    private ServerResponse push2Cloud(ArrayList<NameValuePair> values, String url, int typeHttp, int case_api) throws IOException {
        HttpResponse response;
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.addAll(values);
        HttpClient httpclient = new DefaultHttpClient();
        if (typeHttp == HTTPPOST) {
            HttpPost httppost = new HttpPost(url);
            httppost.setEntity(new UrlEncodedFormEntity(params, ENCODING));
            response = httpclient.execute(httppost);
        } else if (typeHttp == HTTPGET) {
            String param = "";
            int i = 0;
            for (NameValuePair nameValuePair : values) {
                // Only the first pair gets the leading "?" and every pair ends with "&", so [(id,
                // 42)] produces url + "?id=42&", and an empty list adds nothing to url.
                if (i == 0) param = param + "?";
                i++;
                // query values are encoded so they cannot add or alter parameters
                String value = nameValuePair.getValue();
                param = param + URLEncoder.encode(nameValuePair.getName(), ENCODING) + "="
                        + (value == null ? "null" : URLEncoder.encode(value, ENCODING)) + "&";
            }
            HttpGet httpget = new HttpGet(url + param);
            response = httpclient.execute(httpget);
        } else {
            HttpPut httppost = new HttpPut(url);
            httppost.setEntity(new UrlEncodedFormEntity(params, ENCODING));
            response = httpclient.execute(httppost);
        }

        StatusLine status = response.getStatusLine();
        if (status.getStatusCode() != HttpStatus.SC_OK) {
            throw new ServerException(ServerResponse.ERROR_SERVER_UNKNOWN, status.getReasonPhrase());
        }

        InputStream inputStream = response.getEntity().getContent();
        ByteArrayOutputStream content = new ByteArrayOutputStream();

        // Copies the body 512 bytes at a time into memory until read returns -1, so the whole
        // reply is held before decoding.
        byte[] sBuffer = new byte[512];
        int readBytes;
        while ((readBytes = inputStream.read(sBuffer)) != -1) {
            content.write(sBuffer, 0, readBytes);
        }
        byte[] byteContent = content.toByteArray();

        // A failure while closing is only printed, so it never hides a response that was already
        // read.
        try { // force close steam
            inputStream.close();
            content.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // The body is decoded as UTF-8 once per branch; an empty body gives an "Empty response"
        // error from whichever parser is chosen.
        return case_api == CASE_GET_ANALYZE_RESULT ? convertServerResponseFromGetAnalyze(new String(byteContent, "utf-8")) :
                case_api == CASE_PUT_PHONE_CALL ? convertServerResponsePutPhoneCall(new String(byteContent, "utf-8")) : convertServerResponse(new String(byteContent, "utf-8"));
    }

    /**
     * POSTs the file's bytes as a chunked stream to url with the filename query parameter, then
     * reads and parses the reply the same way push2Cloud does. Every exception is printed and
     * rethrown, so the caller's catch still receives it.
     */
    private ServerResponse upload2Cloud(File file, String filename, String url) throws IOException {
        HttpResponse response = null;
        try {
            // filename is appended as given, without the URLEncoder step used by the GET branch of
            // push2Cloud.
            url = url + "?" + "filename=" + filename;
            HttpClient client = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);

            // A length of -1 means the size is not sent up front, which is why the entity is
            // switched to chunked transfer below.
            InputStreamEntity entity = new InputStreamEntity(
                    new FileInputStream(file), -1);
            String fileName = file.getName();
            // Takes the text after the last dot as the extension, e.g. photo.jpg gives jpg; with
            // no dot, lastIndexOf is -1 and the whole name is used.
            String fileType = fileName.substring(fileName.lastIndexOf(".") + 1);
            // MimeTypeMap returns null for an unknown extension, in which case the entity carries
            // no content type.
            String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileType);
            entity.setContentType(mimetype);
            entity.setChunked(true);
            httpPost.setEntity(entity);

            response = client.execute(httpPost);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        StatusLine status = response.getStatusLine();
        if (status.getStatusCode() != HttpStatus.SC_OK) {
            throw new ServerException(ServerResponse.ERROR_SERVER_UNKNOWN, status.getReasonPhrase());
        }

        HttpEntity httpEntity = response.getEntity();
        InputStream inputStream = httpEntity.getContent();
        ByteArrayOutputStream content = new ByteArrayOutputStream();

        byte[] sBuffer = new byte[512];
        int readBytes;
        while ((readBytes = inputStream.read(sBuffer)) != -1) {
            content.write(sBuffer, 0, readBytes);
        }
        byte[] byteContent = content.toByteArray();

        try { // force close steam
            inputStream.close();
            content.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return convertServerResponseUpload(new String(byteContent, "utf-8"));
    }

    /**
     * Parses a generic reply and keeps only its errorCode. Empty text, invalid JSON or a missing
     * errorCode all produce ERROR_SERVER_UNKNOWN, with the exception message where one exists.
     */
    private ServerResponse convertServerResponse(String content) {
        ServerResponse response;
        if (TextUtils.isEmpty(content)) {
            response = new ServerResponse(ServerResponse.ERROR_SERVER_UNKNOWN, "Empty response");
        } else {
            response = new ServerResponse();
            JSONObject json;
            try {
                json = new JSONObject(content);
                response.setError(json.getInt("errorCode"));
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("TRACKER", content);
                response = new ServerResponse(ServerResponse.ERROR_SERVER_UNKNOWN, e.getMessage());
            } catch (Throwable e) {
                e.printStackTrace();
                response = new ServerResponse(ServerResponse.ERROR_SERVER_UNKNOWN, e.getMessage());
            }
        }
        return response;
    }

    /**
     * Parser for the analyze GET: besides errorCode, the entire top-level object is stored as
     * extra, but only when the code is RESPONSE_OK.
     */
    private ServerResponse convertServerResponseFromGetAnalyze(String content) {
        ServerResponse response;
        if (TextUtils.isEmpty(content)) {
            response = new ServerResponse(ServerResponse.ERROR_SERVER_UNKNOWN, "Empty response");
        } else {
            response = new ServerResponse();
            JSONObject json;
            try {
                json = new JSONObject(content);
                response.setError(json.getInt("errorCode"));

                if (response.getError() == ServerResponse.RESPONSE_OK) {
                    response.setExtra(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("TRACKER HTTPGET", content);
                response = new ServerResponse(ServerResponse.ERROR_SERVER_UNKNOWN, e.getMessage());
            } catch (Throwable e) {
                e.printStackTrace();
                response = new ServerResponse(ServerResponse.ERROR_SERVER_UNKNOWN, e.getMessage());
            }
        }
        return response;
    }

    /**
     * Parser for the phone-call PUT: on RESPONSE_OK, the "data" value is read as text and parsed
     * again as a JSONObject that becomes extra. An empty text or "{}" leaves extra unset, and a
     * missing "data" key ends in ERROR_SERVER_UNKNOWN.
     */
    private ServerResponse convertServerResponsePutPhoneCall(String content) {
        ServerResponse response;
        if (TextUtils.isEmpty(content)) {
            response = new ServerResponse(ServerResponse.ERROR_SERVER_UNKNOWN, "Empty response");
        } else {
            response = new ServerResponse();
            JSONObject json;
            try {
                Log.e("ServerApiPhoneCall", "content " + content);
                json = new JSONObject(content);
                response.setError(json.getInt("errorCode"));

                if (response.getError() == ServerResponse.RESPONSE_OK) {
                    String extra = json.getString("data");
                    if (!TextUtils.isEmpty(extra) && !extra.equals("{}")) {
                        response.setExtra(new JSONObject(extra));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("TRACKER", content);
                response = new ServerResponse(ServerResponse.ERROR_SERVER_UNKNOWN, e.getMessage());
            } catch (Throwable e) {
                e.printStackTrace();
                response = new ServerResponse(ServerResponse.ERROR_SERVER_UNKNOWN, e.getMessage());
            }
        }
        return response;
    }

    /**
     * Parser for image uploads, with the same rules as convertServerResponsePutPhoneCall:
     * errorCode first, then "data" reparsed as an object and kept as extra unless it is empty or
     * "{}".
     */
    private ServerResponse convertServerResponseUpload(String content) {
        ServerResponse response;
        if (TextUtils.isEmpty(content)) {
            response = new ServerResponse(ServerResponse.ERROR_SERVER_UNKNOWN, "Empty response");
        } else {
            response = new ServerResponse();
            JSONObject json;
            try {
                Log.e("ServerApiImageUpload", "content " + content);
                json = new JSONObject(content);
                response.setError(json.getInt("errorCode"));
                Log.v("JSON", json.toString());

                if (response.getError() == ServerResponse.RESPONSE_OK) {
                    String extra = json.getString("data");
                    if (!TextUtils.isEmpty(extra) && !extra.equals("{}")) {
                        response.setExtra(new JSONObject(extra));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("TRACKER", content);
                response = new ServerResponse(ServerResponse.ERROR_SERVER_UNKNOWN, e.getMessage());
            } catch (Throwable e) {
                e.printStackTrace();
                response = new ServerResponse(ServerResponse.ERROR_SERVER_UNKNOWN, e.getMessage());
            }
        }
        return response;
    }


}
