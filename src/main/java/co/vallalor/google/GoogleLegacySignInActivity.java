/*
 * Runs the older Google Sign-In flow in its own activity and hands the outcome to
 * GoogleSignInLauncher instead of returning an activity result. onCreate checks the web client id
 * and reuses a previously signed-in account's token, refreshed silently, when there is one.
 * Otherwise it opens the Google sign-in screen, and onActivityResult turns that screen's result
 * into a token or an error message. Every path ends in finishWithSuccess or finishWithError, which
 * forward to the launcher's static senders and close the activity. The message therefore goes to
 * whatever object name the last GoogleSignInLauncher.launch call stored.
 */
package co.vallalor.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class GoogleLegacySignInActivity extends Activity {

    /**
     * Checked in onActivityResult so that only the result of the sign-in intent started here is
     * handled.
     */
    private static final int RequestCodeSignIn = 4173;
    /**
     * Intent extra key used by both launch and onCreate; the client id only arrives if both use
     * the same key.
     */
    private static final String ExtraWebClientId = "web_client_id";
    private static final String TAG = "GoogleLegacySignIn";

    /**
     * Started with startActivity rather than for a result, because the outcome reaches the caller
     * through GoogleSignInLauncher's static methods.
     */
    public static void launch(Activity activity, String webClientId) {
        Intent intent = new Intent(activity, GoogleLegacySignInActivity.class);
        intent.putExtra(ExtraWebClientId, webClientId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String webClientId = getIntent().getStringExtra(ExtraWebClientId);
        if (webClientId == null || webClientId.trim().isEmpty()) {
            finishWithError("Google login failed: web client id is missing.");
            return;
        }

        // A recreated activity waits for the result of the sign-in screen that it opened before.
        if (savedInstanceState != null) {
            return;
        }

        // Requesting an ID token for this web client id is what lets getIdToken return a value
        // later; email is requested alongside.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(webClientId)
                .requestEmail()
                .build();

        GoogleSignInClient signInClient = GoogleSignIn.getClient(this, signInOptions);

        // A previously signed-in account is signed in again silently, which reuses its ID token
        // only while it is unexpired and for this web client id and otherwise fetches a fresh one;
        // a non-blank token is reported at once, skipping the sign-in screen. Without one, a fresh
        // sign-in follows.
        signInClient.silentSignIn().addOnCompleteListener(this, new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> silentSignIn) {
                GoogleSignInAccount previousAccount = silentSignIn.isSuccessful() ? silentSignIn.getResult() : null;
                if (previousAccount != null && previousAccount.getIdToken() != null
                        && !previousAccount.getIdToken().trim().isEmpty()) {
                    finishWithSuccess(previousAccount.getIdToken());
                    return;
                }
                startActivityForResult(signInClient.getSignInIntent(), RequestCodeSignIn);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != RequestCodeSignIn) {
            return;
        }

        // Failures from the sign-in screen surface as an ApiException thrown by getResult below.
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            String idToken = account == null ? null : account.getIdToken();

            if (idToken == null || idToken.trim().isEmpty()) {
                finishWithError("Google login returned no ID token.");
                return;
            }

            finishWithSuccess(idToken);
        } catch (ApiException e) {
            Log.w(TAG, "Legacy Google Sign-In failed.", e);

            // Cancellation gets a fixed message, the same text the launcher sends for its own
            // cancellation path.
            if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                finishWithError("Google login cancelled.");
                return;
            }

            // A blank exception message is replaced by a generic one, matching messageOrDefault in
            // the launcher.
            String message = e.getMessage();
            if (message == null || message.trim().isEmpty()) {
                message = "Google login failed.";
            }
            finishWithError(message);
        }
    }

    /**
     * Reports leaving with the back button as a cancellation; super.onBackPressed has already
     * started finishing the activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishWithError("Google login cancelled.");
    }

    private void finishWithSuccess(String idToken) {
        GoogleSignInLauncher.sendSuccess(idToken);
        finish();
    }

    private void finishWithError(String message) {
        GoogleSignInLauncher.sendFailure(message);
        finish();
    }
}
