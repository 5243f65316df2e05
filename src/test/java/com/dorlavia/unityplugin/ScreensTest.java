/*
 * Checks what the plugin puts on screen or hands to other apps, using Robolectric shadows to read
 * the latest dialog and the intents the activity started, with the service and settings that
 * ServiceTest prepares. Dialog buttons are clicked directly and the main looper is idled, so work
 * they post runs before the checks.
 */
package com.dorlavia.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the plugin shows and starts on the activity: the coupon dialog, the invite's share, the web pages and the share. */
public class ScreensTest extends ServiceTest {

    private Intent started() {
        // Pops the next intent the activity started, so checks read the intents in the order the
        // calls made them.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The share intent inside a chooser, checked for its title. */
    private Intent shared(Intent chooser, String title) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Action, type and subject are compared as one string, so a failure shows all three.
        assertEquals(Intent.ACTION_SEND + " text/plain " + title, send.getAction() + " " + send.getType() + " " + send.getStringExtra(Intent.EXTRA_SUBJECT));
        return send;
    }

    @Test
    public void couponDialogRedeemsOnOkAndSendsNothingOnCancel() throws Exception {
        UnityPlugin.coupon("C8", true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("C8", shadowOf(dialog).getMessage());
        // Cancel comes first: its click must dismiss the dialog and send no request.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        UnityPlugin.coupon("C9", true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("C9", new JSONObject(next("COUPON", "success")).getString("code"));
        // Only the OK on the second dialog reached the service; the cancelled one left no request.
        assertEquals(1, service.requests.size());
    }

    @Test
    public void inviteSharesTheServiceUrlForTheUsersOwnId() throws Exception {
        UnityPlugin.invite("Join me");
        String url = next("INVITE_URL", "success");
        // The code in the URL is the unique user ID that ServiceTest set.
        assertEquals("https://api.dorlavia.com/invite?ic=" + USER, url);
        // The shared text is exactly the URL Unity received, and the chooser is titled with the
        // title given to invite.
        assertEquals(url, shared(started(), "Join me").getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pagesOpenWithTheirAddressAndQuery() {
        UnityPlugin.openForumView("https://api.dorlavia.com/forum/view/7");
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW + " https://api.dorlavia.com/forum/view/7", view.getAction() + " " + view.getDataString());

        // The parts are built in the order pageUrl appends app_id, uuid and language.
        String query = "?app_id=" + APP_ID + "&uuid=" + USER + "&language=en";
        UnityPlugin.openForum();
        assertEquals("https://api.dorlavia.com/forum" + query, started().getDataString());
        UnityPlugin.openBanner();
        assertEquals("https://api.dorlavia.com/banner" + query, started().getDataString());
        UnityPlugin.setHelpDeskOptional("order", "42");
        UnityPlugin.openHelpDesk();
        // The help desk's optional pair follows the standard query.
        assertEquals("https://api.dorlavia.com/helpdesk" + query + "&order=42", started().getDataString());
    }

    @Test
    public void shareStartsAChooserWithSubjectAndText() {
        UnityPlugin.openShare("Title", "Some text");
        assertEquals("Some text", shared(started(), "Title").getStringExtra(Intent.EXTRA_TEXT));
    }
}
