/*
 * Reads the default Google sign-in account saved in a dedicated SharedPreferences file. A lazily
 * created singleton is guarded by a static lock, and each preference read holds a per-instance
 * lock. getDefaultAccount first reads the stored account id. It then reads the JSON kept under a
 * key built from that id and passes it to GoogleSignInAccount.q.
 */
package app.signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.json.JSONException;

public class SignInAccountStore {
    private static final Lock instanceLock = new ReentrantLock();
    @GuardedBy("instanceLock")
    private static SignInAccountStore instance;

    @GuardedBy("prefsLock")
    private final SharedPreferences prefs;
    private final Lock prefsLock = new ReentrantLock();

    private SignInAccountStore(Context context) {
        this.prefs = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    public static SignInAccountStore getInstance(Context context) {
        Preconditions.checkNotNull(context);
        instanceLock.lock();
        try {
            // Built from the application context so the singleton holds no Activity; later calls
            // reuse it whatever context they pass.
            if (instance == null) instance = new SignInAccountStore(context.getApplicationContext());
            return instance;
        } finally {
            instanceLock.unlock();
        }
    }

    /**
     * Joins the two parts as "prefix:id". For example, ("googleSignInAccount", "abc") gives
     * "googleSignInAccount:abc".
     */
    private static String buildKey(String prefix, String id) {
        // Capacity uses String.valueOf, so a null part is both sized and appended as the four
        // characters "null".
        StringBuilder sb = new StringBuilder((String.valueOf(prefix).length() + 1) + String.valueOf(id).length());
        sb.append(prefix);
        sb.append(":");
        sb.append(id);
        return sb.toString();
    }

    @Nullable
    private final GoogleSignInAccount readAccount(String id) {
        // A null or empty id returns null without reading preferences.
        if (TextUtils.isEmpty(id)) return null;
        String json = readString(buildKey("googleSignInAccount", id));
        if (json != null) {
            try {
                // A JSONException from q yields null, as does a missing entry.
                return GoogleSignInAccount.q(json);
            } catch (JSONException unused) {
                return null;
            }
        }
        return null;
    }

    @Nullable
    private final String readString(String key) {
        this.prefsLock.lock();
        try {
            return this.prefs.getString(key, null);
        } finally {
            this.prefsLock.unlock();
        }
    }

    @Nullable
    public GoogleSignInAccount getDefaultAccount() {
        // A missing default id reads as null, which readAccount turns into null.
        return readAccount(readString("defaultGoogleSignInAccount"));
    }
}
