/*
 * Tests the launch path with no service running. Each test builds an activity from a given intent,
 * waits for the advertising ID, runs accessEventRequestValues on a thread of its own, then
 * collects everything that reached Unity. The invite codes and the message queue are reset before
 * each test, because they are static and would otherwise carry over from one test to the next.
 */
package com.dorlavia.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.Utils;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The start from a deep link, and the JSON reading that every reply rests on. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        UnityPlugin.setInviteCode(null);
        UnityPlugin.setInviteUserRequestCode(null);
        UnityPlayer.messages.clear();
    }

    /**
     * Starts the game as a launcher or a link would, then sends what accessEventRequestValues gives
     * Unity, called as the game script calls it: from the engine's thread, which has no Looper.
     */
    private String[] start(Intent intent) throws Exception {
        UnityPlugin.setInit(Robolectric.buildActivity(DorlaViaUnityPlayerActivity.class, intent).setup().get());
        while (Plugin.getADID() == null) {
            Thread.sleep(10);
        }
        // join makes sure the call has returned before the main looper runs the work it posted.
        Thread engine = new Thread(UnityPlugin::accessEventRequestValues);
        engine.start();
        engine.join();
        // Half a second of main-looper time lets the posted sends run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        String[] sent = new String[UnityPlayer.messages.size()];
        for (int i = 0; i < sent.length; i++) {
            String[] message = UnityPlayer.messages.poll();
            // Only the method name and value are kept; the target object is left out.
            sent[i] = message[1] + " " + message[2];
        }
        return sent;
    }

    @Test
    public void aDeepLinkWithAnInviteReachesUnity() throws Exception {
        String[] sent = start(new Intent(Intent.ACTION_VIEW, Uri.parse("dorlavia://game?invite_code=IC7&invite_user_request_code=accept")));
        // Expected order: invite code, request code, advertising ID, then the request message.
        assertArrayEquals(new String[] {
                "sendMessageInviteCode IC7",
                "sendMessageInviteUserRequestCode accept",
                "sendMessageADID " + Plugin.getADID(),
                "sendMessageAccessEventRequest Null"}, sent);
    }

    @Test
    public void aPlainStartSendsOnlyTheAdidAndTheRequest() throws Exception {
        String[] sent = start(new Intent(Intent.ACTION_MAIN));
        assertArrayEquals(new String[] {
                "sendMessageADID " + Plugin.getADID(),
                "sendMessageAccessEventRequest Null"}, sent);
        // With no link, the invite code stays null after the start.
        assertNull(Plugin.getInviteCode());
    }

    @Test
    public void jsonValueReadsOneFieldOfAnObjectOnly() {
        // A nested object comes back as a JSONObject, whose toString gives its compact text.
        assertEquals("{\"b\":1}", Utils.jsonValue("a", "{\"a\":{\"b\":1}}").toString());
        assertNull(Utils.jsonValue("x", "{\"a\":1}"));
        assertNull(Utils.jsonValue("a", null));
        // Text that is not JSON, such as an HTML page, gives null instead of throwing.
        assertNull(Utils.jsonValue("a", "<html>busy</html>"));
    }
}
