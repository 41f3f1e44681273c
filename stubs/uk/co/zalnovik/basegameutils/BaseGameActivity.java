// Stands in for the Play Games sign-in helper activity (BaseGameUtils' BaseGameActivity): one local
// player on an in-memory client, no network. Nobody is signed in at start.
package uk.co.zalnovik.basegameutils;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;

public abstract class BaseGameActivity extends Activity {

    private final GoogleApiClient mClient = new GoogleApiClient();

    protected BaseGameActivity(int requestedClients) {
    }

    protected boolean isGooglePlusCompatible() {
        return true;
    }

    public boolean isSignedIn() {
        return mClient.mPlayerId != null;
    }

    public GoogleApiClient getApiClient() {
        return mClient;
    }

    // Signs the local player in.
    public void beginUserInitiatedSignIn() {
        mClient.mPlayerId = "local_player";
        // Sign-in succeeds before this returns, unlike BaseGameUtils, which connects later and may
        // fail.
        onSignInSucceeded();
    }

    // Signs out; onSignInFailed brings the buttons back to their signed-out state.
    public void signOut() {
        mClient.mPlayerId = null;
        onSignInFailed();
    }

    public abstract void onSignInSucceeded();

    public abstract void onSignInFailed();
}
