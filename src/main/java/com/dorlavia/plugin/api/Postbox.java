/*
 * Wraps the postbox endpoints: listing items, using one, sending items to the user or a friend,
 * clearing the box, and registering or cancelling a subscription. Every method follows the same
 * sequence: build an ApiLoader whose listener reports through Plugin.sendMessage under a
 * per-operation tag, read one timestamp, fill the form map, add a hash over the app ID, service
 * key, user ID, any key argument and that timestamp, then post. Apart from item, every method
 * reports timeouts as code 10. The send, clear and subscription calls report success as 0 and
 * ignore the reply body.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class Postbox
{
    public static void item()
    {
        ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                Plugin.sendMessage("POSTBOX", "fail", "timeout");
            }

            @Override
            public void onHttpError(String error) {
                Plugin.sendMessage("POSTBOX", "fail", String.valueOf(Utils.jsonValue("message", error)));
            }

            @Override
            public void onHttpSuccess(String data) {
                // The listing is forwarded as the reply's value field without any hash check.
                Plugin.sendMessage("POSTBOX", "success", Utils.jsonValue("value", data).toString());
            }
        });

        String ts = Utils.currentTimeStamp();

        Map<String, String> map = new HashMap<>();
        map.put("ts", ts);
        // Listing and clearing take no arguments, so their hash holds only the identity fields and
        // the timestamp.
        map.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), ts), Plugin.getSecretKey()));
        loader.requestPost("https://api.dorlavia.com/v3/postbox/item", map);
    }

    public static void itemUse(String uid)
    {
        ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                Plugin.sendMessage("POSTBOX_ITEM_USE", "fail", String.valueOf(10));
            }

            @Override
            public void onHttpError(String error) {
                Plugin.sendMessage("POSTBOX_ITEM_USE", "fail", String.valueOf(Utils.jsonValue("message", error)));
            }

            @Override
            public void onHttpSuccess(String data) {
                String value = String.valueOf(Utils.jsonValue("value", data));
                String hash = Utils.jsonValue("hash", value).toString();
                // Unlike the request hash, this one covers the returned uid and item_code rather
                // than a timestamp: app ID, service key, user ID, uid and item_code are
                // concatenated with no separators. A mismatch sends failure code 11 and drops the
                // value.
                String checkHash = Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), Utils.jsonValue("uid", value).toString(), Utils.jsonValue("item_code", value).toString()), Plugin.getSecretKey());
                if (hash.equals(checkHash))
                {
                    Plugin.sendMessage("POSTBOX_ITEM_USE", "success", value);
                }
                else
                {
                    Plugin.sendMessage("POSTBOX_ITEM_USE", "fail", String.valueOf(11));
                }
            }
        });

        // One timestamp serves both ts and the hash, so a clock tick between reads cannot make
        // them differ.
        String ts = Utils.currentTimeStamp();

        Map<String, String> map = new HashMap<>();
        map.put("uid", uid);
        map.put("ts", ts);
        // The request hash covers the uid argument plus the timestamp; the response check instead
        // hashes the uid field from the reply.
        map.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), uid, ts), Plugin.getSecretKey()));
        loader.requestPost("https://api.dorlavia.com/v3/postbox/item_use", map);
    }

    public static void itemSend(String code, int count, String message, int expire_day)
    {
        ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                Plugin.sendMessage("POSTBOX_ITEM_SEND", "fail", String.valueOf(10));
            }

            @Override
            public void onHttpError(String error) {
                Plugin.sendMessage("POSTBOX_ITEM_SEND", "fail", String.valueOf(Utils.jsonValue("message", error)));
            }

            @Override
            public void onHttpSuccess(String data) {
                Plugin.sendMessage("POSTBOX_ITEM_SEND", "success", String.valueOf(0));
            }
        });

        String ts = Utils.currentTimeStamp();

        Map<String, String> map = new HashMap<>();
        map.put("item_code", code);
        map.put("item_count", String.valueOf(count));
        // A null message leaves the item_message key out of the form entirely rather than putting
        // a null in it.
        if (message != null)
        {
            map.put("item_message", message);
        }
        // Count and expiry day are always sent, including zero or negative values, since nothing
        // here checks them.
        map.put("item_expire_day", String.valueOf(expire_day));
        map.put("ts", ts);
        // Count, message and expiry day are not part of the hash; only the item code and timestamp
        // are added to the identity fields.
        map.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), code, ts), Plugin.getSecretKey()));
        loader.requestPost("https://api.dorlavia.com/v3/postbox/item_send", map);
    }

    public static void itemFriendSend(String friendUuid, String code, int count, String message, int expire_day)
    {
        ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                Plugin.sendMessage("POSTBOX_ITEM_FRIEND_SEND", "fail", String.valueOf(10));
            }

            @Override
            public void onHttpError(String error) {
                Plugin.sendMessage("POSTBOX_ITEM_FRIEND_SEND", "fail", String.valueOf(Utils.jsonValue("message", error)));
            }

            @Override
            public void onHttpSuccess(String data) {
                Plugin.sendMessage("POSTBOX_ITEM_FRIEND_SEND", "success", String.valueOf(0));
            }
        });

        String ts = Utils.currentTimeStamp();

        Map<String, String> map = new HashMap<>();
        map.put("friend_uuid", friendUuid);
        map.put("item_code", code);
        map.put("item_count", String.valueOf(count));
        if (message != null)
        {
            map.put("item_message", message);
        }
        map.put("item_expire_day", String.valueOf(expire_day));
        map.put("ts", ts);
        // The friend UUID comes before the item code in the hash input, so swapping them changes
        // the hash.
        map.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), friendUuid, code, ts), Plugin.getSecretKey()));
        loader.requestPost("https://api.dorlavia.com/v3/postbox/item_send_friend", map);
    }

    public static void clear()
    {
        ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                Plugin.sendMessage("POSTBOX_CLEAR", "fail", String.valueOf(10));
            }

            @Override
            public void onHttpError(String error) {
                Plugin.sendMessage("POSTBOX_CLEAR", "fail", String.valueOf(Utils.jsonValue("message", error)));
            }

            @Override
            public void onHttpSuccess(String data) {
                Plugin.sendMessage("POSTBOX_CLEAR", "success", String.valueOf(0));
            }
        });

        String ts = Utils.currentTimeStamp();

        Map<String, String> map = new HashMap<>();
        map.put("ts", ts);
        map.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), ts), Plugin.getSecretKey()));
        loader.requestPost("https://api.dorlavia.com/v3/postbox/clear", map);
    }

    public static void subscriptionRegister(String productUid, long offset)
    {
        ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                Plugin.sendMessage("POSTBOX_SUBSCRIPTION_REGISTER", "fail", String.valueOf(10));
            }

            @Override
            public void onHttpError(String error) {
                Plugin.sendMessage("POSTBOX_SUBSCRIPTION_REGISTER", "fail", String.valueOf(Utils.jsonValue("message", error)));
            }

            @Override
            public void onHttpSuccess(String data) {
                Plugin.sendMessage("POSTBOX_SUBSCRIPTION_REGISTER", "success", String.valueOf(0));
            }
        });

        String ts = Utils.currentTimeStamp();

        Map<String, String> map = new HashMap<>();
        map.put("product_uid", productUid);
        // offset is sent as a decimal string via String.valueOf(long) and is not covered by the
        // hash.
        map.put("offset", String.valueOf(offset));
        map.put("ts", ts);
        // Register and cancel compute the same hash for a given product UID and timestamp; only
        // the endpoint and the offset field tell the two requests apart.
        map.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), productUid, ts), Plugin.getSecretKey()));
        loader.requestPost("https://api.dorlavia.com/v3/postbox/subscription_register", map);
    }

    public static void subscriptionCancel(String productUid)
    {
        ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                // All three outcomes of cancel use this same tag string, so any change to it must
                // be made in all three places together.
                Plugin.sendMessage("POSTBOx_SUBSCRIPTION_CANCEL", "fail", String.valueOf(10));
            }

            @Override
            public void onHttpError(String error) {
                Plugin.sendMessage("POSTBOx_SUBSCRIPTION_CANCEL", "fail", String.valueOf(Utils.jsonValue("message", error)));
            }

            @Override
            public void onHttpSuccess(String data) {
                Plugin.sendMessage("POSTBOx_SUBSCRIPTION_CANCEL", "success", String.valueOf(0));
            }
        });

        String ts = Utils.currentTimeStamp();

        Map<String, String> map = new HashMap<>();
        map.put("product_uid", productUid);
        map.put("ts", ts);
        map.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), productUid, ts), Plugin.getSecretKey()));
        loader.requestPost("https://api.dorlavia.com/v3/postbox/subscription_cancel", map);
    }
}
