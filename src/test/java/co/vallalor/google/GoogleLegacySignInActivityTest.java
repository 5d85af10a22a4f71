/*
 * Checks the legacy sign-in activity on a Robolectric device whose Google sign-in screen is played
 * by GoogleSignInScreen. Each test starts the activity through start, which does what the
 * launcher's fallback and Android would do. It then answers the activity's screen with
 * GoogleSignInScreen.answer, or hands it a chosen result through reply, and reads the one message
 * sent to the Unity object with message. Because start clears the messages first, each check sees
 * only what that start produced.
 */
package co.vallalor.google;

import static co.vallalor.google.GoogleSignInLauncherTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.unity3d.player.UnityPlayer;

import device.GoogleAccountProvider;
import device.GoogleSignInScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GoogleLegacySignInActivityTest {

    private static final String ClientId = "1234-game.apps.googleusercontent.com";

    private Activity unityActivity;

    @Before
    public void setUp() {
        GoogleAccountProvider.account = "player@example.com";
        GoogleAccountProvider.backsOut = false;
        unityActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Also signs out any account an earlier test kept, which the first start in
        // aSignInSendsTheTokenAndIsKeptForTheNextStart would otherwise report.
        GoogleSignInScreen.install(unityActivity);
        // The activity reports to the object that the launcher stored last.
        GoogleSignInLauncher.launch(null, ClientId, "GoogleLogin");
    }

    /**
     * Starts the activity as the launcher's fallback does. Robolectric lists every start, with a
     * result or without, among the starts for a result, where the sign-in screen's is looked for.
     */
    private GoogleLegacySignInActivity start(String clientId) {
        // setUp's launch with a null activity sends the activity-missing failure, as
        // launchChecksItsInputs shows. Clearing here drops that message and any earlier one, so
        // message() can insist on exactly one.
        UnityPlayer.messages.clear();
        GoogleLegacySignInActivity.launch(unityActivity, clientId);
        Intent intent = shadowOf(unityActivity).getNextStartedActivityForResult().intent;
        // setup runs create, start and resume, so anything the activity reports on creation, such
        // as a kept account or a missing client id, is sent before start returns.
        return Robolectric.buildActivity(GoogleLegacySignInActivity.class, intent).setup().get();
    }

    /** Hands the activity its sign-in screen's result. */
    private static void reply(Activity activity, int resultCode, Intent result) {
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, result);
    }

    @Test
    public void aSignInSendsTheTokenAndIsKeptForTheNextStart() {
        // The older flow sends no nonce, so the expected token's payload has only aud and email.
        String success = "OnGoogleSignInSuccess: " + GoogleAccountProvider.idToken(ClientId, "player@example.com", null);
        GoogleLegacySignInActivity activity = start(ClientId);
        GoogleSignInScreen.answer(activity);
        assertEquals(success, message());
        assertTrue(activity.isFinishing());

        // GoogleSignInScreen.answer kept the account signed in, so this start reports the same
        // token at once and opens no screen.
        activity = start(ClientId);
        assertEquals(success, message());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void aKeptAccountOfAnotherClientIdSignsInAfresh() {
        String otherClientId = "5678-other.apps.googleusercontent.com";
        GoogleSignInScreen.answer(start(ClientId));
        // The account is now kept for ClientId only. Starting with another id sends nothing on
        // creation, so the kept account is not reused.
        GoogleLegacySignInActivity activity = start(otherClientId);
        assertTrue(UnityPlayer.messages.isEmpty());
        GoogleSignInScreen.answer(activity);
        // GoogleSignInScreen takes the token's aud from the server client id in the screen's
        // sign-in options, so this shows the activity asked for otherClientId.
        assertEquals("OnGoogleSignInSuccess: " + GoogleAccountProvider.idToken(otherClientId, "player@example.com", null), message());
    }

    @Test
    public void backingOutSendsCancelled() {
        GoogleAccountProvider.backsOut = true;
        GoogleSignInScreen.answer(start(ClientId));
        assertEquals("OnGoogleSignInFailed: Google login cancelled.", message());

        // Backing out before any result comes back gives the same message as the screen's
        // cancelled status.
        start(ClientId).onBackPressed();
        assertEquals("OnGoogleSignInFailed: Google login cancelled.", message());
    }

    @Test
    public void anotherErrorStatusSendsItsMessage() {
        // CommonStatusCodes.NETWORK_ERROR is 7, so the message is the code, a colon, and the
        // status message.
        Status status = new Status(CommonStatusCodes.NETWORK_ERROR, "Network unreachable");
        reply(start(ClientId), Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", status));
        assertEquals("OnGoogleSignInFailed: 7: Network unreachable", message());
    }

    @Test
    public void anAccountWithoutATokenFails() {
        // The second argument, where GoogleSignInScreen puts the token, is null here, so the
        // account has an email but no ID token despite the success status.
        GoogleSignInAccount account = GoogleSignInAccount.zaa(
                "1", null, "player@example.com", null, null, null, null, 0L, "1", Collections.emptySet());
        reply(start(ClientId), Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", account)
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        assertEquals("OnGoogleSignInFailed: Google login returned no ID token.", message());
    }

    @Test
    public void aMissingClientIdFailsWithoutTheScreen() {
        // start still reads a started intent here, so the missing id is reported by the created
        // activity rather than before it starts, and no screen is opened.
        GoogleLegacySignInActivity activity = start(null);
        assertEquals("OnGoogleSignInFailed: Google login failed: web client id is missing.", message());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
