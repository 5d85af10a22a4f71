/*
 * Does Unity's part of a Google sign-in on a Robolectric device with the stand-ins from stubs/, and
 * the UnityPlayer stand-in prints what the object receives. The README lists its properties. Below
 * Android 11 the device has no Credential Manager provider, so the launcher hands over to the legacy
 * activity: the example starts it from the intent that the launcher started, doing Android's part.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;

import co.vallalor.google.GoogleLegacySignInActivity;
import co.vallalor.google.GoogleSignInLauncher;

import device.GoogleAccountProvider;
import device.GoogleSignInScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SignInExample {

    @Test
    public void signIn() {
        String account = System.getProperty("account", "player@example.com");
        GoogleAccountProvider.account = account.isEmpty() ? null : account;
        GoogleAccountProvider.backsOut = Boolean.getBoolean("backsOut");
        int sdk = Integer.getInteger("sdk", Build.VERSION.SDK_INT);

        Activity unityActivity = Robolectric.buildActivity(Activity.class).setup().get();
        GoogleSignInScreen.install(unityActivity);
        if (sdk >= Build.VERSION_CODES.R) {
            GoogleAccountProvider.install(unityActivity, GoogleAccountProvider.class);
        }
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);

        GoogleSignInLauncher.launch(
                unityActivity,
                System.getProperty("clientId", "1234-example.apps.googleusercontent.com"),
                System.getProperty("object", "GoogleSignInReceiver"));
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric lists every start, with a result or without, among the starts for a result.
        ShadowActivity.IntentForResult started = shadowOf(unityActivity).getNextStartedActivityForResult();
        if (started != null) {
            GoogleSignInScreen.answer(Robolectric.buildActivity(GoogleLegacySignInActivity.class, started.intent).setup().get());
        }
    }
}
