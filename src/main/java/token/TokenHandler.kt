/*
 * Each token overwrites the last one under key token in the private token file, and apply saves it
 * asynchronously.
 */
package token

import android.content.Context

object TokenHandler {
    // Keeps the latest push token in the app's preferences
    fun onTokenRefreshed(context: Context, token: String) {
        context.getSharedPreferences("token", Context.MODE_PRIVATE).edit().putString("token", token).apply()
    }
}
