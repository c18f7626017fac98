/*
 * Connects a Flutter method channel's "login" call to the Telegram login SDK on Android and
 * answers Dart with an ID token or an error code. onMethodCall checks the arguments, stores one
 * pending result under a fresh request id together with the expected redirect scheme, host and
 * path, and then launches the SDK. handleIntent takes the redirect back, checks it and completes
 * the request, while the pause and resume hooks fail a request whose user came back without a
 * callback. Once a request is pending, it is answered only through completeSuccess or
 * completeError, which move to the main thread, ignore stale request ids and clear the shared
 * state. The host activity must pass its view intents and its pause and resume events to these
 * methods.
 */
package com.dalsatix.ExDalsaTix

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.telegram.login.TelegramLogin

class TelegramLoginPlugin(
    private val activity: Activity,
    messenger: BinaryMessenger
) : MethodChannel.MethodCallHandler {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var pendingResult: MethodChannel.Result? = null
    /**
     * Each completion and delayed timer carries the id it was started for and does nothing unless
     * that id still matches, so a timer from request 1 is ignored once request 2 is active.
     */
    private var activeRequestId: Long? = null
    private var nextRequestId = 0L
    /**
     * Set when the activity pauses while a request is pending, which is taken to mean the user
     * left for the Telegram flow.
     */
    private var externalSessionSeen = false
    /**
     * Once a callback for a pending request is being processed, later intents and the resume timer
     * leave the request alone.
     */
    private var callbackHandling = false
    private var lifecycleCancelRunnable: Runnable? = null
    private var expectedScheme: String? = null
    private var expectedHost: String? = null
    private var expectedPath: String? = null
    /**
     * Set when a registered callback arrives while nothing is pending; the next login call
     * consumes it and fails once with AUTH_STATE_LOST.
     */
    private var pendingStateLostCallback = false

    init {
        MethodChannel(messenger, "com.fameex.telegram_login").setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method != "login") {
            result.notImplemented()
            return
        }
        // A second caller is rejected and the first request stays pending.
        if (pendingResult != null) {
            result.error("LOGIN_IN_PROGRESS", "Telegram login is already in progress", null)
            return
        }
        if (pendingStateLostCallback) {
            pendingStateLostCallback = false
            result.error(
                "AUTH_STATE_LOST",
                "Telegram callback state was lost; retry authorization",
                null
            )
            return
        }

        val clientId = call.argument<String>("clientId")?.trim()
        val redirectUri = call.argument<String>("redirectUri")?.trim()
        val scopes = call.argument<List<String>>("scopes")
        val uri = redirectUri?.let { Uri.parse(it) }
        val scheme = uri?.scheme?.lowercase()
        val host = uri?.host
        val path = uri?.path
        val supportedScopes = listOf("profile")
        // The scopes check uses list equality, so only exactly ["profile"] passes; null,
        // ["profile","profile"] or an extra scope fail.
        if (clientId.isNullOrEmpty() ||
            uri == null ||
            scheme != "https" ||
            host.isNullOrEmpty() ||
            path.isNullOrEmpty() ||
            scopes != supportedScopes
        ) {
            result.error("INVALID_ARGS", "Invalid Telegram login arguments", null)
            return
        }

        // Pre-increment, so the first request id is 1.
        val requestId = ++nextRequestId
        pendingResult = result
        activeRequestId = requestId
        callbackHandling = false
        externalSessionSeen = false
        lifecycleCancelRunnable?.let(mainHandler::removeCallbacks)
        lifecycleCancelRunnable = null
        expectedScheme = scheme
        // The host is lowercased here and in handleIntent so the host match ignores case, while
        // the path must match exactly.
        expectedHost = host.lowercase()
        expectedPath = path

        // Pending state is recorded before this call so that completeError finds the result under
        // this request id.
        try {
            TelegramLogin.init(clientId, redirectUri, scopes)
        } catch (_: Exception) {
            completeError(requestId, "AUTH_FAILED", "Telegram authorization failed")
            return
        }

        // The redirect must open this app, otherwise the callback can never arrive.
        if (!isCallbackHandledByThisApp(uri)) {
            completeError(
                requestId,
                "APP_LINK_DISABLED",
                "Telegram callback link is disabled"
            )
            return
        }

        startTelegramLogin(requestId)
    }

    /**
     * Returns true for any https view intent to a registered host, even one that is ignored, and
     * false so the caller can handle every other intent.
     */
    fun handleIntent(intent: Intent): Boolean {
        if (intent.action != Intent.ACTION_VIEW) {
            return false
        }
        val uri = intent.data ?: return false
        if (!isRegisteredCallbackHost(uri)) {
            return false
        }
        // The registered path only matters when no request is pending; a pending request is
        // checked against its own stored path below.
        val callbackMatchesRegistration = isRegisteredCallback(uri)

        val requestId = activeRequestId
        val result = pendingResult
        if (requestId == null || result == null) {
            // A callback arrived without a pending request; report it on the next login attempt.
            if (callbackMatchesRegistration) {
                pendingStateLostCallback = true
            }
            return true
        }
        if (callbackHandling) {
            return true
        }
        callbackHandling = true

        // The check uses the values saved from redirectUri, so a registered host that differs from
        // the redirectUri passed to login completes with CALLBACK_MISMATCH.
        val scheme = uri.scheme?.lowercase()
        if (scheme != expectedScheme ||
            uri.host?.lowercase() != expectedHost ||
            uri.path != expectedPath
        ) {
            completeError(
                requestId,
                "CALLBACK_MISMATCH",
                "Telegram callback URI does not match"
            )
            return true
        }

        val error = uri.getQueryParameter("error")?.lowercase()
        // The error value is lowercased, so "ACCESS_DENIED" also counts as cancellation, and any
        // other error value is left to the SDK.
        if (error in setOf("access_denied", "cancelled", "user_cancelled")) {
            completeError(requestId, "CANCELLED", "Telegram authorization was cancelled")
            return true
        }

        // The SDK callbacks may run on another thread, and the completion methods move that work
        // to the main thread.
        try {
            TelegramLogin.handleLoginResponse(
                uri,
                { data -> completeSuccess(requestId, data.idToken) },
                {
                    completeError(
                        requestId,
                        "AUTH_FAILED",
                        "Telegram authorization failed"
                    )
                }
            )
        } catch (_: Exception) {
            completeError(requestId, "AUTH_FAILED", "Telegram authorization failed")
        }
        return true
    }

    fun onActivityPaused() {
        if (pendingResult != null && activeRequestId != null && !callbackHandling) {
            externalSessionSeen = true
        }
    }

    /**
     * Runs only after a pause for a pending request that has no callback in progress.
     */
    fun onActivityResumed() {
        val requestId = activeRequestId ?: return
        if (pendingResult == null || !externalSessionSeen || callbackHandling) {
            return
        }
        // Coming back without a callback shortly after resuming means the Telegram flow did not complete.
        lifecycleCancelRunnable?.let(mainHandler::removeCallbacks)
        val runnable = Runnable {
            // These are checked again when the timer fires, because within the delay a callback
            // may have set callbackHandling or a completion may have cleared activeRequestId.
            if (activeRequestId == requestId &&
                pendingResult != null &&
                externalSessionSeen &&
                !callbackHandling
            ) {
                completeError(
                    requestId,
                    "SERVICE_UNAVAILABLE",
                    "Telegram authorization service is unavailable"
                )
            }
        }
        lifecycleCancelRunnable = runnable
        mainHandler.postDelayed(runnable, LIFECYCLE_CANCEL_DELAY_MS)
    }

    private fun startTelegramLogin(requestId: Long) {
        if (activeRequestId != requestId || pendingResult == null) {
            return
        }
        try {
            TelegramLogin.startLogin(activity)
        } catch (_: Exception) {
            completeError(requestId, "AUTH_FAILED", "Telegram authorization failed")
        }
    }

    /**
     * Resolves which activity would open the redirect as a browsable view link and passes only if
     * that activity belongs to this package; no match also fails.
     */
    private fun isCallbackHandledByThisApp(uri: Uri): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        val packageName = activity.packageManager
            .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo
            ?.packageName
        return packageName == activity.packageName
    }

    private fun isRegisteredCallback(uri: Uri): Boolean {
        return isRegisteredCallbackHost(uri) && uri.path == CALLBACK_PATH
    }

    private fun isRegisteredCallbackHost(uri: Uri): Boolean {
        val host = uri.host?.lowercase() ?: return false
        // The scheme comparison ignores case, and the host was lowercased above.
        return uri.scheme.equals("https", ignoreCase = true) &&
            host in REGISTERED_CALLBACK_HOSTS
    }

    private fun completeSuccess(requestId: Long, idToken: String?) {
        // Flutter results are answered on the platform thread, and the state fields are read and
        // written on the main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { completeSuccess(requestId, idToken) }
            return
        }
        if (activeRequestId != requestId) return
        val result = pendingResult ?: return
        // State is cleared before replying, so a login started from the Dart side right after this
        // answer is not rejected as in progress.
        clearPendingState()
        result.success(idToken)
    }

    private fun completeError(requestId: Long, code: String, message: String?) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { completeError(requestId, code, message) }
            return
        }
        if (activeRequestId != requestId) return
        val result = pendingResult ?: return
        clearPendingState()
        result.error(code, message, null)
    }

    /**
     * Resets all per-request state but leaves nextRequestId and pendingStateLostCallback
     * unchanged.
     */
    private fun clearPendingState() {
        lifecycleCancelRunnable?.let(mainHandler::removeCallbacks)
        lifecycleCancelRunnable = null
        pendingResult = null
        activeRequestId = null
        callbackHandling = false
        externalSessionSeen = false
        expectedScheme = null
        expectedHost = null
        expectedPath = null
    }

    companion object {
        private const val CALLBACK_PATH = "/tglogin"
        /**
         * The time the app waits after resuming for a callback before the request fails with
         * SERVICE_UNAVAILABLE.
         */
        private const val LIFECYCLE_CANCEL_DELAY_MS = 500L
        private val REGISTERED_CALLBACK_HOSTS = setOf(
            "app0000000001-login.tg.dev",
            "app0000000002-login.tg.dev",
            "app0000000003-login.tg.dev"
        )
    }
}
