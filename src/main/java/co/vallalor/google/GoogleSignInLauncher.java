/*
 * Gets a Google ID token through Credential Manager and delivers the token, or a failure message,
 * to a named object in the Unity player by reflection. launch stores the target object name,
 * checks its inputs and starts performSignIn with the Google ID option. A non-cancellation error
 * retries once with the Sign in with Google button option. If that also fails on API levels below
 * R, GoogleLegacySignInActivity takes over. Successful responses pass through extractIdToken, and
 * every outcome ends in sendSuccess or sendFailure, which the legacy activity also calls. The
 * static unityObjectName is the only shared state, so each launch redirects all later messages.
 */
package co.vallalor.google;

import android.app.Activity;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialInterruptedException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executor;

public final class GoogleSignInLauncher {

    private static final String TAG = "GoogleSignInLauncher";

    /**
     * Written by every launch call, even one that then fails validation, and read by
     * sendUnityMessage. Overlapping launches with different names all deliver to the last name
     * set.
     */
    private static String unityObjectName;

    private GoogleSignInLauncher() {
    }

    /**
     * The name is stored before validation so that validation failures are also delivered to the
     * requested object.
     */
    public static void launch(Activity activity, String webClientId, String gameObjectName) {
        unityObjectName = gameObjectName;

        if (activity == null) {
            sendFailure("Google login failed: activity is missing.");
            return;
        }

        if (isBlank(webClientId)) {
            sendFailure("Google login failed: web client id is missing.");
            return;
        }

        // A fresh instance is created for each launch; it holds no fields and only scopes the
        // callback methods.
        GoogleSignInLauncher launcher = new GoogleSignInLauncher();
        launcher.performSignIn(activity, webClientId, false);
    }

