/*
 * Sends a messaging SDK's REST calls through a Volley request queue and loads images through a
 * cached loader that shares the same queue. Each call is checked against the registration state
 * and the device's connectivity. Calls that cannot go yet are wrapped as Runnables in a FIFO
 * waiting queue. A registration success, a reconnect or a successful request runs the oldest
 * waiting entry, one per trigger, or starts registration when the state is NOT_REGISTERED.
 * initWithAPI must run before any request, because URL building, listener calls and JWT reads all
 * go through the API instance. The registration response updates the unread count, source info,
 * the static active flag and the parallel-thread limit, and most public calls fail at once with
 * "Source disabled" while that flag is false.
 */
package com.mitanix.dimelosdk.main;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mitanix.dimelosdk.Models.Attachment;
import com.mitanix.dimelosdk.Models.Message;
import com.mitanix.dimelosdk.helpers.DimeLog;
import com.mitanix.dimelosdk.helpers.Image.CachedImageRequest;
import com.mitanix.dimelosdk.helpers.Image.ImageData;
import com.mitanix.dimelosdk.helpers.Image.ImageRequest;
import com.mitanix.dimelosdk.helpers.requests.ByteArrayMitanixRequest;
import com.mitanix.dimelosdk.helpers.requests.MitanixRequest;
import com.mitanix.dimelosdk.helpers.requests.JsonObjectMitanixRequest;
import com.mitanix.dimelosdk.helpers.requests.RequestQueueFactory;
import com.mitanix.dimelosdk.utilities.LruImageCache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MitanixConnection {

    /**
     * Used only to reach the connectivity service and to size the image cache.
     */
    final Context mContext;

    /**
     * Null until initWithAPI runs. The pre-add listener, apiURLWithPath and the JWT lookups all
     * dereference it.
     */
    private Mitanix mApiInstance;
    private Mitanix.MitanixInternal mApiPrivateAttr;

    private RequestQueue mRequestQueue;
    private CachedImageRequest mImageLoader;
    /**
     * FIFO of deferred sends. Both API requests and image loads are queued here.
     * fillRequestQueuesWithWaitingQueues removes and runs only the head entry on each call.
     */
    private List<Runnable> mRequestWaitingQueue;

    /**
     * Static, so every instance shares it. consumeSourceInfo sets it from the "active" field, and
     * the sendMessages success path sets it with a default of true when the field is missing.
     */
    public static boolean sourceIsActive = true;
    /**
     * Stays 1 until a consumed response carries maxParallelOpenThreads.
     */
    private int maxParallelOpenThreads = 1;
    /**
     * Caps the delayed resends that sendMessages schedules after a no-connection error. Volley's
     * own retries come from the policy set in sendRequest.
     */
    private final int MAX_RETRY_COUNT = 3;

    private boolean mIsRegistering;
    /**
     * Snapshot of connectivity. It is refreshed on every readiness check and also set directly by
     * connectionStateChanged.
     */
    private boolean mIsDeviceConnected;

    static final int NOT_REGISTERED = 0;
    private static final int REGISTERING = 1;
    public static final int REGISTERED = 2;

    /**
     * Starts at NOT_REGISTERED through Java's default of 0. registerApp moves it to REGISTERING
     * and then to REGISTERED or back to NOT_REGISTERED.
     */
    private int mRegisterState;

    private static final String API_VERSION = "1.0";

    /**
     * Limit for the image retry counters. A counter must exceed 10 before the error is delivered.
     * Starting from 0, the 12th consecutive counted failure is reported, after 11 retries.
     */
    private static final int RETRY_LIMIT = 10;

    /**
     * A reconnect drains the head of the waiting queue, or starts registration when the state is
     * NOT_REGISTERED. A disconnect only records the state.
     */
    void connectionStateChanged(boolean isConnected) {
        mIsDeviceConnected = isConnected;
        if (mIsDeviceConnected) {
            fillRequestQueuesWithWaitingQueues();
        }
    }

    /**
     * No active network is treated as disconnected. Otherwise the result is whether that network
     * is currently connected.
     */
    void refreshIsDeviceConnected() {
        ConnectivityManager connect = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo inf = connect.getActiveNetworkInfo();
        if (inf == null) {
            mIsDeviceConnected = false;
        }
        else {
            mIsDeviceConnected = inf.isConnected();
        }
    }

    /**
     * Connectivity is refreshed first so that readiness checks made before any change notification
     * have a real value.
     */
    MitanixConnection(Context context) {
        mContext = context;

        refreshIsDeviceConnected();

        // The listener given to the factory raises the begin-network-activity event and stamps the
        // current JWT on MitanixRequest instances. It dereferences mApiInstance, so initWithAPI
        // must have been called before the first request is added.
        mRequestQueue =
                RequestQueueFactory.newRequestQueue(context.getApplicationContext(),
                        new RequestQueueFactory.OnPreAddRequestListener() {
                            @Override
                            public void onPreAddRequest(Request<?> request) {
                                if (mApiInstance.getMitanixListener() != null) {
                                    mApiInstance.getMitanixListener().mitanixDidBeginNetworkActivity(mApiInstance);
                                }
                                if (request instanceof MitanixRequest)
                                    setJWT((MitanixRequest) request);
                            }
                        });
        mRequestWaitingQueue = new LinkedList<>();


        // The header builder calls updateImageRequestHeader every time headers are asked for.
        // Locale and JWT are therefore read per image request, not once here.
        CachedImageRequest.RequestConfiguration requestConfiguration = new CachedImageRequest.RequestConfiguration();

        // do builder for image cache request
        requestConfiguration.builderListener = new ImageRequest.BuilderListener() {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<>();
                updateImageRequestHeader(params);
                return params;
            }
        };

        mImageLoader = new CachedImageRequest(requestConfiguration, mRequestQueue,
                new LruImageCache(LruImageCache.getCacheSize(context)));
    }


    /**
     * Cancels every queued Volley request tagged with this instance; sendRequest tags each one. It
     * also drops all waiting Runnables, whose callbacks then receive neither a result nor an
     * error.
     */
    void invalidateData() {
        mRequestQueue.cancelAll(this);
        mRequestWaitingQueue.clear();
    }

    /**
     * The header is left out when no JWT is set.
     */
    private void setJWT(MitanixRequest request) {
        String jwt = mApiInstance.getJwt();
        if (jwt != null)
            request.putHeader("X-DML-JWT", jwt);
    }

    void initWithAPI(Mitanix api, Mitanix.MitanixInternal mitanixInternal) {
        mApiInstance = api;
        mApiPrivateAttr = mitanixInternal;
    }

    /**
     * A configured host name takes precedence over the domain. Example: domain "example" and path
     * "/threads" give "<protocol>://example.messaging.mitanix.com/api/1.0/threads". path must start
     * with "/" and may carry a query.
     */
    private String apiURLWithPath( String path) {
        // The path is appended as given, with no encoding. Callers build and escape any query
        // themselves, as getMessages does.
        return String.format("%s://%s/api/%s%s",
                Mitanix.RC_DEFAULT_PROTOCOL, mApiInstance.getHostName() != null ? mApiInstance.getHostName() : mApiInstance.getDomainName() + ".messaging.mitanix.com", API_VERSION, path);
    }

    /**
     * REGISTERING counts as not ready. Requests made while registration is in flight are therefore
     * queued behind it instead of being sent unauthenticated.
     */
    private boolean isReadyToSend() {
        refreshIsDeviceConnected();
        return (mRegisterState == REGISTERED && mIsDeviceConnected);
    }

    /**
     * The generic parameter lets this serve both callback kinds. Any non-null object that is not a
     * ConnectionCallback is cast to ImageDownloadCallback. The JSON body goes through the parsing
     * constructor: it has no "status", so statusCode stays 0, and error and localizedError both
     * become "Source disabled".
     */
    private <T> void callbackSourceError(T callback, String requestName) {
        if (requestName != null)
            DimeLog.d("Request \"/" + requestName + "\" Error: 0 and Source disabled");
        if (callback != null) {
            if (callback instanceof ConnectionCallback)
                ((ConnectionCallback<?>) callback).onPostExecuteError(new MitanixError(0, "{\"error\":\"Source disabled\", \"localizedError\":\"Source disabled\"}"));
            else
                ((ImageDownloadCallback<?>) callback).onPostExecuteError(new MitanixError(0, "{\"error\":\"Source disabled\", \"localizedError\":\"Source disabled\"}"));
        }
    }

    /**
     * The single path onto the Volley queue. Caching is off. The tag lets invalidateData cancel
     * the request. The policy gives a 30 s initial timeout, up to 3 Volley retries and a backoff
     * multiplier of 1. Sending here skips every readiness check, which is why registerApp can call
     * it directly.
     */
    private void sendRequest(final MitanixRequest<?> pRequest) {
        pRequest.setShouldCache(false);
        pRequest.setTag(this);
        pRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 3, 1f));
        mRequestQueue.add(pRequest);
    }

    /**
     * onPreExecute always fires first. When a backlog exists, the new request is appended and the
     * head is run, which keeps the order. Example: with A and B waiting, dispatching C gives the
     * queue A, B, C, then A is sent and B, C remain.
     */
    private void dispatchRequest(final MitanixRequest<?> pRequest, @Nullable final ConnectionCallback<?> callback) {
        if (callback != null) {
            callback.onPreExecute();
        }
        if (isReadyToSend()) {
            if (mRequestWaitingQueue.isEmpty()) {
                sendRequest(pRequest);
            }
            else {
                addToWaitingQueue(pRequest, callback);
                fillRequestQueuesWithWaitingQueues();
            }
        }
        else {
            addToWaitingQueue(pRequest, callback);
        }
    }

    /**
     * onTaskStartWaiting fires even when dispatchRequest's next step runs this very entry at once,
     * which happens when it was the only one queued.
     */
    private void addToWaitingQueue(final MitanixRequest<?> pRequest, @Nullable final ConnectionCallback<?> callback) {
        if (callback != null) {
            callback.onTaskStartWaiting();
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                sendRequest(pRequest);
            }
        };
        mRequestWaitingQueue.add(runnable);
    }

    /**
     * Unlike dispatchRequest, this neither calls onPreExecute nor drains the backlog when queuing.
     * A queued image load waits for a later success, reconnect or registration.
     */
    private void dispatchImageRequest(Runnable pRequest, @Nullable final ImageDownloadCallback<ImageData> callback) {
        if (isReadyToSend() && mRequestWaitingQueue.isEmpty()) {
            pRequest.run();
        }
        else {
            if (callback != null) {
                callback.onStartWaiting();
            }
            mRequestWaitingQueue.add(pRequest);
        }
    }

    /**
     * The state must be REGISTERED before the drain, or the fill call would start another
     * registration.
     */
    private void registerIsFinished() {
        mRegisterState = REGISTERED;
        fillRequestQueuesWithWaitingQueues();
    }

    private void fillRequestQueuesWithWaitingQueues() {

        if (mRequestWaitingQueue == null) {

            return ;
        }
        // Runs only one entry per call. The rest start one at a time as each later request
        // finishes successfully. While REGISTERING nothing happens, because registration success
        // will drain the queue.
        if (mRegisterState == REGISTERED) {
            if (mRequestWaitingQueue.size() > 0) {
                Runnable request = mRequestWaitingQueue.get(0);
                mRequestWaitingQueue.remove(0);
                request.run();
            }
        }
        else if (mRegisterState == NOT_REGISTERED) {
            // Starts registration even when the queue is empty, with no callback, so only the
            // state changes and the drain on success are visible.
            registerApp(null);
        }
    }

    /**
     * Only a success advances the waiting queue. After a failure, waiting entries stay until the
     * next success, reconnect or registration. The end-network-activity event fires in both cases.
     */
    private void requestIsFinished(boolean pSuccess) {
        if (pSuccess) {
            fillRequestQueuesWithWaitingQueues();
        }
        if (mApiInstance.getMitanixListener() != null) {
            mApiInstance.getMitanixListener().mitanixDidEndNetworkActivity(mApiInstance);
        }
    }

    /**
     * dispatchRequest calls onPreExecute first, then onTaskStartWaiting if the request is queued.
     * Later, onPostExecute or onPostExecuteError reports the outcome from the response listeners.
     */
    public interface ConnectionCallback<T> {
        void onTaskStartWaiting();
        void onPreExecute();
        void onPostExecute(T response);
        void onPostExecuteError(MitanixError error);
    }

    /**
     * isFullySize receives the loader's wasImmediate flag. onPreExecute is also used to report a
     * loader response that carries no bitmap.
     */
    public interface ImageDownloadCallback<T> {
        void onStartWaiting();
        void onPreExecute();
        void onPostExecute(T result, boolean isFullySize);
        void onPostExecuteError(MitanixError result);
    }



    /* Async Tasks */

    /**
     * Registers the device with Mitanix.
     * This task is automatically called when requests are waiting and the device is not registered.
     */
    public void registerApp(final ConnectionCallback<JSONObject> callback) {
        // Only logs when the source is inactive. The given callback is not told, because null is
        // passed on.
        if (!sourceIsActive) {
            callbackSourceError(null, "register");
            return ;
        }
        mRegisterState = NOT_REGISTERED;

        JSONObject payloadDict = new JSONObject();
        try {
            // An empty device token or user name is left out of the payload rather than sent as
            // "".
            if (!mApiInstance.getDeviceToken().isEmpty())
                payloadDict.put("deviceToken", mApiInstance.getDeviceToken());
            if (!mApiInstance.getUserName().isEmpty())
                payloadDict.put("userName", mApiInstance.getUserName());

            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            String version = Build.VERSION.RELEASE;

            // Example: manufacturer "Acme", model "X1" and release "13" give "Acme X1; 13".
            payloadDict.put("deviceInfo", String.format("%s %s; %s", manufacturer, model, version));

            payloadDict.put("appId", mApiPrivateAttr.packageName);
            payloadDict.put("appVersion", mApiPrivateAttr.appVersion);
            payloadDict.put("pushNotificationService", this.mApiInstance.getPushNotificationService());

        } catch (JSONException e) {
            // On a JSON failure, the payload is still sent with whatever fields were added before
            // the exception.
            e.printStackTrace();
        }

        JsonObjectMitanixRequest request = new JsonObjectMitanixRequest(Request.Method.POST, apiURLWithPath("/register"), payloadDict,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        DimeLog.d("Register: success: " + response);
                        // Source info, unread count and limits are updated before the state
                        // changes, so the drained requests and the callback see the new values.
                        consumeResponse(response);
                        // This and the requestIsFinished call below each drain one entry. Example:
                        // with A, B, C waiting, A runs here, B runs in requestIsFinished, and C
                        // waits for the next success.
                        registerIsFinished();
                        requestIsFinished(true);
                        if (callback != null) {
                            callback.onPostExecute(response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Back to NOT_REGISTERED, and nothing is drained. The next fill call, for example
                // from a reconnect, starts registration again.
                mRegisterState = NOT_REGISTERED;
                if (error != null && error.networkResponse != null)
                    DimeLog.d("Register: failed: " + error.networkResponse.statusCode + " and " + new String(error.networkResponse.data));
                requestIsFinished(false);
                if (callback != null)
                {
                    MitanixError mitanixError = MitanixError.create(error);
                    callback.onPostExecuteError(mitanixError);
                }
            }
        });
        // Set just before sending so that isReadyToSend queues all other requests until the
        // response arrives.
        mRegisterState = REGISTERING;
        sendRequest(request);
    }

    /**
     * Download the image needed in the URL.
     * The image is retrieved through the image cache.
     * @param url
     *      The URL of the image to retrieve.
     * @param callback
     *      The callback that send back the image retrieved from the URL.
     */
    public void getStaticMaps(final String url, @NonNull final ImageDownloadCallback<ImageData> callback) {
        Runnable request = new Runnable() {
            @Override
            public void run() {
                mImageLoader.get(url, new CachedImageRequest.RequestListener() {
                    @Override
                    public void onResponse(ImageData response, boolean wasImmediate) {
                        if (response != null && response.bitmap != null) {
                            // requestIsFinished runs only for non-immediate responses. An
                            // immediate result neither drains the queue nor raises the
                            // end-network-activity event.
                            if (!wasImmediate)
                                requestIsFinished(true);
                            callback.onPostExecute(response, wasImmediate);
                        }
                        else {
                            callback.onPreExecute();
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MitanixError mitanixError = MitanixError.create(error);
                        callback.onPostExecuteError(mitanixError);
                        // An image error is reported to requestIsFinished as a success, so a
                        // failed image still advances the waiting queue.
                        requestIsFinished(true);
                    }
                });
            }
        };
        dispatchImageRequest(request, callback);
    }

    /**
     * Consumes most of the responses from the API.
     * Updates the unread count, source info, source active state and max parallel open threads.
     * @param response
     *      the full JSON response from the API.
     */
    private void consumeResponse(JSONObject response) {
        consumeUnreadCount(response);
        consumeSourceInfo(response);
        consumeMaxParallelOpenThreads(response);
    }
    private void consumeUnreadCount(JSONObject response){
        // The unread count is updated through the shared data manager. The change callback is read
        // from the singleton instance, not from mApiInstance.
        mApiInstance.mMitanixInternal.dataManager.getUserDatas().updateNumberMessageUnread(response, Mitanix.getInstance().getUnreadCountChangeCallback());
    }

    private void consumeMaxParallelOpenThreads(JSONObject response) {
        if (!response.has("maxParallelOpenThreads"))
            return ;
        // A value that is present but not an integer falls back to 1.
        maxParallelOpenThreads = response.optInt("maxParallelOpenThreads", 1);
    }

    /**
     * The two fields are handled on their own, so a malformed sourceInfo still lets "active" be
     * read. A non-boolean "active" leaves sourceIsActive unchanged.
     */
    private void consumeSourceInfo(JSONObject response) {
        if (response.has("sourceInfo")) {
            JSONObject sourceJSON;
            try {
                sourceJSON = response.getJSONObject("sourceInfo");
                mApiInstance.mMitanixInternal.dataManager.getSourceInfo().updateFromJson(sourceJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (response.has("active")) {
            try {
                sourceIsActive = response.getBoolean("active");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Load threads from the API.
     * @param callback
     *      The callback that send back the full list of threads from the API.
     */
    public void loadThreads(@NonNull final ConnectionCallback<JSONObject> callback) {
        // When the source is inactive the error arrives at once, without onPreExecute.
        if (!sourceIsActive) {
            callbackSourceError(callback, "threads");
            return ;
        }
        String url = apiURLWithPath("/threads");

        ByteArrayMitanixRequest request = new ByteArrayMitanixRequest(Request.Method.GET, url,
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        // Finished before parsing, so the queue advances even when the body cannot
                        // be parsed.
                        requestIsFinished(true);
                        try {
                            String str = new String(response, "UTF-8");
                            DimeLog.d("Request \"/threads\" success: " + str);
                            JSONObject jsonObject = new JSONObject(str);
                            callback.onPostExecute(jsonObject);
                        } catch (UnsupportedEncodingException e) {
                        } catch (JSONException e) {
                            // create(int, String) places the parser's message in both error and
                            // localizedError, with statusCode BODY_PROCESSING_ERROR (-4).
                            callback.onPostExecuteError(MitanixError.create(MitanixError.BODY_PROCESSING_ERROR, e.getLocalizedMessage()));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                requestIsFinished(false);
                callback.onPostExecuteError(MitanixError.create(error));
            }
        });
        dispatchRequest(request, callback);
    }


    /**
     * Retrieve the status of the thread/source.
     * @param callback
     *      The callback that send back the full JSON response from the API.
     */
    public void getStatus(@NonNull final ConnectionCallback<JSONObject> callback) {
        if (!sourceIsActive) {
            callbackSourceError(callback, "status");
            return ;
        }
        // Uses the constructor without an explicit method and a null body. The HTTP method is
        // whatever that constructor chooses.
        JsonObjectMitanixRequest request = new JsonObjectMitanixRequest(apiURLWithPath("/status"), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        DimeLog.d("Request \"/status\" success: " + response);
                        requestIsFinished(true);
                        callback.onPostExecute(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                requestIsFinished(false);
                callback.onPostExecuteError(MitanixError.create(error));
            }
        });

        DimeLog.d("Request \"/status\" sent !");
        dispatchRequest(request, callback);
    }

    /**
     * Download messages.
     * @param limit
     *      The maximum number of messages to retrieve.
     * @param fetchDate
     *      If != 0, only messages since this date are retrieved.
     * @param until
     *      If != 0, only messages until this date are retrieved.
     * @param threadUuid the thread uuid to retrieve the messages from, used when threads are enabled.
     * @param callback
     *      The callback that send back the JSONObject containing the messages data.
     */
    public void getMessages(int limit, long fetchDate, long until, String threadUuid,
                            @NonNull final ConnectionCallback<JSONObject> callback) {
        if (!sourceIsActive) {
            callbackSourceError(callback, "messages");
            return ;
        }
        // Example: threads enabled, threadUuid "t1", fetchDate 1000, until 0 and limit 20 give
        // "/messages?threadUuid=t1&since=1000&limit=20". limit is always present, so the query is
        // never left empty after "?".
        String url = apiURLWithPath("/messages?");
        List<String> paramsList = new ArrayList<>();
        // threadUuid is sent only when threads are enabled. Otherwise it is ignored even if given.
        if (mApiInstance.isThreadsEnabled()) {
            if (threadUuid != null)
                paramsList.add("threadUuid=" + threadUuid);
        }

        if (fetchDate != 0) paramsList.add(String.format(Locale.getDefault(), "since=%d", fetchDate));
        if (until != 0) paramsList.add(String.format(Locale.getDefault(), "until=%d", until));
        paramsList.add("limit=" + limit);
        url += (TextUtils.join("&", paramsList));

        ByteArrayMitanixRequest request = new ByteArrayMitanixRequest(Request.Method.GET, url,
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        try {
                            DimeLog.d("Request \"/messages\" success: " + new String(response, "UTF-8"));
                            JSONObject jsonObject = new JSONObject(new String(response, "UTF-8"));
                            // Here the queue advances only after the body parses. A parse failure
                            // below also calls requestIsFinished(true).
                            requestIsFinished(true);
                            callback.onPostExecute(jsonObject);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            requestIsFinished(true);
                            callback.onPostExecuteError(MitanixError.create(MitanixError.BODY_PROCESSING_ERROR, e.getLocalizedMessage()));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                requestIsFinished(false);
                callback.onPostExecuteError(MitanixError.create(error));
            }
        });

        DimeLog.d("Request \"/messages\" sent ! -> " + url);
        dispatchRequest(request, callback);
    }


    /**
     * One counter is shared by every preview download, not kept per attachment. Failures from
     * different attachments add up toward RETRY_LIMIT.
     */
    private int mAttachmentPreviewRetryCount =  0;

    /**
     * Download an attachment preview.
     * @param attachment
     *      The attachment whose previewURL is retrieved.
     * @param callback
     *      The callback that send back the Bitmap retrived from the URL.
     */
    public void getAttachmentPreview(final Attachment attachment, @NonNull final ImageDownloadCallback<ImageData> callback) {
        if (!sourceIsActive) {
            callbackSourceError(callback, "previewURL");
            return ;
        }
        Runnable request = new Runnable() {
            @Override
            public void run() {
                mImageLoader.get(attachment.previewURL, new CachedImageRequest.RequestListener() {
                    @Override
                    public void onResponse(ImageData response, boolean wasImmediate) {
                        if (response != null && response.bitmap != null) {
                            if (!wasImmediate)
                                requestIsFinished(true);
                            callback.onPostExecute(response, wasImmediate);
                        }
                        else {
                            callback.onPreExecute();
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MitanixError mitanixError = MitanixError.create(error);
                        // The counter resets only when the error is finally delivered. A
                        // successful download does not reset it.
                        if (mAttachmentPreviewRetryCount > RETRY_LIMIT) {
                            mAttachmentPreviewRetryCount = 0;
                            callback.onPostExecuteError(mitanixError);
                        }
                        else {
                            // A no-connection error retries without counting, so those failures
                            // never reach the limit.
                            if (mitanixError.statusCode != MitanixError.NO_CONNECTION_ERROR)
                                mAttachmentPreviewRetryCount++;
                            // The retry goes back through getAttachmentPreview. It rechecks
                            // sourceIsActive and may be queued by dispatchImageRequest instead of
                            // running at once.
                            getAttachmentPreview(attachment, callback);
                        }
                        requestIsFinished(true);
                    }
                });
            }
        };
        dispatchImageRequest(request, callback);
    }

    /**
     * Counts retries for getAttachmentData the same way as mAttachmentPreviewRetryCount, and is
     * likewise shared by all URLs.
     */
    private int mAttachmentDataRetryCount =  0;

    /**
     * Download an attachment.
     * @param callback
     *      The callback that send back the Bitmap retrived from the URL.
     */
    public void getAttachmentData(final String dataURL, @NonNull final ImageDownloadCallback<ImageData> callback) {
        Runnable request = new Runnable() {
            @Override
            public void run() {
                mImageLoader.get(dataURL, new CachedImageRequest.RequestListener() {
                    @Override
                    public void onResponse(ImageData response, boolean wasImmediate) {
                        if (response != null && response.bitmap != null) {
                            if (!wasImmediate)
                                requestIsFinished(true);
                            callback.onPostExecute(response, wasImmediate);
                        }
                        else {
                            callback.onPreExecute();
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MitanixError mitanixError = MitanixError.create(error);
                        if (mAttachmentDataRetryCount > RETRY_LIMIT) {
                            mAttachmentDataRetryCount = 0;
                            callback.onPostExecuteError(mitanixError);
                        }
                        else {
                            if (mitanixError.statusCode != MitanixError.NO_CONNECTION_ERROR)
                                mAttachmentDataRetryCount++;
                            getAttachmentData(dataURL, callback);
                        }
                        requestIsFinished(true);
                    }
                });
            }
        };
        dispatchImageRequest(request, callback);
    }

    /**
     * Marks all messages in param as read.
     * Use it when you want to remove the notification of not read messages.
     * @param messageList
     *      All messages to mark as read.
     * @param callback
     *      Returns a JSONObject as a response.
     */
    public void markReadMessages(List<Message> messageList, @NonNull final ConnectionCallback<JSONObject> callback ){
        if (!sourceIsActive) {
            callbackSourceError(callback, "markReadMessages");
            return ;
        }
        JSONObject payloadDict = new JSONObject();
        long date = 0;

        JSONArray uuids = new JSONArray();
        // lastReadMessageDate is the largest message date, and 0 for an empty list. Example: dates
        // 5, 9 and 7 give 9. UUIDs keep the list's order.
        for (Message m : messageList) {
            date = Math.max(date, m.date);
            uuids.put(m.uuid);
            DimeLog.d("markReadMessages: add message: " + m.text);
        }
        try {
            payloadDict.put("readMessageUUIDs", uuids);
            payloadDict.put("lastReadMessageDate", date);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DimeLog.d("markReadMessages: messages: " + messageList.size() + " and " + payloadDict);

        JsonObjectMitanixRequest request = new JsonObjectMitanixRequest(Request.Method.POST, apiURLWithPath("/mark_messages"), payloadDict,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        DimeLog.d("markReadMessages: success: " + response);
                        requestIsFinished(true);
                        callback.onPostExecute(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MitanixError mitanixError = MitanixError.create(error);
                // The error is delivered before requestIsFinished here, which is the reverse of
                // the order used by the other error listeners.
                callback.onPostExecuteError(mitanixError);
                requestIsFinished(false);
            }
        });

        DimeLog.d("markReadMessages sent !");
        dispatchRequest(request, callback);
    }

    /**
     * Writes one multipart part into outputStream. newLine puts CRLF before the delimiter to close
     * the previous part, so only the first part passes false. A null name falls back to "file". An
     * empty filename leaves out the filename parameter, but filename must not be null. With data
     * == null, textContent's string form is written as UTF-8. Otherwise the header is written as
     * ASCII and followed by the raw bytes.
     */
    private void addData(Object textContent, ByteArrayOutputStream outputStream, byte[] data, String name, String contentType, String filename, boolean newLine) throws IOException {
        String boundary = "DMXMultipart83c4lq15a4Snje4na2h5kqt8lqr97sp219";
        // Example with newLine true, name "message", filename "" and contentType
        // "application/json": CRLF, "--" plus the boundary, CRLF, the form-data disposition with
        // name="message", CRLF, the Content-Type and Content-Transfer-Encoding lines, then a blank
        // line before the content. The boundary must match the Content-Type header and closing
        // delimiter in sendMessages.
        String partHeader = String.format("%s--%s\r\nContent-Disposition: form-data; name=\"%s\"%s\r\nContent-Type: %s\r\nContent-Transfer-Encoding: binary\r\n\r\n", newLine ? "\r\n" : "", boundary, name != null ? name : "file", filename.length() > 0 ? String.format("; filename=\"%s\"", filename) : "", contentType);
        if (data == null) {
            String dataString = partHeader + textContent;
            outputStream.write(dataString.getBytes(Charset.forName("UTF-8")));
        }
        else {
            outputStream.write(partHeader.getBytes(Charset.forName("ASCII")));
            outputStream.write(data);
        }
    }

    /**
     * Does not check sourceIsActive. The body is built as multipart with the message JSON first,
     * then an optional threadUuid part, then one part per attachment that has data, then the
     * closing delimiter.
     */
    public void sendMessages(final Message message, @NonNull final ConnectionCallback<JSONObject> callback) {

        JSONObject payloadDict = new JSONObject();
        // Captured before sending. On success the context is cleared only if the current one still
        // matches this snapshot as a string, so a context set while the request is in flight is
        // kept.
        final JSONObject messageContextInfo = this.mApiInstance.getMessageContextInfo();
        try {
            payloadDict.put("uuid", message.uuid);
            payloadDict.put("sender", message.sender);

            if (message.text != null && !message.text.isEmpty()) {
                // A video-call request replaces the user's text with a localization key and
                // attaches a fixed structured-content object in place of free text.
                if (message.isVideoCallRequestMessage()) {
                    payloadDict.put("text", "embedded_video.customer_content.body");
                    payloadDict.put("text_as_i18n_key", true);
                    payloadDict.put("structured_content", new JSONObject("{\"type\":\"video_call_select\",\"center_items\":false,\"disable_text_input\":false,\"items\":[{\"action\":\"start_video_call\",\"title\":\"embedded_video.customer_content.replies.accept\"},{\"action\":\"reject_video_call\",\"title\":\"embedded_video.customer_content.replies.reject\"}]}}"));
                }
                else {
                    payloadDict.put("text", message.text);
                }
            }
            if (message.location != null)
                payloadDict.put("location", message.location.toJSONForPref());
            // Every attachment is listed by UUID in the JSON. Only those with data also get a
            // binary part below.
            if (message.attachments.size() > 0)
                payloadDict.put("attachments", message.attachments.uuidsToJSON());

            if (this.mApiInstance.getMessageContextInfo() != null) {
                payloadDict.put("context", this.mApiInstance.getMessageContextInfo());
            }

            // The reply fields are sent only when both UUIDs are non-empty. If either is missing,
            // neither is sent.
            if (message.directReplyUuid != null && message.directReplyUuid.length() > 0 && message.inReplyToUuid != null && message.inReplyToUuid.length() > 0) {
                payloadDict.put("structured_reply_uuid", message.directReplyUuid);
                payloadDict.put("in_reply_to_uuid", message.inReplyToUuid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            // Only the first part passes false, because nothing precedes it that needs closing.
            addData(payloadDict, outputStream, null, "message", "application/json", "", false);
            if (message.threadUuid != null)
                addData(message.threadUuid, outputStream,null, "threadUuid", "application/json", "",  true);

            if (message.attachments.size() > 0) {
                for (Attachment attachment : message.attachments.getList()) {
                    if (attachment.data != null)
                        addData(payloadDict, outputStream, attachment.data, attachment.uuid, attachment.contentType, attachment.uuid + "." + attachment.attachmentType, true);
                }
            }
            String boundary = "DMXMultipart83c4lq15a4Snje4na2h5kqt8lqr97sp219";
            String end = String.format("\r\n--%s--", boundary);
            outputStream.write(end.getBytes(Charset.forName("UTF-8")));

            // payloadDict is handed to the constructor, but the getBody override below supplies
            // the multipart bytes as the actual body.
            JsonObjectMitanixRequest request = new JsonObjectMitanixRequest(Request.Method.POST, apiURLWithPath("/messages"), payloadDict,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            DimeLog.d("Request \"/sendMessages\" success: " + response);
                            // A response without "active" reactivates the source.
                            sourceIsActive = response.optBoolean("active", true);
                            requestIsFinished(true);
                            if (messageContextInfo != null && mApiInstance.getMessageContextInfo() != null &&
                                    mApiInstance.getMessageContextInfo().toString().equals(messageContextInfo.toString())) {
                                mApiInstance.setMessageContextInfo(null);
                            }
                            callback.onPostExecute(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    requestIsFinished(false);
                    MitanixError mitanixError = MitanixError.create(error);
                    // Only no-connection errors are resent, with a delay of 5 s when retryCount is
                    // 0 and retryCount × 10 s otherwise. Trace: failures at counts 0, 1 and 2 wait
                    // 5, 10 and 20 s. The fourth failure, at count 3, is delivered as an error.
                    if (mitanixError.statusCode == MitanixError.NO_CONNECTION_ERROR && message.retryCount < MAX_RETRY_COUNT) {
                        // Posted to the main looper, so the resend runs on the main thread
                        // whatever thread delivered the error.
                        Handler myHandler = new Handler(Looper.getMainLooper());
                        myHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendMessages(message, callback);
                                // The count is incremented after the resend is dispatched. The
                                // payload does not depend on it, and the new attempt's error
                                // listener sees the updated value.
                                message.retryCount++;
                            }
                        }, message.retryCount == 0 ? 5000 : message.retryCount * 10000);
                    }
                    else
                        callback.onPostExecuteError(mitanixError);
                }
            }) {

                @Override
                public byte[] getBody() {
                    // Returns the same multipart bytes on every call, including on Volley retries.
                    return outputStream.toByteArray();
                }
            };

            request.putHeader("Accept-Encoding", "gzip,deflate");

            // The boundary here must equal the one written by addData and by the closing
            // delimiter.
            request.putHeader("Content-Type", "multipart/form-data; boundary=DMXMultipart83c4lq15a4Snje4na2h5kqt8lqr97sp219");

            DimeLog.d("Request \"/sendMessages\" sent !");
            refreshIsDeviceConnected();
            // Offline sends skip the waiting queue and go straight to Volley. A resulting
            // NoConnectionError then reaches the error listener above and schedules the delayed
            // resend instead of waiting in the queue.
            if (mIsDeviceConnected) {
                dispatchRequest(request, callback);
            }
            else {
                if (callback != null)
                    callback.onPreExecute();
                sendRequest(request);
            }
        } catch (IOException e) {
            // Only the writes to the in-memory stream can throw here. The message is used for both
            // error fields.
            DimeLog.d("Request \"/sendMessages\" failed ! " + e.getLocalizedMessage());
            callback.onPostExecuteError(new MitanixError(MitanixError.BODY_PROCESSING_ERROR, e.getLocalizedMessage(), e.getLocalizedMessage()));
        }
    }

    /**
     * Called on every image request through the header builder. The JWT header is added only when
     * a token is set.
     */
    private void updateImageRequestHeader(HashMap<String, String> params) {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();

        params.put("Accept-Language", language.replace("_", "-"));
        params.put("Accept", "application/json");
        params.put("Accept-Charset", "utf-8");
        params.put("Content-Type", "application/json");
        params.put("X-Mitanix-Platform", "android");
        params.put("X-Mitanix-Version", "2.5.1");
        String jwt = this.mApiInstance.getJwt();
        if (jwt != null)
            params.put("X-DML-JWT", jwt);
    }


    /**
     * create(VolleyError) compares exact class names with these, so subclasses of these errors map
     * to UNKNOWN_ERROR.
     */
    private static final String VOLLEY_TIMEOUT_EXCEPTION = "com.android.volley.TimeoutError";
    private static final String VOLLEY_NO_CONNECTION_EXCEPTION = "com.android.volley.NoConnectionError";

    public static class MitanixError {
        public int statusCode;
        @NonNull
        public String error;
        @NonNull
        public String localizedError;

        public static final int UNKNOWN_ERROR = -1;
        public static final int TIMEOUT_ERROR = -2;
        public static final int NO_CONNECTION_ERROR = -3;
        public static final int BODY_PROCESSING_ERROR = -4;


        private MitanixError(int statusCode, @NonNull String error, @NonNull String localizedError) {
            this.statusCode = statusCode;
            this.error = error;
            this.localizedError = localizedError;
        }

        private static class JsonFields {
            private static final String STATUS = "status";
            private static final String ERROR = "error";
            private static final String LOCALIZED_ERROR = "localizedError";
        }
        /**
         * Parses a server error body. Example: code 500 with {"error":"x","status":"404"} gives
         * statusCode 404, error "x" and localizedError "". A non-JSON body such as "Bad gateway"
         * keeps 500, puts the whole body in error and sets localizedError to "".
         */
        private MitanixError(int statusCode, @NonNull String data) {

            try {
                JSONObject jsonObject = new JSONObject(data);
                if (jsonObject.has(JsonFields.ERROR))
                    error = jsonObject.getString(JsonFields.ERROR);
                else
                    error = "";
                if (jsonObject.has("localizedError"))
                    localizedError = jsonObject.getString(JsonFields.LOCALIZED_ERROR);
                else
                    this.localizedError = "";
                if (jsonObject.has(JsonFields.STATUS))
                    this.statusCode = Integer.parseInt(jsonObject.getString(JsonFields.STATUS));
                else
                    this.statusCode = statusCode;
            } catch (JSONException e) {
                this.statusCode = statusCode;
                this.error = data;
                this.localizedError = "";
            }
        }

        /**
         * error and localizedError both receive data.
         */
        public static MitanixError create(int statusCode, @NonNull String data) {
            return new MitanixError(statusCode, data, data);
        }

        /**
         * Without a network response, the code comes from the error's class: NO_CONNECTION_ERROR
         * (-3), TIMEOUT_ERROR (-2) or UNKNOWN_ERROR (-1), with empty strings. With a response, the
         * body goes through the parsing constructor.
         */
        public static MitanixError create(VolleyError error) {
            MitanixError mitanixError;
            if (error.networkResponse == null) {
                mitanixError= new MitanixError(error.getClass().getName().equals(VOLLEY_NO_CONNECTION_EXCEPTION) ? NO_CONNECTION_ERROR
                        : (error.getClass().getName().equals(VOLLEY_TIMEOUT_EXCEPTION) ? TIMEOUT_ERROR : UNKNOWN_ERROR), "", "");
            }
            else {
                int code = error.networkResponse.statusCode;
                String data = new String(error.networkResponse.data);
                mitanixError = new MitanixError(code, data);
            }

            DimeLog.d("Request Error:" + mitanixError.statusCode + " and " + mitanixError.error + " and " + mitanixError.localizedError);

            return mitanixError;
        }
    }


    /**
     * Public and unchecked. A caller can set any int, and values other than the three state
     * constants match neither branch in fillRequestQueuesWithWaitingQueues.
     */
    public void setmRegisterState(int mRegisterState) {
        this.mRegisterState = mRegisterState;
    }

    int getRegisterState() {
        return mRegisterState;
    }

    /**
     * Returns the last snapshot without refreshing it. isReadyToSend refreshes it itself.
     */
    boolean isDeviceConnected() {
        return mIsDeviceConnected;
    }

    public int getMaxParallelOpenThreads() {
        return maxParallelOpenThreads;
    }
}
