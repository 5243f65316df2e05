/*
 * Holds one process-wide set of settings in static fields, written by the setters and read back
 * through the getters, and turns each game call into a call on an api class, sometimes after
 * converting a value or first asking the user. setInit must run before any call that shows or
 * starts something, because the dialog, share and page methods all work from the stored activity.
 * The advertising ID arrives later, on its own thread. invite and sendMessage cooperate through
 * the stored share title: invite records it, and sendMessage uses it when the invite URL comes
 * back.
 */
package com.dorlavia.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.dorlavia.plugin.api.Access;
import com.dorlavia.plugin.api.Coupon;
import com.dorlavia.plugin.api.Forum;
import com.dorlavia.plugin.api.InAppPurchase;
import com.dorlavia.plugin.api.Invite;
import com.dorlavia.plugin.api.Postbox;
import com.dorlavia.plugin.api.Ranking;
import com.dorlavia.plugin.api.Stats;
import com.dorlavia.plugin.api.Storage;
import com.dorlavia.plugin.common.Utils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the settings that UnityPlugin hands in and passes its calls on to the api classes. Every
 * result goes back to Unity through sendMessage.
 */
public class Plugin {
    /**
     * Base addresses for the three web pages. pageUrl adds the whole query, so these carry none of
     * their own.
     */
    private static final String FORUM_URL = "https://api.dorlavia.com/forum";
    private static final String BANNER_URL = "https://api.dorlavia.com/banner";
    private static final String HELP_DESK_URL = "https://api.dorlavia.com/helpdesk";

    /**
     * Set by setInit. Any screen call made before setInit finds it null and throws a
     * NullPointerException.
     */
    private static Activity activity;
    /**
     * Volatile because the thread started in setInit writes it while other threads read it. It
     * stays null until that thread finishes, and stays null for good if the lookup throws.
     */
    private static volatile String adid;
    private static String appID;
    private static String appVersion;
    private static String serviceKey;
    private static String secretKey;
    private static String uniqueUserID;
    private static String userName;
    private static String language;
    private static String inviteCode;
    private static String inviteUserRequestCode;
    private static String inviteShareTitle;
    /**
     * Extra query pairs for the help desk page only. The LinkedHashMap keeps them in the order
     * they were first put, and putting a key again replaces its value in place. Nothing here
     * removes pairs, so they last for the rest of the process.
     */
    private static final Map<String, String> helpDeskOptional = new LinkedHashMap<>();

