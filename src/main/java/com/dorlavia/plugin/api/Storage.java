/*
 * Saves and loads key/value pairs through the storage endpoints and reports results under
 * STORAGE_SAVE and STORAGE_LOAD. Both requests are signed over the key and timestamp. On load, the
 * returned value must carry an embedded "hash" that matches a locally computed one before it is
 * passed on.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class Storage {

    static public void save(String key, String value, Boolean isPrivate)
    {
        final ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                // A timeout reports the code 10 instead of text.
                Plugin.sendMessage("STORAGE_SAVE", "fail", String.valueOf(10));
            }

            @Override
            public void onHttpError(String msg) {
                String text = String.valueOf(Utils.jsonValue("message", msg));

                Plugin.sendMessage("STORAGE_SAVE", "fail", text);
            }

            @Override
            public void onHttpSuccess(String msg) {

                Plugin.sendMessage("STORAGE_SAVE", "success", String.valueOf(0));
            }
        });

        String ts = Utils.currentTimeStamp();
        Map<String, String> param = new HashMap<>();
        param.put("skey", key);
        param.put("svalue", value);
        // isPrivate is unboxed here, so a null Boolean throws before any request is made.
        param.put("private", isPrivate ? "on" : "off");
        param.put("ts", ts);
        // Only the key is signed; the stored value and the privacy flag are not.
        param.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), key, ts), Plugin.getSecretKey()));
        loader.requestPost("https://api.dorlavia.com/v3/storage/save", param);
    }

    static public void load(String key)
    {
        final ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                // Same timeout code, 10, as save.
                Plugin.sendMessage("STORAGE_LOAD", "fail", String.valueOf(10));
            }

            @Override
            public void onHttpError(String msg) {
                String text = String.valueOf(Utils.jsonValue("message", msg));

                Plugin.sendMessage("STORAGE_LOAD", "fail", text);
            }

            @Override
            public void onHttpSuccess(String msg) {
                // The "value" field is turned into text and then parsed again as JSON to read its
                // own "hash" member.
                String value = String.valueOf(Utils.jsonValue("value", msg));
                Object hash = Utils.jsonValue("hash", value);

                // The expected hash uses only app ID, service key and user ID, with no key or
                // timestamp, so it is the same for every load by this user.
                String checkHash = Utils.Base64SHA256(String.format("%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID()), Plugin.getSecretKey());

                // On a mismatch, code 11 is sent and the value is withheld.
                if (!hash.toString().equals(checkHash)) {
                    Plugin.sendMessage("STORAGE_LOAD", "fail", String.valueOf(11));
                }
                else {
                    // The whole value string is forwarded, including its embedded hash member.
                    Plugin.sendMessage("STORAGE_LOAD", "success", value);
                }
            }
        });

        String ts = Utils.currentTimeStamp();
        Map<String, String> param = new HashMap<>();
        param.put("skey", key);
        param.put("ts", ts);
        param.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), key, ts), Plugin.getSecretKey()));
        loader.requestPost("https://api.dorlavia.com/v3/storage/load", param);
    }
}
