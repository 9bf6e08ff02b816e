package app.signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.json.JSONException;

import w0.g_2;

/**
 * Read-only access to the sign-in preferences file, with one shared instance per process.
 */
public class SignInAccountStore {
    private static final Lock instanceLock = new ReentrantLock();
    @GuardedBy("sLk")
    private static SignInAccountStore instance;

    @GuardedBy("mLk")
    private final SharedPreferences prefs;
    private final Lock prefsLock = new ReentrantLock();

    private SignInAccountStore(Context context) {
        this.prefs = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    public static SignInAccountStore getInstance(Context context) {
        g_2.j(context);
        instanceLock.lock();
        try {
            // Only the application context is kept, so the shared instance never holds on to an
            // Activity.
            if (instance == null) instance = new SignInAccountStore(context.getApplicationContext());
            SignInAccountStore signInAccountStore = instance;
            return signInAccountStore;
        } finally {
            instanceLock.unlock();
        }
    }

    /**
     * Joins the two parts as "s:s2". For example, ("googleSignInAccount", "abc") gives
     * "googleSignInAccount:abc".
     */
    private static String buildKey(String s, String s2) {
        StringBuilder sb = new StringBuilder((String.valueOf(s).length() + 1) + String.valueOf(s2).length());
        sb.append(s);
        sb.append(":");
        sb.append(s2);
        return sb.toString();
    }

    /**
     * Returns null for an empty id, a missing entry, or stored JSON that fails to parse.
     */
    @Nullable
    private final GoogleSignInAccount readAccount(String str) {
        if (TextUtils.isEmpty(str)) return null;
        String readString = readString(buildKey("googleSignInAccount", str));
        if (readString != null) {
            try {
                return GoogleSignInAccount.q(readString);
            } catch (JSONException unused) {
                return null;
            }
        }
        return null;
    }

    @Nullable
    private final String readString(String str) {
        this.prefsLock.lock();
        try {
            return this.prefs.getString(str, null);
        } finally {
            this.prefsLock.unlock();
        }
    }

    /**
     * Does two lookups: first the stored default id, then the account stored under that id.
     */
    @Nullable
    public GoogleSignInAccount getDefaultAccount() {
        return readAccount(readString("defaultGoogleSignInAccount"));
    }
}
