/*
 * Each public method sends one signed form POST to a ranking endpoint and reports the result
 * through Plugin.sendMessage, tagged RANKING_SEASON, RANKING_RECORD, RANKING_LIST or
 * RANKING_PERSONAL with a "fail" or "success" status. Every method follows the same order: it
 * builds an ApiLoader with a listener, takes a timestamp, fills the parameter map, signs it, then
 * calls requestPost. The signature is built from the app ID, service key, unique user ID, the
 * given uid and the timestamp, keyed with the secret key. The overloads that take season or limit
 * send those values, but the signature does not include them.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class Ranking {

    /**
     * Asks for season data for uid. On success it forwards the response's "value" field as text.
     */
    static public void season(String uid)
    {
        // ApiLoader calls these callbacks from its AsyncTask worker thread, so sendMessage is
        // reached off the UI thread. A timeout, or any other exception during the request, ends up
        // in onHttpTimeout.
        final ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                Plugin.sendMessage("RANKING_SEASON", "fail", "timeout");
            }

            @Override
            public void onHttpError(String msg) {
                // The error body is parsed for its "message" field. String.valueOf turns a null
                // result into the text "null" rather than throwing.
                String text = String.valueOf(Utils.jsonValue("message", msg));

                Plugin.sendMessage("RANKING_SEASON", "fail", text);
            }

            @Override
            public void onHttpSuccess(String msg) {
                Object value = Utils.jsonValue("value", msg);

                Plugin.sendMessage("RANKING_SEASON", "success", value.toString());
            }
        });

        // The timestamp is read once so that the "ts" parameter and the copy inside the signature
        // are the same value.
        String ts = Utils.currentTimeStamp();
        Map<String, String> param = new HashMap<>();
        param.put("uid", uid);
        param.put("ts", ts);
        // The signature input is plain concatenation with no separators. For example, app "A",
        // service key "K", user "U", uid "7" and ts "99" give "AKU799", which is then hashed with
        // the secret key.
        param.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), uid, ts), Plugin.getSecretKey()));
        loader.requestPost("https://api.dorlavia.com/v4/ranking/season", param);
    }

    /**
     * Submits a score for uid along with an opaque player data string. The success payload does
     * not depend on the response body.
     */
    static public void record(String uid, Long score, String playerData)
    {
        final ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                Plugin.sendMessage("RANKING_RECORD", "fail", "timeout");
            }

            @Override
            public void onHttpError(String msg) {
                String text = String.valueOf(Utils.jsonValue("message", msg));

                Plugin.sendMessage("RANKING_RECORD", "fail", text);
            }

            @Override
            public void onHttpSuccess(String msg) {
                // Success always reports "0" and ignores the response content.
                Plugin.sendMessage("RANKING_RECORD", "success", String.valueOf(0));
            }
        });

        String ts = Utils.currentTimeStamp();
        Map<String, String> param = new HashMap<>();
        param.put("uid", uid);
        // String.valueOf on a null Long gives "null", and the signature uses the same conversion,
        // so the two still agree.
        param.put("score", String.valueOf(score));
        param.put("player_data", playerData);
        param.put("ts", ts);
        // The score sits between uid and ts in the signed string. player_data is sent but not
        // signed.
        param.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), uid, String.valueOf(score), ts), Plugin.getSecretKey()));
        loader.requestPost("https://api.dorlavia.com/v4/ranking/record", param);
    }

    /**
     * Fetches a ranking list of up to limit entries. It posts to the same endpoint as the season
     * overload, just without a season field.
     */
    static public void list(String uid, int limit)
    {
        final ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                Plugin.sendMessage("RANKING_LIST", "fail", "timeout");
            }

            @Override
            public void onHttpError(String msg) {
                String text = String.valueOf(Utils.jsonValue("message", msg));

                Plugin.sendMessage("RANKING_LIST", "fail", text);
            }

            @Override
            public void onHttpSuccess(String msg) {
                Object value = Utils.jsonValue("value", msg);

                Plugin.sendMessage("RANKING_LIST", "success", value.toString());
            }
        });

        String ts = Utils.currentTimeStamp();
        Map<String, String> param = new HashMap<>();
        param.put("uid", uid);
        param.put("limit", String.valueOf(limit));
        param.put("ts", ts);
        // limit is sent but left out of the signature.
        param.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), uid, ts), Plugin.getSecretKey()));
        loader.requestPost("https://api.dorlavia.com/v4/ranking/order", param);
    }

    /**
     * Same as the two-argument list, but adds a season field. Both overloads report under
     * RANKING_LIST, so replies cannot be told apart by tag.
     */
    static public void list(String uid, int season, int limit)
    {
        final ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                Plugin.sendMessage("RANKING_LIST", "fail", "timeout");
            }

            @Override
            public void onHttpError(String msg) {
                String text = String.valueOf(Utils.jsonValue("message", msg));

                Plugin.sendMessage("RANKING_LIST", "fail", text);
            }

            @Override
            public void onHttpSuccess(String msg) {
                Object value = Utils.jsonValue("value", msg);

                Plugin.sendMessage("RANKING_LIST", "success", value.toString());
            }
        });

        String ts = Utils.currentTimeStamp();
        Map<String, String> param = new HashMap<>();
        param.put("uid", uid);
        param.put("season", String.valueOf(season));
        param.put("limit", String.valueOf(limit));
        param.put("ts", ts);
        // The signature is identical to the one without a season, because neither season nor limit
        // is part of it.
        param.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), uid, ts), Plugin.getSecretKey()));
        loader.requestPost("https://api.dorlavia.com/v4/ranking/order", param);
    }

    /**
     * Fetches the personal ranking entry for uid. The response's "value" field is forwarded on
     * success.
     */
    static public void personal(String uid)
    {
        final ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                Plugin.sendMessage("RANKING_PERSONAL", "fail", "timeout");
            }

            @Override
            public void onHttpError(String msg) {
                String text = String.valueOf(Utils.jsonValue("message", msg));

                Plugin.sendMessage("RANKING_PERSONAL", "fail", text);
            }

            @Override
            public void onHttpSuccess(String msg) {
                Object value = Utils.jsonValue("value", msg);

                Plugin.sendMessage("RANKING_PERSONAL", "success", value.toString());
            }
        });

        String ts = Utils.currentTimeStamp();
        Map<String, String> param = new HashMap<>();
        param.put("uid", uid);
        param.put("ts", ts);
        param.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), uid, ts), Plugin.getSecretKey()));
        loader.requestPost("https://api.dorlavia.com/v4/ranking/personal", param);
    }

    /**
     * Season-specific form of personal. It posts to the same endpoint and reports under the same
     * tag.
     */
    static public void personal(String uid, int season)
    {
        final ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                Plugin.sendMessage("RANKING_PERSONAL", "fail", "timeout");
            }

            @Override
            public void onHttpError(String msg) {
                String text = String.valueOf(Utils.jsonValue("message", msg));

                Plugin.sendMessage("RANKING_PERSONAL", "fail", text);
            }

            @Override
            public void onHttpSuccess(String msg) {
                Object value = Utils.jsonValue("value", msg);

                Plugin.sendMessage("RANKING_PERSONAL", "success", value.toString());
            }
        });

        String ts = Utils.currentTimeStamp();
        Map<String, String> param = new HashMap<>();
        param.put("uid", uid);
        param.put("season", String.valueOf(season));
        param.put("ts", ts);
        // season is sent but not included in the signed string.
        param.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), uid, ts), Plugin.getSecretKey()));
        loader.requestPost("https://api.dorlavia.com/v4/ranking/personal", param);
    }
}
