/*
 * Performs the app's HTTP calls synchronously and decodes their JSON envelope. execute builds a
 * form from the request's params plus the login's token and userId, sends it as query or body, and
 * returns the raw body or "ERROR", filling a TaskResult when one is given. Callers pass that
 * string to handleResult, which parses it again, toasts errors and calls back. RUNNING, shared by
 * all threads, lets cancel reach the connections in flight.
 */
package com.lanvezo.app.task;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixnodor.agent.app.mobile.g2.HttpInjector;
import com.lanvezo.app.MainApplication;
import com.lanvezo.app.R;
import com.lanvezo.app.bean.TaskResult;
import com.lanvezo.app.net.ApiRequest;
import com.lanvezo.app.upgrade.UpgradeManager;
import com.lanvezo.app.user.UserSession;
import com.lanvezo.app.util.HttpUtil;
import com.lanvezo.app.util.Logger;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.app.util.ToastUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sends the app's requests (blocking, off the main thread) and hands their answers to callbacks
 * (on the main thread). Answers have the envelope {"code":0,"error":"","data":...}.
 */
public class TaskExecutor {

    private static final String TAG = "TaskExecutor";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Connections in flight: execute adds each one before sending and removes it when done, and
     * cancel empties the set, which is how execute learns it was cancelled.
     */
    private static final Set<HttpURLConnection> RUNNING = Collections.synchronizedSet(new HashSet<HttpURLConnection>());

    public interface ResultCallback {
        void dealDataAfterTaskFinished(JsonNode data, JsonNode root);
    }

