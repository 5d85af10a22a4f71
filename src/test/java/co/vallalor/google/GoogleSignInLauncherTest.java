/*
 * Checks GoogleSignInLauncher against Credential Manager on a Robolectric device whose answers
 * come from GoogleAccountProvider, or from a subclass that a test installs. Each test launches
 * through launch, which lets the main looper go idle and returns the single message the Unity
 * object received. GoogleAccountProvider.requests records each option the launcher sent, which
 * shows how many tries were made and of which kind. The static fields of UnityPlayer and
 * GoogleAccountProvider outlive a test, so setUp resets them.
 */
package co.vallalor.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import androidx.credentials.CredentialOption;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialUnknownException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.unity3d.player.UnityPlayer;

import device.GoogleAccountProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInLauncherTest {

    private static final String ClientId = "1234-game.apps.googleusercontent.com";

    private Activity unityActivity;

    /** A localized decline: a cancellation by its message only. */
    public static class DecliningProvider extends GoogleAccountProvider {
        /**
         * install declares the provider class by name, so each subclass keeps the public Context
         * constructor of the base class.
         */
        public DecliningProvider(Context context) {
            super(context);
        }

        @Override
        protected GetCredentialResponse answer(CredentialOption option) throws GetCredentialUnknownException {
            // This is an unknown-type error whose message alone says the player declined.
            // aCancellationEndsWithoutRetry expects the launcher to treat it as a cancellation and
            // not to retry.
            throw new GetCredentialUnknownException("Sign-in Déclined");
        }
    }

    public static class OtherCredentialProvider extends GoogleAccountProvider {
        public OtherCredentialProvider(Context context) {
            super(context);
        }

        @Override
        protected GetCredentialResponse answer(CredentialOption option) {
            // The credential type is not the Google ID token type that the base provider answers
            // with.
            return new GetCredentialResponse(new CustomCredential("com.example.OTHER", new Bundle()));
        }
    }

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        GoogleAccountProvider.account = "player@example.com";
        GoogleAccountProvider.backsOut = false;
        unityActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // install also clears requests, so request counts in each test start at zero.
        GoogleAccountProvider.install(unityActivity, GoogleAccountProvider.class);
    }

    private String launch(String clientId) {
        UnityPlayer.messages.clear();
        GoogleSignInLauncher.launch(unityActivity, clientId, "GoogleLogin");
        // The provider hands its answer to the executor the launcher supplied. Idling the main
        // looper runs whatever was posted there before the message is read.
        shadowOf(Looper.getMainLooper()).idle();
        return message();
    }

    /** The one message sent, as "method: payload", after checking that it went to the named object. */
    static String message() {
        // Exactly one message is allowed: a second report would fail here.
        assertEquals(1, UnityPlayer.messages.size());
        assertEquals("GoogleLogin", UnityPlayer.messages.get(0)[0]);
        // For example: "OnGoogleSignInFailed: Google login cancelled."
        return UnityPlayer.messages.get(0)[1] + ": " + UnityPlayer.messages.get(0)[2];
    }

    @Test
    public void launchChecksItsInputs() {
        // A client id of only spaces counts as missing.
        assertEquals("OnGoogleSignInFailed: Google login failed: web client id is missing.", launch(" "));
        unityActivity = null;
        assertEquals("OnGoogleSignInFailed: Google login failed: activity is missing.", launch(ClientId));
        // Neither bad input reaches the provider.
        assertTrue(GoogleAccountProvider.requests.isEmpty());
    }

    @Test
    public void theTokenReachesTheNamedObject() throws Exception {
        String message = launch(ClientId);
        assertTrue(message.startsWith("OnGoogleSignInSuccess: "));
        // The method prefix holds no dot, so the second piece of the split is the JWT payload,
        // which is unpadded base64url.
        JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(message.split("\\.")[1])));
        assertEquals(ClientId, payload.getString("aud"));
        // The provider copies the option's nonce into the token, and the launcher's nonce is 64
        // lowercase hex digits.
        assertTrue(payload.getString("nonce").matches("[0-9a-f]{64}"));
        assertTrue(GoogleAccountProvider.requests.get(0) instanceof GetGoogleIdOption);
    }

    @Test
    public void aCancellationEndsWithoutRetry() {
        GoogleAccountProvider.backsOut = true;
        assertEquals("OnGoogleSignInFailed: Google login cancelled.", launch(ClientId));
        // One request means a cancellation is not retried with the button option.
        assertEquals(1, GoogleAccountProvider.requests.size());

        // install clears requests, so the count below covers this launch alone.
        GoogleAccountProvider.install(unityActivity, DecliningProvider.class);
        assertEquals("OnGoogleSignInFailed: Google login cancelled.", launch(ClientId));
        assertEquals(1, GoogleAccountProvider.requests.size());
    }

    @Test
    public void anErrorRetriesWithTheButtonOptionThenFails() {
        GoogleAccountProvider.account = null;
        // With no account, both tries fail with NoCredentialException, and the second one's
        // message is passed on as the failure text.
        assertEquals("OnGoogleSignInFailed: No Google account on this device.", launch(ClientId));
        assertEquals(2, GoogleAccountProvider.requests.size());
        assertTrue(GoogleAccountProvider.requests.get(1) instanceof GetSignInWithGoogleOption);
    }

    @Test
    public void belowAndroid11TheSecondErrorStartsTheLegacyActivity() {
        // This sets Android 10, below R. setUp already installed the provider, so both tries reach
        // it and fail before the launcher hands over.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        GoogleAccountProvider.account = null;
        GoogleSignInLauncher.launch(unityActivity, ClientId, "GoogleLogin");
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(unityActivity).getNextStartedActivity();
        assertEquals(GoogleLegacySignInActivity.class.getName(), started.getComponent().getClassName());
        // The legacy activity gets the client id under the web_client_id extra.
        assertEquals(ClientId, started.getStringExtra("web_client_id"));
        assertEquals(2, GoogleAccountProvider.requests.size());
        // Both requests were made, yet nothing is sent on handing over; reporting is left to the
        // legacy activity.
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void aCredentialOfAnotherTypeFails() {
        GoogleAccountProvider.install(unityActivity, OtherCredentialProvider.class);
        // Any credential type other than a Google ID token ends in this failure.
        assertEquals("OnGoogleSignInFailed: Unexpected Google credential type.", launch(ClientId));
    }
}
