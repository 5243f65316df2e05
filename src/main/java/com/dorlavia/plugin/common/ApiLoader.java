/*
 * Runs HTTPS requests on AsyncTask worker threads and passes the outcome to a Listener through
 * three callbacks: success with the body, error with an optional body, and timeout for any
 * exception. requestPost adds shared client fields to the caller's map and form-encodes it with
 * makeQuery when the task is created. The timeouts and the service key and app ID headers are set
 * on both GET and POST. The most recently constructed loader is kept in a static field.
 */
package com.dorlavia.plugin.common;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.dorlavia.plugin.Plugin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class ApiLoader {
    /**
     * These are set once in the constructor. The listener is used by both request task classes.
     */
    private Activity activity;
    private Listener listener;


    public ApiLoader(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;


        // Each new loader replaces the static reference, so it always points at the last one
        // constructed.
        currentInstance = this;
    }

    static private ApiLoader currentInstance;
    static public ApiLoader getCurrentInstance() { return currentInstance; }

    public void requestGet(String url) {
        new RequestAsync().execute(url);
    }

    /**
     * Adds uuid, nickname and advertising_id when set, plus version and platform, directly to the
     * caller's map. Callers compute their hash before this call, so none of these fields are
     * covered by it.
     */
    public void requestPost(String url, Map<String, String> param) {
        if (Plugin.getUniquUserID() != null) {
            param.put("uuid", Plugin.getUniquUserID());
        }
        if (Plugin.getUserName() != null) {
            param.put("nickname", Plugin.getUserName());
        }
        if (Plugin.getADID() != null) {
            param.put("advertising_id", Plugin.getADID());
        }

        param.put("version", String.valueOf(Plugin.getAppVersion()));
        param.put("platform", "AOS");
        new RequestPostAsync(param).execute(url);
    }

    /**
     * Joins entries as URL-encoded key=value pairs separated by "&", in HashMap iteration order,
     * which is unspecified. For example, {"uid":"a b"} becomes "uid=a+b", and an empty map gives
     * "". A null value makes URLEncoder throw NullPointerException, which this method does not
     * catch.
     */
    public String makeQuery(Map<String, String> param) {
        StringBuilder bodyBuffer = new StringBuilder();
        boolean first = true;

        for (String key: param.keySet()) {
            if(first) {
                first = false;
            } else {
                bodyBuffer.append("&");
            }
            try {
                bodyBuffer.append(String.format("%s=%s", URLEncoder.encode(key, "UTF-8"), URLEncoder.encode(param.get(key), "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return bodyBuffer.toString();
    }

    private class RequestAsync extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... param) {
            try {
                URL url = new URL(param[0]);

                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                // Reads give up after 10 s and connecting after 15 s. Either case throws and lands
                // in the catch below.
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                conn.setRequestProperty("X-Dorlavia-Key", Plugin.getServiceKey());
                conn.setRequestProperty("X-Dorlavia-Id", Plugin.getAppID());

                conn.connect();

                int code = conn.getResponseCode();
                // Only status 200 counts as success. Any other status calls onHttpError with null
                // and does not read the body.
                if (code == 200) {
                    InputStream is = conn.getInputStream();

                    BufferedReader in = new BufferedReader(new InputStreamReader(is));

                    String readed;
                    StringBuffer contents = new StringBuffer();

                    // readLine drops line breaks, so a multi-line body arrives joined into one
                    // line.
                    while((readed = in.readLine()) != null) {
                        contents.append(readed);
                    }

                    in.close();

                    listener.onHttpSuccess(contents.toString());
                }
                else{
                    listener.onHttpError(null);
                }

            } catch (Exception e) {
                e.printStackTrace();

                listener.onHttpTimeout();
            }

            return null;
        }
    }

    /**
     * postData is built in the constructor, which runs on the calling thread. A null map leaves it
     * null, and then no body is written.
     */
    private class RequestPostAsync extends AsyncTask<String, String, String> {
        String postData = null;

        public RequestPostAsync(Map<String, String> param) {
            if (param != null) {
                postData = makeQuery(param);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);

                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                conn.setRequestProperty("X-Dorlavia-Key", Plugin.getServiceKey());
                conn.setRequestProperty("X-Dorlavia-Id", Plugin.getAppID());

                if (postData != null ) {
                    // getOutputStream opens the connection implicitly, so the connect() call
                    // further down has no effect once a body has been written.
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                    writer.write(postData);
                    writer.flush();
                    writer.close();
                    os.close();
                }

                conn.connect();

                int code = conn.getResponseCode();
                if (code == 200) {
                    InputStream is = conn.getInputStream();

                    BufferedReader in = new BufferedReader(new InputStreamReader(is));

                    String readed;
                    StringBuffer contents = new StringBuffer();

                    while((readed = in.readLine()) != null) {
                        contents.append(readed);
                    }

                    in.close();

                    Log.d("====>", contents.toString());

                    listener.onHttpSuccess(contents.toString());
                }
                else{
                    // A non-200 response reads the error stream so the server's body reaches
                    // onHttpError. If there is no error stream, the reader construction throws and
                    // the catch reports a timeout.
                    InputStream is = conn.getErrorStream();

                    BufferedReader in = new BufferedReader(new InputStreamReader(is));

                    String readed;
                    StringBuffer contents = new StringBuffer();

                    while((readed = in.readLine()) != null) {
                        contents.append(readed);
                    }

                    in.close();

                    Log.d("====>", contents.toString());

                    listener.onHttpError(contents.toString());
                }

                conn.disconnect();

            } catch (Exception e) {
                e.printStackTrace();

                listener.onHttpTimeout();
            }

            return null;
        }
    }

    /**
     * These callbacks are invoked from doInBackground, so implementations run on a background
     * thread. If a callback throws inside the try, onHttpTimeout is also called.
     */
    public interface Listener {
        public void onHttpTimeout();
        public void onHttpError(String msg);
        public void onHttpSuccess(String msg);
    }
}
