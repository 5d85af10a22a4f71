/*
 * Stand-in for Google's sign-in screen, which play-services-auth's sign-in intent opens (a sign-in
 * service that Robolectric does not run, not rebuilt here). answer hands the activity the screen's
 * result for GoogleAccountProvider's device account, with a token made as that provider makes it,
 * and keeps the account signed in as Google's screen does; the cancelled status when the player
 * backs out, and the failed one when the device has no account.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.common.api.Status;

import org.robolectric.shadows.ShadowActivity;

import java.util.HashSet;

public final class GoogleSignInScreen {

    private GoogleSignInScreen() {
    }

    /**
     * Puts the Play services version into the app's meta-data, which a real build merges from
     * play-services-basement's manifest, and signs out any account kept before.
     */
    public static void install(Context context) {
        Bundle metaData = new Bundle();
        metaData.putInt("com.google.android.gms.version", GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        context.getApplicationInfo().metaData = metaData;
        zbn.zba(context).zbb();
    }

    /** Answers the sign-in screen that the activity opened. */
    public static void answer(Activity activity) {
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        Intent result = new Intent();
        String email = GoogleAccountProvider.account;
        if (GoogleAccountProvider.backsOut || email == null) {
            result.putExtra("googleSignInStatus", GoogleAccountProvider.backsOut
                    ? new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)
                    : new Status(GoogleSignInStatusCodes.SIGN_IN_FAILED, "No Google account on this device."));
            shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, result);
            return;
        }

        SignInConfiguration config = screen.intent.getBundleExtra("config").getParcelable("config");
        GoogleSignInOptions options = config.zba();
        GoogleSignInAccount account = GoogleSignInAccount.zaa(
                email,
                GoogleAccountProvider.idToken(options.getServerClientId(), email, null),
                email, null, null, null, null,
                System.currentTimeMillis() / 1000 + 3600,
                email,
                new HashSet<>(options.getScopes()));
        zbn.zba(activity).zbc(options, account);

        result.putExtra("googleSignInAccount", account);
        result.putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, result);
    }
}
