/*
 * Drives two whole-app flows. In the first, one menu shares an invite, and a second start opens
 * that invite's link as a view intent; the challenge dialog shows, and accepting it hands the room
 * to the multiplayer screen. In the second, a push that disables the app makes the next start show
 * a blocking dialog. Each step reads Robolectric's latest-dialog record, so every check must
 * follow the action that shows its dialog.
 */
package com.nortavo.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.nortavo.game.customViews.ChallengeDialog;
import com.nortavo.game.customViews.LoginBlockedDialog;
import com.nortavo.game.service.LudoFirebaseMessagingService;
import com.nortavo.multiplayer.MultiplayerFragment;
import com.nortavo.queen.game.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class InviteAndBlockTest {

    @Before
    public void setUp() {
        // Runs before each test so that each test starts from the same reset point, not from what
        // the other test left behind.
        Apps.reset();
    }

    @Test
    public void aSharedInviteOpensTheAppOnTheInvitationAndAcceptJoinsTheRoom() throws Exception {
        LudoMenu host = Apps.start(null);
        HashMap<String, Object> room = new HashMap<>();
        room.put("roomId", "12345678");
        room.put("roomFee", 500);
        // The room id and fee put here are what the guest's dialog and its join data are checked
        // against below.
        host.shareInvite("Play Ludo Queen", "Invitation", "", room, "GenericShare", null);
        Intent share = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The started intent is a chooser that wraps the real send intent. Its text is split by
        // line, and line index 2 (the third) is taken as the link, so the shared text must keep
        // the link there.
        Uri link = Uri.parse(share.getStringExtra(Intent.EXTRA_TEXT).split("\n")[2]);
        Intent open = new Intent(Intent.ACTION_VIEW, link);
        // Checks that the manifest routes this link back to LudoMenu, which is what lets the
        // second start receive it.
        assertEquals(LudoMenu.class.getName(), host.getPackageManager().resolveActivity(open, 0).activityInfo.name);

        LudoMenu guest = Apps.start(open);
        Dialog invite = ShadowDialog.getLatestDialog();
        assertTrue(invite instanceof ChallengeDialog && invite.isShowing());
        assertEquals("12345678", ((TextView) invite.findViewById(R.id.challengeRoomId_challengedDialog)).getText().toString());
        // The fee only has to appear somewhere in the message, e.g. "500" anywhere in the text.
        assertTrue(((TextView) invite.findViewById(R.id.challengeMsg_challengedDialog)).getText().toString().contains("500"));
        invite.findViewById(R.id.copy_challengeDialog).performClick();
        assertEquals("12345678", ((ClipboardManager) guest.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        invite.findViewById(R.id.accept_challengedDialog).performClick();
        // Accepting commits a fragment transaction; running pending transactions puts the new
        // screen in the holder before it is read.
        guest.getSupportFragmentManager().executePendingTransactions();
        Fragment screen = guest.getSupportFragmentManager().findFragmentById(R.id.screenHolder);
        assertTrue(screen instanceof MultiplayerFragment);
        JSONObject join = new JSONObject(screen.getArguments().getString("data"));
        assertEquals("12345678", join.getString("roomId"));
        // An accept is sent as challenge_action 1, and the room fee comes back as bettingcoins.
        assertEquals(1, join.getInt("challenge_action"));
        assertEquals(500, join.getInt("bettingcoins"));
    }

    @Test
    public void aPushThatDisablesTheAppBlocksItsNextStart() {
        // The message is handed straight to the service with only the data key disableApp set to
        // "true"; it carries no notification part.
        Robolectric.setupService(LudoFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage(Collections.singletonMap("disableApp", "true"), null));
        LudoMenu menu = Apps.start(null);
        Dialog blocked = ShadowDialog.getLatestDialog();
        assertTrue(blocked instanceof LoginBlockedDialog && blocked.isShowing());
        // Confirming the blocked dialog must finish the menu, not leave it usable.
        blocked.findViewById(R.id.yes_logInBlockedDialog).performClick();
        assertTrue(menu.isFinishing());
    }
}
