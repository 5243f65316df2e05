/*
 * Each test drives one feature through UnityPlugin, then reads the reply with next and the request
 * the service got with last. Together the tests pin down how settings reach requests, how the hash
 * is built, which values are converted on the way, which optional fields are left out, and what
 * failures report. Each reply is awaited before the next call, so replies can be matched by their
 * order.
 */
package com.dorlavia.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;

import gameservice.GameService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The settings and each call to the game service, through UnityPlugin against its stand-in, and the rules they rest on. */
public class UnityPluginTest extends ServiceTest {

    @Test
    public void settingsReachEveryRequestAndItsHash() throws Exception {
        UnityPlugin.coupon("C1");
        assertEquals("C1", new JSONObject(next("COUPON", "success")).getString("code"));

        // Every request carries the service key and app ID as headers and the user settings in its
        // form.
        GameService.Request request = last("/v3/coupon/use");
        assertEquals(SERVICE_KEY, request.headers.getFirst("X-Dorlavia-Key"));
        assertEquals(APP_ID, request.headers.getFirst("X-Dorlavia-Id"));
        Map<String, String> form = request.form;
        assertEquals(USER, form.get("uuid"));
        assertEquals("Ann", form.get("nickname"));
        assertEquals(Plugin.getADID(), form.get("advertising_id"));
        assertEquals("1.2.3", form.get("version"));
        assertEquals("AOS", form.get("platform"));
        assertEquals("LIVE", form.get("callback_mode"));
        // The hash is the HMAC of app ID, service key, uuid, the coupon code and the form's own
        // ts, joined in that order. A change in that order or in any setting breaks the match.
        assertEquals(hmac(APP_ID + SERVICE_KEY + USER + "C1" + form.get("ts")), form.get("hash"));
    }

    @Test
    public void statsSendsEachStateWithTheAdvertisingId() throws Exception {
        // stats sends the given code as state.
        UnityPlugin.stats("au_5");
        assertEquals("au_5", last("/stats/call/connect").form.get("state"));
        UnityPlugin.statsAccess();
        UnityPlugin.statsExit();
        UnityPlugin.postboxClear();
        next("POSTBOX_CLEAR", "success");

        // The test waits only for the clear's reply and then counts four requests: the connect,
        // then in, out and the clear.
        assertEquals(4, service.requests.size());
        assertEquals("in", service.requests.get(1).form.get("state"));
        assertEquals("out", service.requests.get(2).form.get("state"));
        // The exit request carries the advertising ID as adid.
        assertEquals(Plugin.getADID(), service.requests.get(2).form.get("adid"));
    }

    @Test
    public void accessEventClearsInviteCodesOnlyOnSuccess() throws Exception {
        UnityPlugin.setInviteCode("IC1");
        UnityPlugin.setInviteUserRequestCode("accept");
        // With the service stopped, the next request times out.
        service.stop();
        UnityPlugin.accessEvent();
        assertEquals("timeout", next("ACCESS_EVENT", "fail"));
        // The codes survive the failure, so a retry still sends them.
        assertEquals("IC1", Plugin.getInviteCode());

        service = GameService.start(APP_ID, SERVICE_KEY, SECRET_KEY);
        UnityPlugin.accessEvent();
        // The reply echoes the invite code that was sent.
        assertEquals("IC1", new JSONObject(next("ACCESS_EVENT", "success")).getString("invite_code"));
        assertEquals("accept", last("/v4/access/event").form.get("invite_user_request_code"));
        // Only a successful reply clears both codes.
        assertNull(Plugin.getInviteCode());
        assertNull(Plugin.getInviteUserRequestCode());
    }

    @Test
    public void forumThreadLeavesOutWhatIsNotSet() throws Exception {
        UnityPlugin.forumThread("notice", 1);
        JSONObject value = new JSONObject(next("FORUM_THREAD", "success"));
        // The three fields echo the board flag, the language setting and the page type.
        assertEquals("notice en 1", value.getString("section") + " " + value.getString("language") + " " + value.getString("limit"));

        UnityPlugin.setLanguage(null);
        UnityPlugin.forumThread(2);
        // With no language and no board flag, only limit remains.
        assertEquals("{\"limit\":\"2\"}", next("FORUM_THREAD", "success"));
    }

    @Test
    public void postboxListsAndUsesAnItemOnce() throws Exception {
        // Puts one item in the postbox: gold, count 10.
        UnityPlugin.PostboxItemSend("gold", 10, 7);
        next("POSTBOX_ITEM_SEND", "success");
        UnityPlugin.postbox();
        JSONObject item = new JSONArray(next("POSTBOX", "success")).getJSONObject(0);
        assertEquals("gold 10", item.getString("item_code") + " " + item.getString("item_count"));

        UnityPlugin.postboxItemUse(item.getString("uid"));
        assertEquals("gold", new JSONObject(next("POSTBOX_ITEM_USE", "success")).getString("item_code"));
        // Using the same uid a second time fails with a message naming it.
        UnityPlugin.postboxItemUse(item.getString("uid"));
        assertEquals("no postbox item " + item.getString("uid"), next("POSTBOX_ITEM_USE", "fail"));
    }

