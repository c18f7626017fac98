// Stand-in for Telegram's Android Login SDK, a sign-in service that is not served here. With no
// server to trade the callback's code for a token, the id token is read from the callback link.
package org.telegram.login

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper

object TelegramLogin {
    private const val AUTH_URL = "https://oauth.telegram.org/auth"
    private var clientId: String? = null
    private var redirectUri: String? = null
    private var scopes: List<String>? = null

    class LoginData(val idToken: String)

    fun init(clientId: String, redirectUri: String?, scopes: List<String>?) {
        this.clientId = clientId
        this.redirectUri = redirectUri
        this.scopes = scopes
    }

    fun startLogin(activity: Activity) {
        val page = Uri.parse(AUTH_URL).buildUpon()
            .appendQueryParameter("client_id", clientId)
            .appendQueryParameter("redirect_uri", redirectUri)
            .appendQueryParameter("scope", scopes?.joinToString(" "))
            .build()
        activity.startActivity(Intent(Intent.ACTION_VIEW, page))
    }

    fun handleLoginResponse(uri: Uri, onSuccess: (LoginData) -> Unit, onError: () -> Unit) {
        val idToken = uri.getQueryParameter("id_token")
        // As with a token exchange over the network, the answer comes later, not within this call.
        Handler(Looper.getMainLooper()).post {
            if (idToken.isNullOrEmpty()) onError() else onSuccess(LoginData(idToken))
        }
    }
}