    /**
     * Builds a request with a single option. The flag picks the button option on the retry and the
     * plain Google ID option on the first try.
     */
    private void performSignIn(Activity activity, String webClientId, boolean useSignInWithGoogleButton) {
        CredentialManager credentialManager = CredentialManager.create(activity);
        CredentialOption credentialOption = useSignInWithGoogleButton
                ? createSignInWithGoogleButtonOption(webClientId)
                : createGoogleIdOption(webClientId);

        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(credentialOption)
                .build();

        // Callbacks run through mainExecutor. The error path passes the same flag on, so
        // handleSignInError knows which attempt failed.
        credentialManager.getCredentialAsync(
                activity,
                request,
                new CancellationSignal(),
                mainExecutor(),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse response) {
                        handleSignInSuccess(response);
                    }

                    @Override
                    public void onError(GetCredentialException error) {
                        handleSignInError(activity, webClientId, useSignInWithGoogleButton, error);
                    }
                });
    }

    /**
     * Checks run in this order: a user cancellation ends at once, a first-attempt error retries
     * with the button option, and a second-attempt error goes to the legacy activity below API R
     * or otherwise fails. For example, a non-cancel error on API 29 runs the Google ID option,
     * then the button option, then the legacy activity.
     */
    private void handleSignInError(
            Activity activity,
            String webClientId,
            boolean alreadyTriedGoogleButtonFallback,
            GetCredentialException error) {
        if (isUserCancellation(error)) {
            sendFailure("Google login cancelled.");
            return;
        }

        if (!alreadyTriedGoogleButtonFallback) {
            Log.w(TAG, "Primary sign-in failed, trying Google button fallback.", error);
            performSignIn(activity, webClientId, true);
            return;
        }

        // Below Android 11, fall back to the legacy Google Sign-In activity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            Log.w(TAG, "Credential Manager fallback failed on old Android version; trying legacy Google Sign-In.", error);
            GoogleLegacySignInActivity.launch(activity, webClientId);
            return;
        }

        sendFailure(messageOrDefault(error, "Google login failed."));
    }

    /**
     * Any exception while unpacking the credential becomes a failure carrying its message, or the
     * fallback text when that message is blank.
     */
    private void handleSignInSuccess(GetCredentialResponse response) {
        try {
            String idToken = extractIdToken(response);
            sendSuccess(idToken);
        } catch (Exception e) {
            Log.e(TAG, "Failed to extract ID token.", e);
            sendFailure(messageOrDefault(e, "Google login returned no ID token."));
        }
    }

    private static String extractIdToken(GetCredentialResponse response) {
        Credential credential = response.getCredential();

        // Only custom credentials carry Google ID token data; any other credential class is
        // rejected.
        if (!(credential instanceof CustomCredential)) {
            throw new IllegalStateException("Unexpected Google credential type.");
        }

        // Accepts either the standard Google ID token type or its Sign in with Google variant, and
        // both are parsed the same way below.
        if (!GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())
                && !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL.equals(credential.getType())) {
            throw new IllegalStateException("Unexpected Google credential type.");
        }

        GoogleIdTokenCredential googleIdTokenCredential =
                GoogleIdTokenCredential.createFrom(credential.getData());
        return googleIdTokenCredential.getIdToken();
    }

    /**
     * Offers every account on the device, not only ones already authorized, and never picks an
     * account without the user choosing.
     */
    private static CredentialOption createGoogleIdOption(String webClientId) {
        return new GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false)
                .setServerClientId(webClientId)
                .setNonce(createNonce())
                .setAutoSelectEnabled(false)
                .build();
    }

    private static CredentialOption createSignInWithGoogleButtonOption(String webClientId) {
        return new GetSignInWithGoogleOption.Builder(webClientId)
                .setNonce(createNonce())
                .build();
    }

    /**
     * Typed cancellation or interruption exceptions count as the user backing out. Otherwise the
     * accent-stripped, lower-cased message is searched for the listed substrings, so "Sign-in
     * Cancelled" matches through "cancel".
     */
    private static boolean isUserCancellation(Exception error) {
        if (error instanceof GetCredentialCancellationException
                || error instanceof GetCredentialInterruptedException) {
            return true;
        }

        String message = normalizeForMatch(error == null ? null : error.getMessage());
        return message != null && (
                message.contains("cancel")
                        || message.contains("decline")
                        || message.contains("denied")
                        || message.contains("user rejected")
                        || message.contains("user dismissed")
                        || message.contains("iptal"));
    }

    /**
     * Runs each task by posting it to a Handler on the main looper, so credential results arrive
     * on the UI thread.
     */
    private static Executor mainExecutor() {
        Handler handler = new Handler(Looper.getMainLooper());
        return handler::post;
    }

    /**
     * Hex-encodes the SHA-256 of a random UUID's text, so 32 digest bytes give 64 hex characters.
     * If hashing throws, the raw 36-character UUID is used instead.
     */
    private static String createNonce() {
        try {
            byte[] randomBytes = UUID.randomUUID().toString().getBytes("UTF-8");
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(randomBytes);
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte value : digest) {
                // With a byte argument, %02x prints negative values in their unsigned two-digit
                // form, so each byte yields exactly two characters.
                builder.append(String.format(Locale.ROOT, "%02x", value));
            }
            return builder.toString();
        } catch (Exception e) {
            return UUID.randomUUID().toString();
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String messageOrDefault(Exception error, String fallback) {
        String message = error == null ? null : error.getMessage();
        return isBlank(message) ? fallback : message;
    }

    /**
     * Lower-cases with the root locale, decomposes to NFD and removes combining marks, so
     * "Déclined" becomes "declined".
     */
    private static String normalizeForMatch(String value) {
        if (value == null) {
            return null;
        }

        String normalized = Normalizer.normalize(value.toLowerCase(Locale.ROOT), Normalizer.Form.NFD);
        return normalized.replaceAll("\\p{M}", "");
    }

    /**
     * Package-private so GoogleLegacySignInActivity can reuse it. A blank token is turned into a
     * failure rather than sent as a success.
     */
    static void sendSuccess(String idToken) {
        if (isBlank(idToken)) {
            sendFailure("Google login returned an empty token.");
            return;
        }

        sendUnityMessage("OnGoogleSignInSuccess", idToken);
    }

    /**
     * A blank message is replaced with a generic one, so the receiving object never gets an empty
     * failure payload.
     */
    static void sendFailure(String message) {
        sendUnityMessage("OnGoogleSignInFailed", isBlank(message) ? "Google login failed." : message);
    }

    /**
     * The player class is looked up by reflection, so this code has no compile-time dependency on
     * it. If the class is absent or the call throws, the message is only logged and the receiving
     * object never hears back.
     */
    private static void sendUnityMessage(String methodName, String payload) {
        try {
            Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            Method sendMessage = unityPlayerClass.getMethod(
                    "UnitySendMessage",
                    String.class,
                    String.class,
                    String.class);
            sendMessage.invoke(null, unityObjectName, methodName, payload);
        } catch (Exception e) {
            Log.e(TAG, "UnitySendMessage failed.", e);
        }
    }
}
