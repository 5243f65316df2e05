/*
 * Runs one whole session the way the game would: start the service, launch the activity from an
 * invite link, make every setting, wait for the advertising ID, then call each feature once.
 * Settings come first because every request reads them.
 */
package com.dorlavia.unityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dorlavia.plugin.Plugin;
import com.unity3d.player.UnityPlayer;

import gameservice.GameService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/**
 * The example (mvn test -Dtest=Example): plays Unity's part against the game service stand-in and
 * prints each message that Unity receives. The test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void playUnitysPart() throws Exception {
        GameService service = GameService.start("app-1", "service-key", "secret-key");
        // The link puts both invite codes in the starting intent, so accessEventRequestValues has
        // codes to send.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("dorlavia://game?invite_code=FRIEND-7&invite_user_request_code=invite"));
        UnityPlugin.setInit(Robolectric.buildActivity(DorlaViaUnityPlayerActivity.class, link).setup().get());
        UnityPlugin.setAppID("app-1");
        UnityPlugin.setAppVersion("0.8.7");
        UnityPlugin.setServiceKey("service-key");
        UnityPlugin.setSecretKey("secret-key");
        UnityPlugin.setUniqueUserID("player-42");
        UnityPlugin.setUserName("Ann");
        UnityPlugin.setLanguage("en");
        // Spins until the lookup started by setInit stores the advertising ID, which the requests
        // carry.
        while (Plugin.getADID() == null) {
            Thread.sleep(10);
        }
        UnityPlugin.accessEventRequestValues();
        // Robolectric's main looper runs only when told to, so it is advanced here to let work
        // posted to it deliver its messages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        UnityPlugin.statsAccess();
        UnityPlugin.accessEvent();
        UnityPlugin.forumThread("notice", 0);
        UnityPlugin.coupon("WELCOME");
        UnityPlugin.postboxItemSend("gold", 100, 7, "Welcome gift");
        UnityPlugin.postbox();
        UnityPlugin.postboxItemUse("1");
        UnityPlugin.storageSave("slot1", "level 3", false);
        UnityPlugin.storageLoad("slot1");
        UnityPlugin.storageLoad("slot2");
        UnityPlugin.rankingRecord("weekly", 1200L, "Ann");
        UnityPlugin.rankingList("weekly", 10);
        UnityPlugin.rankingPersonal("weekly");
        // 1990000 micros are sent as price 1.99.
        UnityPlugin.iapAndroid("receipt-1", "signature-1", "gem_pack", "USD", 1990000);
        // The invite URL reply opens a share chooser before it reaches Unity.
        UnityPlugin.invite("Play with me");
        // Stops only after five seconds pass with no new message, so slow replies are still
        // printed.
        while (UnityPlayer.messages.poll(5, TimeUnit.SECONDS) != null) {
            // each message was printed as it reached Unity; wait until they stop
        }
        service.stop();
    }
}
