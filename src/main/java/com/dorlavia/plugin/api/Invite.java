/*
 * Asks the server for an invite URL for a given code and relays the reply's value field under the
 * INVITE_URL tag.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class Invite
{
    public static void url(String code)
    {
        ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                Plugin.sendMessage("INVITE_URL", "fail", "timeout");
            }

            @Override
            public void onHttpError(String error) {
                Plugin.sendMessage("INVITE_URL", "fail", String.valueOf(Utils.jsonValue("message", error)));
            }

            @Override
            public void onHttpSuccess(String data) {
                Plugin.sendMessage("INVITE_URL", "success", Utils.jsonValue("value", data).toString());
            }
        });

        String ts = Utils.currentTimeStamp();

        Map<String, String> map = new HashMap<>();
        // The code is sent under the key ic and is not part of the hash, which covers only the app
        // ID, service key, user ID and the single timestamp read above.
        map.put("ic", code);
        map.put("ts", ts);
        map.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), ts), Plugin.getSecretKey()));
        loader.requestPost("https://api.dorlavia.com/v4/invite/url", map);
    }
}
