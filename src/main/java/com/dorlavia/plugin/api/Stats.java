/*
 * Reports a connect event for statistics, sending the advertising ID, the device OS release, the
 * device model, a platform label and a caller-supplied state. The request is signed, and every
 * callback is left empty, so the result is discarded and nothing is reported back.
 */
package com.dorlavia.plugin.api;

import android.os.Build;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class Stats {

    /**
     * Fire-and-forget call: the caller gets no success or failure signal.
     */
    static public void connect(String adid, String state) {
        final ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {

            }

            @Override
            public void onHttpError(String msg) {
            }

            @Override
            public void onHttpSuccess(String msg) {
            }
        });

        String ts = Utils.currentTimeStamp();
        Map<String, String> param = new HashMap<>();
        param.put("adid", adid);
        param.put("os", Build.VERSION.RELEASE);
        param.put("dm", Build.MODEL);
        // requestPost also writes "platform" = "AOS", so this entry is overwritten with the same
        // value.
        param.put("platform", "AOS");
        param.put("state", state);
        param.put("ts", ts);
        // The signed string is app ID, service key, state and ts. Unlike the other API calls, it
        // contains neither a user ID nor adid.
        param.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), state, ts), Plugin.getSecretKey()));
        loader.requestPost("https://api.dorlavia.com/stats/call/connect", param);
    }
}
