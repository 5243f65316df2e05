/*
 * Posts an access event for the current user, signed with a hash over the app ID, service key,
 * user ID and timestamp, and reports the outcome through Plugin.sendMessage under the ACCESS_EVENT
 * tag. A pending invite code, and the request code that goes with it, are attached and then
 * cleared once the server accepts the event.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class Access
{
    public static void event()
    {
        ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                Plugin.sendMessage("ACCESS_EVENT", "fail", "timeout");
            }

            @Override
            public void onHttpError(String error) {
                Plugin.sendMessage("ACCESS_EVENT", "fail", String.valueOf(Utils.jsonValue("message", error)));
            }

            @Override
            public void onHttpSuccess(String data) {
                // Both codes are cleared only on success, so a failed or timed-out call sends them
                // again on the next event.
                Plugin.setInviteCode(null);
                Plugin.setInviteUserRequestCode(null);
                Plugin.sendMessage("ACCESS_EVENT", "success", Utils.jsonValue("value", data).toString());
            }
        });

        String ts = Utils.currentTimeStamp();

        Map<String, String> map = new HashMap<>();
        // The request code is sent only alongside an invite code; if no invite code is set, it is
        // left out even when it has a value.
        if (Plugin.getInviteCode() != null)
        {
            map.put("invite_code", Plugin.getInviteCode());
            if(Plugin.getInviteUserRequestCode() != null)
            {
                map.put("invite_user_request_code", Plugin.getInviteUserRequestCode());
            }
        }
        map.put("ts", ts);
        // The hash covers neither invite field, only the identity values and the single timestamp
        // read above, concatenated in that order with no separators.
        map.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), ts), Plugin.getSecretKey()));
        loader.requestPost("https://api.dorlavia.com/v4/access/event", map);
    }
}
