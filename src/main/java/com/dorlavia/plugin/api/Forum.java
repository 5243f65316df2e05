/*
 * Requests forum threads, optionally filtered by the plugin's language and a section, and relays
 * the reply's value field under the FORUM_THREAD tag.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class Forum
{
    public static void thread(String section, int limit)
    {
        ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                Plugin.sendMessage("FORUM_THREAD", "fail", "timeout");
            }

            @Override
            public void onHttpError(String error) {
                Plugin.sendMessage("FORUM_THREAD", "fail", String.valueOf(Utils.jsonValue("message", error)));
            }

            @Override
            public void onHttpSuccess(String data) {
                Plugin.sendMessage("FORUM_THREAD", "success", Utils.jsonValue("value", data).toString());
            }
        });

        // One timestamp feeds both the ts field and the hash so they cannot differ.
        String ts = Utils.currentTimeStamp();

        Map<String, String> map = new HashMap<>();
        // Language and section are sent only when non-null. Neither they nor limit enter the hash,
        // which covers only the app ID, service key, user ID and timestamp.
        if (Plugin.getLanguage() != null)
        {
            map.put("language", Plugin.getLanguage());
        }
        if (section != null)
        {
            map.put("section", section);
        }
        map.put("limit", String.valueOf(limit));
        map.put("ts", ts);
        map.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), ts), Plugin.getSecretKey()));
        loader.requestPost("https://api.dorlavia.com/v3/forum/thread", map);
    }
}
