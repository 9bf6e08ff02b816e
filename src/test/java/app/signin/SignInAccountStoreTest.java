/*
 * Drives SignInAccountStore through the preferences it reads. A default id under
 * defaultGoogleSignInAccount points to account JSON stored under googleSignInAccount: plus that
 * id.
 */
package app.signin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInAccountStoreTest {

    // One test: the store is a process-wide instance that keeps the first context's preferences.
    @Test
    public void readsTheAccountStoredUnderTheDefaultId() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.signin", 0);
        // Created after prefs is opened on the same context, so writes below are seen by the
        // store.
        SignInAccountStore store = SignInAccountStore.getInstance(context);

        assertNull(store.getDefaultAccount());

        prefs.edit().putString("defaultGoogleSignInAccount", "abc").commit();
        // An id whose account entry is missing still gives null.
        assertNull(store.getDefaultAccount());

        prefs.edit().putString("googleSignInAccount:abc", "{\"email\":\"a@b.in\"}").commit();
        assertNotNull(store.getDefaultAccount());

        prefs.edit().putString("googleSignInAccount:abc", "not json").commit();
        // Text the account parser rejects gives null rather than an exception.
        assertNull(store.getDefaultAccount());
    }
}
