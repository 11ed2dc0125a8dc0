/*
 * Runs HTTP GET or POST requests for native code on `GameActivity.threadPool`. `createRequest`
 * assigns an id, stores the request in `taskMap` and submits it. `run` executes the request, and
 * `onPostExecute` reads the body into `result`. The request then queues itself through
 * `postAsyncEvent`, and `handleAsync` passes the native handle and the bytes to
 * `GameActivity.haxeOnHttpResponse`. `closeRequest` zeroes the handle and drops the map entry, and
 * `hasClosed` is checked at several points so a closed request delivers nothing.
 */
package com.dorrovan.digiplay;

import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpRequest implements Runnable, AsyncEvent {
    /**
     * Live requests keyed by id. Entries are removed only by `closeRequest`.
     */
    static ConcurrentHashMap<Integer, HttpRequest> taskMap = new ConcurrentHashMap<Integer, HttpRequest>();
    static volatile int taskCounter = 0;

    static String UA = null;

    static HttpParams httpParams = null;

    /**
     * Value supplied by native code and handed back with the response. Zero marks the request as
     * closed.
     */
    long nativeHandle;
    int id;
    String url;
    String postParams;
    byte[] result;
    Future future;
    DefaultHttpClient client;

    /**
     * Returns the generated id, not the native handle. That id is what `closeRequest` expects.
     */
    public static long createRequest(long handle, String url, String params) {
        HttpRequest r = new HttpRequest();
        r.nativeHandle = handle;
        int tc = taskCounter++;
        r.id = tc;
        r.url = url;
        r.postParams = params;
        taskMap.put(tc, r);
        r.future = GameActivity.threadPool.submit(r);
        return r.id;
    }

    public static void closeRequest(long handle) {
        // The id is an int, so the long argument is narrowed before the lookup.
        HttpRequest r = taskMap.get((int) handle);
        if (r != null) {
            r.nativeHandle = 0;
            
            // `cancel(true)` interrupts a running task. Any exception from cancelling is ignored
            // so that the map entry is still removed.
            try { if (r.future != null && !r.future.isCancelled()) r.future.cancel(true); }
            catch (Exception e) {  /* do nothing */ }
            
            taskMap.remove((int) handle);
        }
    }

    boolean hasClosed() {
        return (nativeHandle == 0) || (!taskMap.containsKey(id));
    }

    protected void onPostExecute(HttpResponse response) {
        if (hasClosed()) return;

        try {
            if (response != null) {
                InputStream is = response.getEntity().getContent();
                // The content length is negative or zero when unknown. The body is then read in
                // 512-byte chunks until `read` returns no more data.
                int size = (int) response.getEntity().getContentLength();
                if (size <= 0) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    final int CHUNK = 512;
                    byte[] temp = new byte[CHUNK];
                    int n = 0;
                    while ((n = is.read(temp)) > 0) {
                        buf.write(temp, 0, n);
                    }
                    result = buf.toByteArray();
                } else {
                    result = new byte[size];
                    int read = 0;
                    // A known length is read into an exact-size array, and reading stops early if
                    // the request is closed meanwhile.
                    while ((read < size) && (nativeHandle != 0)) {
                        read += is.read(result, read, size - read);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            // After an error, a null result is still delivered unless the request has been closed.
            result = null;
        }

        if (!hasClosed()) {
            GameActivity.I.postAsyncEvent(this);
        }
    }

    /**
     * The pipe-separated string is built once and cached. If building it throws, `UA` stays null
     * and the next call tries again.
     */
    static String getUserAgent() {
        if (UA == null) {
            try {
                String OS = Build.VERSION.RELEASE;
                int API_LEVEL = 16010;

                String CPU_ABI = Build.CPU_ABI;
                String MANUFACTURER = Build.MANUFACTURER;
                String MODEL = Build.MODEL;

                UA = "android|" + OS + "|" + API_LEVEL + "|" + CPU_ABI + "|" + MANUFACTURER + "|" + MODEL;
            } catch (Exception e) {
            }
        }
        return UA;
    }

    /**
     * Shared lazily-created parameters: an 8000 ms connection timeout and a 15000 ms socket
     * timeout.
     */
    static HttpParams getHttpParams() {
        if (httpParams == null) {
            httpParams = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
            int timeoutSocket = 15000;
            HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
        }
        return httpParams;
    }

    protected HttpResponse doInBackground() {
        HttpPost p = null;
        HttpGet g = null;

        HttpRequestBase base = null;
        // A null `postParams` means GET. Any other value, even an empty string, means POST.
        if (postParams == null) {
            g = new HttpGet(url);
            base = g;
        } else {
            p = new HttpPost(url);
            try {
                // The query-style string, for example "a=1&b=x%20y", is appended to a URI so it
                // can be parsed into pairs and re-encoded as a UTF-8 form body. If parsing fails,
                // the error is logged and the POST is sent without a body.
                List<NameValuePair> params = URLEncodedUtils.parse(new URI("http://a?" + postParams), "utf-8");
                p.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
            } catch (Exception e) {
                System.out.println(e.getMessage());
                e.printStackTrace();
                Log.d("HttpRequest", "exception", e);
            }
            base = p;
        }

        // Each request gets its own client, kept in the field so `run` can shut it down
        // afterwards.
        client = new DefaultHttpClient(getHttpParams());
        HttpResponse response = null;
        try {
            base.setHeader("User-Agent", getUserAgent());
            // Any execution failure leaves `response` null.
            response = client.execute(base);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
        return response;
    }

    @Override
    public void run() {
        HttpResponse response = doInBackground();
        // A null response still queues the event, so the native side receives a null result
        // instead of waiting forever.
        if (response != null) onPostExecute(response);
        else GameActivity.I.postAsyncEvent(this);
        // Closes the connection and the response stream, read or not.
        client.getConnectionManager().shutdown();
    }

    @Override
    public void handleAsync() {
        // Checked again at delivery, because the request may be closed after it was queued.
        if (!hasClosed()) GameActivity.haxeOnHttpResponse(nativeHandle, result);
    }
}
