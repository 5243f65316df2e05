/*
 * Redeems a coupon code on the server and relays the result under the COUPON tag. A successful
 * reply is forwarded only after its embedded hash matches one recomputed locally.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class Coupon
{
    public static void use(String code, boolean callback_mode)
    {
        ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                Plugin.sendMessage("COUPON", "fail", "timeout");
            }

            @Override
            public void onHttpError(String error) {
                Plugin.sendMessage("COUPON", "fail", String.valueOf(Utils.jsonValue("message", error)));
            }

            @Override
            public void onHttpSuccess(String data) {
                String value = String.valueOf(Utils.jsonValue("value", data));
                String hash = Utils.jsonValue("hash", value).toString();
                // The reply hash is recomputed from the app ID, service key, user ID and the code
                // the server returned, with no timestamp. A reply whose hash differs is reported
                // as failure code 11 instead of its value.
                String checkHash = Utils.Base64SHA256(String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), Utils.jsonValue("code", value).toString()), Plugin.getSecretKey());
                if (hash.equals(checkHash))
                {
                    Plugin.sendMessage("COUPON", "success", value);
                }
                else
                {
                    Plugin.sendMessage("COUPON", "fail", String.valueOf(11));
                }
            }
        });

        // One timestamp is read and used for both the ts field and the hash, so the two always
        // agree.
        String ts = Utils.currentTimeStamp();

        Map<String, String> map = new HashMap<>();
        map.put("code", code);
        map.put("ts", ts);
        // true maps to TEST and false to LIVE; this mode is not part of the request hash, which
        // covers only identity, code and timestamp.
        map.put("callback_mode", (callback_mode) ? "TEST" : "LIVE");
        map.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), code, ts), Plugin.getSecretKey()));
        loader.requestPost("https://api.dorlavia.com/v3/coupon/use", map);
    }
}
