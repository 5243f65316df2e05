/*
 * Submits store purchase receipts to the server for validation and relays the outcome under the
 * IAP tag. Each method posts the purchase details with a timestamped request hash. On success it
 * pulls the value object from the reply and forwards it only if its hash matches one recomputed
 * from the app ID, service key, user ID and the returned product ID. Timeouts are reported as code
 * 10 and hash mismatches as code 11.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class InAppPurchase
{
    public static void android(String product_id, String receipt, String signature, String currency, double price, boolean callback_mode)
    {
        ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                Plugin.sendMessage("IAP", "fail", String.valueOf(10));
            }

            @Override
            public void onHttpError(String error) {
                Plugin.sendMessage("IAP", "fail", String.valueOf(Utils.jsonValue("message", error)));
            }

            @Override
            public void onHttpSuccess(String data) {
                String value = String.valueOf(Utils.jsonValue("value", data));
                String hash = Utils.jsonValue("hash", value).toString();
                String checkHash = Utils.Base64SHA256(String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), Utils.jsonValue("product_id", value).toString()), Plugin.getSecretKey());
                if (hash.equals(checkHash))
                {
                    Plugin.sendMessage("IAP", "success", value);
                }
                else
                {
                    Plugin.sendMessage("IAP", "fail", String.valueOf(11));
                }
            }
        });

        String ts = Utils.currentTimeStamp();

        Map<String, String> map = new HashMap<>();
        map.put("product_id", product_id);
        // The receipt argument is sent under the key purchase.
        map.put("purchase", receipt);
        map.put("signature", signature);
        map.put("currency", currency);
        // price goes through String.valueOf(double), so 1.99 is sent as 1.99 and 5 as 5.0.
        map.put("price", String.valueOf(price));
        map.put("ts", ts);
        map.put("callback_mode", (callback_mode) ? "TEST" : "LIVE");
        // From the request itself, only the product ID and timestamp enter the hash; currency,
        // price, receipt, signature and callback mode do not.
        map.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), product_id, ts), Plugin.getSecretKey()));
        loader.requestPost("https://api.dorlavia.com/v3/purchase/receipt_aos", map);
    }

    public static void androidOneStoreKR(String product_id, String purchase_id, String receipt, String currency, double price, boolean sandbox, boolean callback_mode)
    {
        ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                Plugin.sendMessage("IAP", "fail", String.valueOf(10));
            }

            @Override
            public void onHttpError(String error) {
                Plugin.sendMessage("IAP", "fail", String.valueOf(Utils.jsonValue("message", error)));
            }

            @Override
            public void onHttpSuccess(String data) {
                String value = String.valueOf(Utils.jsonValue("value", data));
                String hash = Utils.jsonValue("hash", value).toString();
                // The same check as in android: the returned product_id is hashed with the
                // identity fields, and neither the purchase ID nor the mode is included.
                String checkHash = Utils.Base64SHA256(String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), Utils.jsonValue("product_id", value).toString()), Plugin.getSecretKey());
                if (hash.equals(checkHash))
                {
                    Plugin.sendMessage("IAP", "success", value);
                }
                else
                {
                    Plugin.sendMessage("IAP", "fail", String.valueOf(11));
                }
            }
        });

        String ts = Utils.currentTimeStamp();

        Map<String, String> map = new HashMap<>();
        map.put("product_id", product_id);
        map.put("purchase_id", purchase_id);
        map.put("receipt", receipt);
        map.put("currency", currency);
        map.put("price", String.valueOf(price));
        map.put("ts", ts);
        // true gives SANDBOX and false gives PRODUCTION. The hash below builds the same word
        // through a negated test, so the two must stay in step or the hash and the sent field
        // would name different modes.
        map.put("sandbox", (sandbox) ? "SANDBOX" : "PRODUCTION");
        map.put("callback_mode", (callback_mode) ? "TEST" : "LIVE");
        // The hash input order is app ID, service key, user ID, product ID, purchase ID, mode,
        // timestamp. For example, with sandbox false the mode segment is PRODUCTION.
        map.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), product_id, purchase_id, (!sandbox) ? "PRODUCTION" : "SANDBOX", ts), Plugin.getSecretKey()));
        loader.requestPost("https://api.dorlavia.com/v3/purchase/kr_validation_onestore_purchase_details_by_product_id", map);
    }
}