    /**
     * Keeps the activity and reads the advertising ID off the main thread, as the ad service asks.
     */
    public static void setInit(Activity activity) {
        Plugin.activity = activity;
        final Context context = activity.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    adid = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                } catch (Exception e) {
                    // On failure the ID stays null. stats then sends an empty string, and a caller
                    // that waits for a non-null ID, as the tests do, never stops waiting.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static Activity getActivity() { return activity; }
    public static String getADID() { return adid; }

    public static void setAppID(String value) { appID = value; }
    public static String getAppID() { return appID; }

    public static void setAppVersion(String value) { appVersion = value; }
    public static String getAppVersion() { return appVersion; }

    public static void setServiceKey(String value) { serviceKey = value; }
    public static String getServiceKey() { return serviceKey; }

    public static void setSecretKey(String value) { secretKey = value; }
    public static String getSecretKey() { return secretKey; }

    public static void setUniqueUserID(String value) { uniqueUserID = value; }
    public static String getUniquUserID() { return uniqueUserID; }

    public static void setUserName(String value) { userName = value; }
    public static String getUserName() { return userName; }

    public static void setLanguage(String value) { language = value; }
    public static String getLanguage() { return language; }

    public static void setInviteCode(String value) { inviteCode = value; }
    public static String getInviteCode() { return inviteCode; }

    public static void setInviteUserRequestCode(String value) { inviteUserRequestCode = value; }
    public static String getInviteUserRequestCode() { return inviteUserRequestCode; }

    /**
     * Sends one result to Unity's "DorlaVia" object as {"tag", "result", "value"}. An invite URL
     * that arrives is first shared under the title that invite was given.
     */
    public static void sendMessage(String tag, String result, String value) {
        Map<String, String> message = new LinkedHashMap<>();
        message.put("tag", tag);
        message.put("result", result);
        message.put("value", value);
        // Only a successful INVITE_URL reply opens the chooser, and it opens before the message
        // reaches Unity. The title is whatever invite stored last, or null if invite was never
        // called. tag and result must not be null, since equals is called on them.
        if (tag.equals("INVITE_URL") && result.equals("success")) {
            openShare(inviteShareTitle, value);
        }
        // value stays a string inside the JSON message. A reply that is itself JSON therefore
        // arrives as escaped text that the receiver must parse again, as the tests do.
        UnityPlayer.UnitySendMessage("DorlaVia", "sendMessage", new JSONObject(message).toString());
    }

    public static void stats(String code) {
        // A missing advertising ID is sent as an empty string, not null.
        Stats.connect((adid != null) ? adid : "", code);
    }

    public static void accessEvent() {
        Access.event();
    }

    public static void forumThread(String boardFlag, int pageType) {
        Forum.thread(boardFlag, pageType);
    }

    public static void forumThread(int pageType) {
        // Passes a null board flag. The tests check that an unset flag leaves no section in the
        // reply.
        Forum.thread(null, pageType);
    }

    public static void coupon(String code) {
        Coupon.use(code, false);
    }

    /**
     * With isDialog, the code is redeemed only after the user confirms it.
     */
    public static void coupon(final String code, boolean isDialog) {
        if (!isDialog) {
            coupon(code);
            return;
        }
        // The dialog is built and shown on the UI thread, so this method may be called from
        // another thread. It returns before the user answers.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage(code)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK redeems through the one-argument coupon, so exactly one
                                // request goes out. Cancel has no listener; it only dismisses the
                                // dialog and sends nothing.
                                coupon(code);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });
    }

    public static void postbox() {
        Postbox.item();
    }

    public static void postboxItemUse(String itemID) {
        Postbox.itemUse(itemID);
    }

    public static void postboxItemSend(String receiverID, int coin, int key, String msg) {
        // The order changes here: msg goes before key. In the tests the first argument reaches the
        // service as item_code, coin as item_count and key as item_expire_day.
        Postbox.itemSend(receiverID, coin, msg, key);
    }

    public static void PostboxItemSend(String receiverID, int coin, int key) {
        // With a null message the request carries no item_message field at all, as the tests
        // check.
        postboxItemSend(receiverID, coin, key, null);
    }

    public static void postboxItemSendFriend(String sender, String receiverFriendID, int coin, int key, String msg) {
        // The same reordering applies: msg is passed before key. The tests show sender sent as
        // friend_uuid and receiverFriendID as item_code.
        Postbox.itemFriendSend(sender, receiverFriendID, coin, msg, key);
    }

    public static void postboxItemSendFriend(String sender, String receiverFriendID, int coin, int key) {
        postboxItemSendFriend(sender, receiverFriendID, coin, key, null);
    }

    public static void postboxSubscriptionRegister(String itemID, long count) {
        Postbox.subscriptionRegister(itemID, count);
    }

    public static void postboxSubscriptionRegister(String messageCode) {
        // Registers with a count of zero. The tests show the code sent as product_uid and the
        // count as offset 0.
        postboxSubscriptionRegister(messageCode, 0);
    }

    public static void postboxSubscriptionCancel(String messageCode) {
        Postbox.subscriptionCancel(messageCode);
    }

    public static void postboxClear() {
        Postbox.clear();
    }

    /**
     * The store gives the price in micro-units; the service takes units. No request field carries
     * isSubscribe.
     */
    public static void iapAndroid(String receiptData, String signatureToken, String productID, String price, double priceAmountMicros) {
        // For example, 1990000 micros become 1.99. The final false is passed for every purchase
        // made through this path.
        InAppPurchase.android(productID, receiptData, signatureToken, price, priceAmountMicros / 1000000.0, false);
    }

    public static void iapAndroid(String receiptData, String signatureToken, String productID, String price, double priceAmountMicros, boolean isSubscribe) {
        iapAndroid(receiptData, signatureToken, productID, price, priceAmountMicros);
    }

    /**
     * The purchase ID is read from the store's receipt; isDebug selects both sandbox and test
     * callback mode.
     */
    public static void iapAndroidOneStoreKR(String receiptData, String signatureToken, String productID, String price, double priceAmountMicros, boolean isSubscribe, boolean isDebug) {
        // If the receipt is not a JSON object or lacks purchaseId, jsonValue returns null and
        // String.valueOf turns it into the text "null". Price example: 1200000000 micros become
        // 1200.0. signatureToken and isSubscribe are not passed on.
        InAppPurchase.androidOneStoreKR(productID, String.valueOf(Utils.jsonValue("purchaseId", receiptData)), receiptData, price, priceAmountMicros / 1000000.0, isDebug, isDebug);
    }

    public static void iapAndroidOneStoreKR(String receiptData, String signatureToken, String productID, String price, double priceAmountMicros, boolean isSubscribe) {
        // Without isDebug the purchase goes as production with live callbacks.
        iapAndroidOneStoreKR(receiptData, signatureToken, productID, price, priceAmountMicros, isSubscribe, false);
    }

    public static void storageSave(String key, String value, Boolean globalShare) {
        // In the tests, globalShare true reaches the service as private=on.
        Storage.save(key, value, globalShare);
    }

    public static void storageLoad(String key) {
        Storage.load(key);
    }

    public static void rankingSeason(String seasonDate) {
        Ranking.season(seasonDate);
    }

    public static void rankingRecord(String rankingCode, long score, String metaData) {
        Ranking.record(rankingCode, score, metaData);
    }

    public static void rankingList(String rankingCode, int limit) {
        Ranking.list(rankingCode, limit);
    }

    public static void rankingList(String rankingCode, int start, int limit) {
        Ranking.list(rankingCode, start, limit);
    }

    public static void rankingPersonal(String rankingCode) {
        Ranking.personal(rankingCode);
    }

    public static void rankingPersonal(String rankingCode, int seasonId) {
        Ranking.personal(rankingCode, seasonId);
    }

    /**
     * Asks for this user's invite URL, with the user's own ID as the inviting code; the URL that
     * comes back is shared under shareTitle (see sendMessage).
     */
    public static void invite(String shareTitle) {
        // The title is stored before the request goes out, so the reply finds it whenever it
        // comes. A second invite made before the first reply arrives changes the title used for
        // both shares.
        inviteShareTitle = shareTitle;
        Invite.url(getUniquUserID());
    }

    public static void openShare(String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser also takes the subject as its title, so the user picks the target app on
        // every share.
        activity.startActivity(Intent.createChooser(intent, subject));
    }

    public static void openForumView(String url) {
        // The page opens in whichever app handles a VIEW intent for the URL; nothing is shown
        // inside the game.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openForum() {
        // Forum and banner add nothing beyond the standard query.
        openForumView(pageUrl(FORUM_URL, Collections.emptyMap()));
    }

    public static void openBanner() {
        openForumView(pageUrl(BANNER_URL, Collections.emptyMap()));
    }

    public static void setHelpDeskOptional(String key, String value) {
        helpDeskOptional.put(key, value);
    }

    public static void openHelpDesk() {
        // For example, after setHelpDeskOptional("order", "42") the query ends in &order=42, after
        // app_id, uuid and language.
        openForumView(pageUrl(HELP_DESK_URL, helpDeskOptional));
    }

    /**
     * A service page with app_id, uuid and language in its query where set, then the optional
     * pairs.
     */
    private static String pageUrl(String url, Map<String, String> optional) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        // Each setting is added only when it is set, so an unset one leaves no empty parameter.
        // Uri.Builder encodes every value it appends.
        if (appID != null) {
            builder.appendQueryParameter("app_id", appID);
        }
        if (uniqueUserID != null) {
            builder.appendQueryParameter("uuid", uniqueUserID);
        }
        if (language != null) {
            builder.appendQueryParameter("language", language);
        }
        // Optional pairs come after the standard ones, in the map's order. A key equal to a
        // standard one is appended a second time, not replaced.
        for (Map.Entry<String, String> pair : optional.entrySet()) {
            builder.appendQueryParameter(pair.getKey(), pair.getValue());
        }
        return builder.build().toString();
    }
}
