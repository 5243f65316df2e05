package com.dorlavia.plugin.common;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.dorlavia.plugin.Plugin;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Utils {

    /**
     * The field key of a JSON object text; null when it is absent, or the text is null or no JSON
     * object.
     */
    public static Object jsonValue(String key, String json) {
        if (json == null) {
            return null;
        }
        try {
            // A nested object comes back as a JSONObject, not as text. A field holding JSON null
            // gives JSONObject.NULL instead of null.
            return new JSONObject(json).opt(key);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * HMAC-SHA256 of the UTF-8 text keyed with key, in Base64 with no line break.
     */
    public static String Base64SHA256(String text, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // NO_WRAP keeps the digest on one line, so it matches java.util.Base64 output such as
            // ServiceTest.hmac.
            return Base64.encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Unix time in seconds, as decimal text.
     */
    public static String currentTimeStamp() {
        // Integer division drops the milliseconds: 1700000000999 ms gives "1700000000".
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * Takes the invite codes from the data URI that started the app. A code that is absent changes
     * nothing, so calling it again is harmless.
     */
    public static void inviteParse(Intent intent) {
        Uri data = intent.getData();
        if (data == null) {
            return;
        }
        String inviteCode = data.getQueryParameter("invite_code");
        // A link without this parameter keeps any code set earlier.
        if (inviteCode != null) {
            Plugin.setInviteCode(inviteCode);
        }
        String inviteUserRequestCode = data.getQueryParameter("invite_user_request_code");
        if (inviteUserRequestCode != null) {
            Plugin.setInviteUserRequestCode(inviteUserRequestCode);
        }
    }
}
