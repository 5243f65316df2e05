/*
 * Base for tests that talk to the service. Before each test it starts a fresh GameService with the
 * same app ID and keys the plugin is given, builds an activity, makes every setting and waits for
 * the advertising ID; after each test it stops the service. Replies are read in order from
 * UnityPlayer.messages with next, requests are read from service.requests with last, and hmac
 * recomputes the hash the plugin must send.
 */
package com.dorlavia.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.dorlavia.plugin.Plugin;
import com.unity3d.player.UnityPlayer;

import gameservice.GameService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Plays Unity's part: an activity, the settings made through UnityPlugin, and the game service stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTest {
    static final String APP_ID = "app-1";
    static final String SERVICE_KEY = "service-key";
    static final String SECRET_KEY = "secret-key";
    static final String USER = "user-1";

    GameService service;
    Activity activity;

    @Before
    public void setUp() throws Exception {
        // The service gets the same keys as the plugin, so the hashes on both sides agree. A test
        // that restarts it with another secret makes them differ.
        service = GameService.start(APP_ID, SERVICE_KEY, SECRET_KEY);
        activity = Robolectric.buildActivity(DorlaViaUnityPlayerActivity.class).setup().get();
        UnityPlugin.setInit(activity);
        UnityPlugin.setAppID(APP_ID);
        UnityPlugin.setAppVersion("1.2.3");
        UnityPlugin.setServiceKey(SERVICE_KEY);
        UnityPlugin.setSecretKey(SECRET_KEY);
        UnityPlugin.setUniqueUserID(USER);
        UnityPlugin.setUserName("Ann");
        UnityPlugin.setLanguage("en");
        // The invite codes live in static fields that outlast each test, so they are reset here.
        UnityPlugin.setInviteCode(null);
        UnityPlugin.setInviteUserRequestCode(null);
        // Waits for the thread started in setInit. Requests are checked against getADID, so it
        // must be set first.
        while (Plugin.getADID() == null) {
            Thread.sleep(10);
        }
        // Drops messages left from earlier tests or from start-up, so next sees only this test's
        // replies.
        UnityPlayer.messages.clear();
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /** The next result that reaches Unity, checked for its tag and outcome; its value is returned. */
    static String next(String tag, String result) throws Exception {
        // Waits up to 20 seconds, since replies come from another thread. null means nothing
        // arrived.
        String[] message = UnityPlayer.messages.poll(20, TimeUnit.SECONDS);
        assertNotNull("no message reached Unity", message);
        assertEquals("DorlaVia.sendMessage", message[0] + "." + message[1]);
        JSONObject json = new JSONObject(message[2]);
        assertEquals(tag + " " + result, json.getString("tag") + " " + json.getString("result"));
        return json.getString("value");
    }

    /** The last request the service got at this path. */
    GameService.Request last(String path) throws InterruptedException {
        // Tries up to 400 times, 50 ms apart (about 20 seconds), scanning newest first, so a path
        // hit twice returns its latest request.
        for (int tries = 0; tries < 400; tries++) {
            for (int i = service.requests.size() - 1; i >= 0; i--) {
                if (service.requests.get(i).path.equals(path)) {
                    return service.requests.get(i);
                }
            }
            Thread.sleep(50);
        }
        // fail throws, so the return below is never reached.
        fail("no request to " + path);
        return null;
    }

    static String hmac(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // Java's Base64 encoder adds no line breaks, matching the NO_WRAP encoding in
        // Utils.Base64SHA256.
        return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