    @Test
    public void postboxSendsOwnAndFriendItemsWithMessageWhenGiven() throws Exception {
        UnityPlugin.postboxItemSend("gem", 5, 3, "hi");
        assertEquals("0", next("POSTBOX_ITEM_SEND", "success"));
        Map<String, String> form = last("/v3/postbox/item_send").form;
        // The call's arguments go out as item_code, item_count, item_expire_day and item_message;
        // the message is a separate field.
        assertEquals("gem 5 hi 3", form.get("item_code") + " " + form.get("item_count") + " " + form.get("item_message") + " " + form.get("item_expire_day"));
        UnityPlugin.PostboxItemSend("gem", 5, 3);
        next("POSTBOX_ITEM_SEND", "success");
        // Without a message the field is absent, not empty.
        assertFalse(last("/v3/postbox/item_send").form.containsKey("item_message"));

        UnityPlugin.postboxItemSendFriend("me", "friend-1", 2, 1, "yo");
        assertEquals("0", next("POSTBOX_ITEM_FRIEND_SEND", "success"));
        form = last("/v3/postbox/item_send_friend").form;
        // Here the first argument goes out as friend_uuid and the second as item_code.
        assertEquals("me friend-1 2 yo 1", form.get("friend_uuid") + " " + form.get("item_code") + " " + form.get("item_count") + " " + form.get("item_message") + " " + form.get("item_expire_day"));
        UnityPlugin.postboxItemSendFriend("me", "friend-1", 2, 1);
        next("POSTBOX_ITEM_FRIEND_SEND", "success");
        assertFalse(last("/v3/postbox/item_send_friend").form.containsKey("item_message"));
    }

    @Test
    public void postboxSubscriptionRegistersAndCancels() throws Exception {
        UnityPlugin.postboxSubscriptionRegister("sub-1", 30L);
        next("POSTBOX_SUBSCRIPTION_REGISTER", "success");
        // The count goes out as offset.
        assertEquals("30", last("/v3/postbox/subscription_register").form.get("offset"));
        UnityPlugin.postboxSubscriptionRegister("push-1");
        next("POSTBOX_SUBSCRIPTION_REGISTER", "success");
        // The one-argument form sends the code as product_uid with offset 0.
        assertEquals("push-1 0", last("/v3/postbox/subscription_register").form.get("product_uid") + " " + last("/v3/postbox/subscription_register").form.get("offset"));

        UnityPlugin.postboxSubscriptionCancel("sub-1");
        assertEquals("0", next("POSTBOx_SUBSCRIPTION_CANCEL", "success"));
        assertEquals("sub-1", last("/v3/postbox/subscription_cancel").form.get("product_uid"));
    }

    @Test
    public void postboxClearEmptiesIt() throws Exception {
        UnityPlugin.PostboxItemSend("gold", 1, 1);
        next("POSTBOX_ITEM_SEND", "success");
        UnityPlugin.postboxClear();
        // Clearing answers 0, and the postbox then lists as an empty JSON array.
        assertEquals("0", next("POSTBOX_CLEAR", "success"));
        UnityPlugin.postbox();
        assertEquals("[]", next("POSTBOX", "success"));
    }

    @Test
    public void googlePlayPurchaseStaysUnpaidUntilItsReceiptIsPaid() throws Exception {
        UnityPlugin.iapAndroid("r-1", "sig", "gem_pack", "USD", 1990000);
        // An unpaid receipt fails with the service's message.
        assertEquals("receipt not paid", next("IAP", "fail"));

        // markPaid makes the service accept this receipt from now on.
        service.markPaid("r-1");
        UnityPlugin.iapAndroid("r-1", "sig", "gem_pack", "USD", 1990000, true);
        assertEquals("gem_pack", new JSONObject(next("IAP", "success")).getString("product_id"));
        Map<String, String> form = last("/v3/purchase/receipt_aos").form;
        // 1990000 micros reach the service as price 1.99, and the subscribe flag left the request
        // unchanged.
        assertEquals("r-1 sig USD 1.99 LIVE", form.get("purchase") + " " + form.get("signature") + " " + form.get("currency") + " " + form.get("price") + " " + form.get("callback_mode"));
    }

