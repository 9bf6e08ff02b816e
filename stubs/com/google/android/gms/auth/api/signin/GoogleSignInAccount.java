// Stand-in for the sign-in service's account: it only parses the stored JSON that
// SignInAccountStore hands it.
package com.google.android.gms.auth.api.signin;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInAccount {
    private GoogleSignInAccount() {
    }

    /**
     * Reads an account from its stored JSON; text that is not a JSON object throws.
     */
    public static GoogleSignInAccount q(String str) throws JSONException {
        // The parsed object is discarded, so the account carries no fields. The public
        // GoogleSignInAccount instead exposes them through getters such as getEmail.
        new JSONObject(str);
        return new GoogleSignInAccount();
    }
}
