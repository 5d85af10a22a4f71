/*
 * Stand-in for Google's account provider on the device, which answers Credential Manager (a sign-in
 * service, not rebuilt here). To a GetGoogleIdOption or GetSignInWithGoogleOption it answers, for
 * the device's Google account, an unsigned JWT whose payload carries aud (the option's server client
 * id), the email and the option's nonce; with no account NoCredentialException, and when the player
 * backs out GetCredentialCancellationException. install makes a Robolectric device use it.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowServiceManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executor;

public class GoogleAccountProvider implements CredentialProvider {

    /** The device's Google account, by email; null when the device has none. */
    public static String account;
    /** Whether the player backs out of the account chooser. */
    public static boolean backsOut;
    /** Every option that reached the provider, oldest first. */
    public static final List<CredentialOption> requests = new ArrayList<>();

    public GoogleAccountProvider(Context context) {
    }

    /**
     * Turns the framework's credential service off, so that the provider the app declares answers,
     * declares the given one in place of the last, and forgets the requests.
     */
    public static void install(Context context, Class<? extends GoogleAccountProvider> provider) {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        ServiceInfo service = new ServiceInfo();
        service.packageName = context.getPackageName();
        service.name = GoogleAccountProvider.class.getName();
        service.metaData = new Bundle();
        service.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", provider.getName());
        shadowOf(context.getPackageManager()).addOrUpdateService(service);
        requests.clear();
    }

    /** An unsigned JWT; a null nonce, as the older flow sends, is left out. */
    public static String idToken(String clientId, String email, String nonce) {
        try {
            JSONObject payload = new JSONObject().put("aud", clientId).put("email", email).put("nonce", nonce);
            return base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64Url(payload.toString()) + ".";
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String base64Url(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(
            Context context,
            GetCredentialRequest request,
            CancellationSignal cancellationSignal,
            Executor executor,
            CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        CredentialOption option = request.getCredentialOptions().get(0);
        requests.add(option);
        try {
            GetCredentialResponse response = answer(option);
            executor.execute(() -> callback.onResult(response));
        } catch (GetCredentialException e) {
            executor.execute(() -> callback.onError(e));
        }
    }

    /** The tests' providers answer otherwise. */
    protected GetCredentialResponse answer(CredentialOption option) throws GetCredentialException {
        if (backsOut) {
            throw new GetCredentialCancellationException("The player closed the account chooser.");
        }
        if (account == null) {
            throw new NoCredentialException("No Google account on this device.");
        }

        String clientId;
        String nonce;
        if (option instanceof GetGoogleIdOption) {
            clientId = ((GetGoogleIdOption) option).getServerClientId();
            nonce = ((GetGoogleIdOption) option).getNonce();
        } else {
            clientId = ((GetSignInWithGoogleOption) option).getServerClientId();
            nonce = ((GetSignInWithGoogleOption) option).getNonce();
        }

        GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                .setId(account)
                .setIdToken(idToken(clientId, account, nonce))
                .build();
        return new GetCredentialResponse(
                new CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, credential.getData()));
    }

    @Override
    public void onCreateCredential(
            Context context,
            CreateCredentialRequest request,
            CancellationSignal cancellationSignal,
            Executor executor,
            CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        throw new UnsupportedOperationException("Only sign-in is provided.");
    }

    @Override
    public void onClearCredential(
            ClearCredentialStateRequest request,
            CancellationSignal cancellationSignal,
            Executor executor,
            CredentialManagerCallback<Void, ClearCredentialException> callback) {
        throw new UnsupportedOperationException("Only sign-in is provided.");
    }
}