    @Test
    public void oneStorePurchaseTakesItsIdFromTheReceiptAndDebugAsSandbox() throws Exception {
        String receipt = "{\"purchaseId\":\"p-9\"}";
        // Here the whole receipt text is what the service checks as paid.
        service.markPaid(receipt);
        UnityPlugin.iapAndroidOneStoreKR(receipt, "sig", "gem_pack", "KRW", 1200000000, false, true);
        // The reply carries the purchase ID taken from the receipt's purchaseId field.
        assertEquals("p-9", new JSONObject(next("IAP", "success")).getString("purchase_id"));
        String path = "/v3/purchase/kr_validation_onestore_purchase_details_by_product_id";
        Map<String, String> form = last(path).form;
        // 1200000000 micros become 1200.0, and isDebug true sets both sandbox and callback mode to
        // their test values.
        assertEquals("1200.0 SANDBOX TEST", form.get("price") + " " + form.get("sandbox") + " " + form.get("callback_mode"));

        UnityPlugin.iapAndroidOneStoreKR(receipt, "sig", "gem_pack", "KRW", 1200000000, false);
        next("IAP", "success");
        form = last(path).form;
        // The shorter form passes isDebug false.
        assertEquals("PRODUCTION LIVE", form.get("sandbox") + " " + form.get("callback_mode"));
    }

    @Test
    public void storageSavesAndLoadsAndReportsAMissingKey() throws Exception {
        UnityPlugin.storageSave("slot", "v1", true);
        assertEquals("0", next("STORAGE_SAVE", "success"));
        // globalShare true is sent as private=on.
        assertEquals("on", last("/v3/storage/save").form.get("private"));

        UnityPlugin.storageLoad("slot");
        assertEquals("v1", new JSONObject(next("STORAGE_LOAD", "success")).getString("svalue"));
        UnityPlugin.storageLoad("none");
        // A key that was never saved fails with a message naming the key.
        assertEquals("no storage key none", next("STORAGE_LOAD", "fail"));
    }

    @Test
    public void rankingSeasonAndRecord() throws Exception {
        UnityPlugin.rankingSeason("2020_01");
        // The reply's uid echoes the season date.
        assertEquals("2020_01", new JSONObject(next("RANKING_SEASON", "success")).getString("uid"));

        UnityPlugin.rankingRecord("weekly", 500L, "meta");
        assertEquals("0", next("RANKING_RECORD", "success"));
        Map<String, String> form = last("/v4/ranking/record").form;
        // rankingRecord's three arguments go out as uid, score and player_data.
        assertEquals("weekly 500 meta", form.get("uid") + " " + form.get("score") + " " + form.get("player_data"));
    }

    @Test
    public void rankingListAndPersonalInBothForms() throws Exception {
        UnityPlugin.rankingRecord("daily", 700L, "m");
        next("RANKING_RECORD", "success");

        UnityPlugin.rankingList("daily", 10);
        JSONObject first = new JSONArray(next("RANKING_LIST", "success")).getJSONObject(0);
        // With one record, this user is first: rank 1 with score 700.
        assertEquals("user-1 700 1", first.getString("uuid") + " " + first.getLong("score") + " " + first.getInt("rank"));
        UnityPlugin.rankingList("daily", 3, 10);
        next("RANKING_LIST", "success");
        // In the three-argument list, start goes out as season and limit as limit.
        assertEquals("3 10", last("/v4/ranking/order").form.get("season") + " " + last("/v4/ranking/order").form.get("limit"));

        UnityPlugin.rankingPersonal("daily");
        assertEquals(1, new JSONObject(next("RANKING_PERSONAL", "success")).getInt("rank"));
        UnityPlugin.rankingPersonal("daily", 4);
        next("RANKING_PERSONAL", "success");
        // The season ID goes out as season.
        assertEquals("4", last("/v4/ranking/personal").form.get("season"));
    }

    @Test
    public void requestGetReportsTheAnswer() throws Exception {
        final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();
        // ApiLoader is used directly, with a listener that queues each outcome so the test thread
        // can wait for it.
        new ApiLoader(activity, new ApiLoader.Listener() {
            public void onHttpTimeout() { answers.add("timeout"); }
            public void onHttpError(String msg) { answers.add("error " + msg); }
            public void onHttpSuccess(String msg) { answers.add(msg); }
        }).requestGet("https://api.dorlavia.com/v3/notice?page=2");
        // The query's page value comes back inside the reply, and the GET still carries the app ID
        // header.
        assertEquals("{\"value\":{\"page\":\"2\"}}", answers.poll(20, TimeUnit.SECONDS));
        assertEquals(APP_ID, last("/v3/notice").headers.getFirst("X-Dorlavia-Id"));
    }

    @Test
    public void aReplyWithAnotherHashFails11() throws Exception {
        service.stop();
        // A service with a different secret signs replies the plugin cannot verify.
        service = GameService.start(APP_ID, SERVICE_KEY, "other-secret");
        UnityPlugin.coupon("C2");
        // A reply whose hash does not match fails with code 11.
        assertEquals("11", next("COUPON", "fail"));
    }

    @Test
    public void aTimeoutReports10WhereTheCallSaysSo() throws Exception {
        service.stop();
        UnityPlugin.storageSave("slot", "v1", false);
        // storageSave reports a timeout as 10.
        assertEquals("10", next("STORAGE_SAVE", "fail"));
        UnityPlugin.rankingSeason("2020_01");
        // rankingSeason reports it as the word timeout, so how a timeout shows depends on the
        // call.
        assertEquals("timeout", next("RANKING_SEASON", "fail"));
    }
}