    /**
     * Sends the request with the login's token and userId and returns the body, or "ERROR" on a
     * network failure or after cancel(). Fills result (when given) with the answer's code, error
     * and data; code -1 when there is no JSON answer.
     */
    public static String execute(Context context, ApiRequest request, TaskResult result) {
        HttpURLConnection conn = null;
        try {
            // Copies the params so that adding token and userId never changes the request's own
            // map; LinkedHashMap keeps the copied order in the form.
            Map<String, String> params = new LinkedHashMap<String, String>(request.getParams());
            // Explicit token or userId params win; the login's values are added only when absent
            // and non-empty, so a logged-out user sends neither.
            if (!params.containsKey("token") && !StringUtil.isEmpty(UserSession.getToken())) {
                params.put("token", UserSession.getToken());
            }
            if (!params.containsKey("userId") && !StringUtil.isEmpty(UserSession.getUserId())) {
                params.put("userId", UserSession.getUserId());
            }
            String form = encode(params);
            String url = request.getUrl();
            // GET puts the form in the query, using & when the URL already has one:
            // "...program_detail?app=android" with form vid=5 becomes
            // "...program_detail?app=android&vid=5". An empty form leaves the URL untouched.
            if (!request.isPost() && form.length() > 0) {
                url += (url.indexOf('?') < 0 ? "?" : "&") + form;
            }
            Logger.debug(TAG, (request.isPost() ? "POST " : "GET ") + url);
            conn = (HttpURLConnection) HttpInjector.openConnection(new URL(HttpUtil.serverUrl(url)));
            // Registered before any header is set or anything is sent, so cancel can reach it
            // while it connects, writes or reads.
            RUNNING.add(conn);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.setRequestProperty("version", UpgradeManager.getVersion());
            conn.setRequestProperty("app", "android");
            conn.setRequestProperty("channel", "standard");
            conn.setRequestProperty("release", "1");
            if (request.isPost()) {
                // The body is encoded up front; POST writes it and closes the stream before asking
                // for the response code.
                byte[] body = form.getBytes("UTF-8");
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int status = conn.getResponseCode();
            // Any status but 200 is thrown as an IOException, so it takes the same path as a
            // network failure.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            String text = new String(HttpUtil.readAll(conn.getInputStream()), "UTF-8");
            // remove fails only when cancel cleared the set in the meantime; a body that arrived
            // anyway is then thrown away as cancelled.
            if (!RUNNING.remove(conn)) {
                throw new IOException("cancelled");
            }
            if (result != null) {
                fill(result, text);
            }
            return text;
        } catch (Exception e) {
            // Every failure, including HTTP errors and cancel, ends here with code -1, the
            // localized network error text and no data.
            Logger.debug(TAG, "request " + request.getUrl() + " failed: " + e);
            if (result != null) {
                result.setErrorCode(-1);
                result.setErrorMsg(networkError(context));
                result.setData(null);
            }
            return "ERROR";
        } finally {
            if (conn != null) {
                RUNNING.remove(conn);
                conn.disconnect();
            }
        }
    }

    /**
     * Calls cb once with (root.data, root); both null when result is no JSON answer. Toasts the
     * answer's error when its code is not 0, or the network text of a failed request.
     */
    public static void handleResult(Context context, String result, TaskResult taskResult, ResultCallback cb) {
        // Takes the string execute returned; "ERROR", empty text or a non-container JSON value
        // gives root null.
        JsonNode root = parse(result);
        JsonNode data = null;
        if (root != null) {
            data = root.get("data");
            if (data != null && data.isNull()) {
                data = null;
            }
            JsonNode code = root.get("code");
            JsonNode error = root.get("error");
            // Toasts only for a non-zero code with a non-empty error: {"code":2,"error":"x"} shows
            // x, while an answer with code 0 never toasts.
            if (code != null && code.asInt() != 0 && error != null && !error.isNull()
                    && !StringUtil.isEmpty(error.asText())) {
                ToastUtil.show(context, error.asText());
            }
        } else if ((result == null || "ERROR".equals(result)) && taskResult != null) {
            // Only a failed call toasts here, with the network text execute put into the
            // TaskResult; a non-JSON body that isn't "ERROR" calls back with no toast.
            ToastUtil.show(context, taskResult.getErrorMsg());
        }
        if (cb != null) {
            cb.dealDataAfterTaskFinished(data, root);
        }
    }

    /** Aborts every request in flight; their execute returns "ERROR". */
    public static void cancel() {
        // Copies and clears under the set's own lock, which a synchronizedSet needs for the
        // iteration the copy makes, then disconnects outside the lock.
        List<HttpURLConnection> running;
        synchronized (RUNNING) {
            running = new ArrayList<HttpURLConnection>(RUNNING);
            RUNNING.clear();
        }
        for (HttpURLConnection conn : running) {
            try {
                // Even if the disconnect doesn't interrupt the call, execute still returns
                // "ERROR", because its RUNNING.remove finds the connection gone.
                conn.disconnect();
            } catch (Exception e) {
                Logger.debug(TAG, "cancel: " + e);
            }
        }
    }

    private static void fill(TaskResult result, String text) {
        JsonNode root = parse(text);
        if (root == null) {
            result.setErrorCode(-1);
            result.setErrorMsg(null);
            result.setData(null);
            return;
        }
        JsonNode code = root.get("code");
        JsonNode error = root.get("error");
        JsonNode data = root.get("data");
        // A missing or non-numeric code becomes -1, so {"code":"x"} gives -1, while the text
        // {"code":"0"} parses to 0.
        result.setErrorCode(code == null ? -1 : code.asInt(-1));
        result.setErrorMsg(error == null || error.isNull() ? null : error.asText());
        result.setData(data == null || data.isNull() ? null : data);
    }

    /** The JSON object or array of a text; null for anything else. */
    private static JsonNode parse(String text) {
        if (StringUtil.isEmpty(text) || "ERROR".equals(text)) {
            return null;
        }
        try {
            JsonNode node = MAPPER.readTree(text);
            // Only objects and arrays count: a body like 123 or "ok" is valid JSON but gives null.
            return node != null && node.isContainerNode() ? node : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String networkError(Context context) {
        Context ctx = context != null ? context : MainApplication.getAppContext();
        return ctx == null ? null : ctx.getString(R.string.httpError);
    }

    /**
     * URL-encodes keys and values as UTF-8 form data with spaces as +: {keyword=a b, page=1}
     * becomes keyword=a+b&page=1, and an empty map gives "".
     */
    private static String encode(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }
}
