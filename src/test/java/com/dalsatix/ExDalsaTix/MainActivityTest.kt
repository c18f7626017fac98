/*
 * Drives MainActivity under Robolectric. The tests play the Dart side by invoking methods on the
 * engine's messenger, and play the browser by sending view links back to the activity. Each
 * Replies list records what one call answered, so an empty list means the reply is still pending.
 * The login stub answers a callback through a posted message, so every step idles the main looper
 * before checking.
 */
package com.dalsatix.ExDalsaTix

import android.content.Intent
import android.net.Uri
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Set by launch, which builds a fresh activity and runs it through create, start and resume.
     */
    private lateinit var controller: ActivityController<MainActivity>

    // Each answer the Dart side gets: the value on success, else the error code.
    private class Replies : MethodChannel.Result {
        // Answers are kept in arrival order, so a second answer to one call would show as a second
        // element.
        val all = mutableListOf<Any?>()
        override fun success(result: Any?) { all += result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { all += errorCode }
        override fun notImplemented() { all += "notImplemented" }
    }

    private fun launch(intent: Intent? = null) {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /**
     * Runs main-looper tasks that fall due within millis of fake time; with 0 it runs only those
     * already due, such as posted replies.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * The stub messenger answers notImplemented for a channel with no handler, so the name must
     * match what the plugin registers.
     */
    private fun call(method: String, arguments: Map<String, Any>): Replies {
        val replies = Replies()
        controller.get().flutterEngine.dartExecutor.binaryMessenger.invokeMethod(
            "com.fameex.telegram_login", MethodCall(method, arguments), replies
        )
        idle()
        return replies
    }

    /**
     * The defaults make a valid login: an https redirect on HOST, a non-blank client id and a
     * single scope.
     */
    private fun login(
        redirectUri: String = "https://$HOST/tglogin",
        clientId: String = "client-1",
        scopes: List<String> = listOf("profile")
    ) = call("login", mapOf("clientId" to clientId, "redirectUri" to redirectUri, "scopes" to scopes))

    private fun link(query: String, host: String = HOST, path: String = "/tglogin") =
        Intent(Intent.ACTION_VIEW, Uri.parse("https://$host$path?$query"))

    /**
     * Delivers the link to the running activity as a new intent, then idles so the posted reply
     * arrives.
     */
    private fun callback(query: String, host: String = HOST) {
        controller.newIntent(link(query, host))
        idle()
    }

    @Test
    fun loginOpensAuthorizationPageAndAnswersIdToken() {
        launch()
        val first = login()
        // The authorization page is the next activity started; the stub joins scopes with spaces,
        // so one scope arrives unchanged.
        val page = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("client-1", page.data!!.getQueryParameter("client_id"))
        assertEquals("https://$HOST/tglogin", page.data!!.getQueryParameter("redirect_uri"))
        assertEquals("profile", page.data!!.getQueryParameter("scope"))
        callback("id_token=token-1")
        assertEquals(listOf("token-1"), first.all)

        // A login after a finished one starts fresh and gets only its own token.
        val second = login()
        callback("id_token=token-2")
        assertEquals(listOf("token-2"), second.all)
    }

    @Test
    fun loginIsRefusedBeforeItStarts() {
        launch()
        // An http redirect, a repeated scope and a blank client id are refused as INVALID_ARGS; an
        // https host the app does not take gives APP_LINK_DISABLED.
        assertEquals(listOf("INVALID_ARGS"), login(redirectUri = "http://$HOST/tglogin").all)
        assertEquals(listOf("INVALID_ARGS"), login(scopes = listOf("profile", "profile")).all)
        assertEquals(listOf("INVALID_ARGS"), login(clientId = "  ").all)
        assertEquals(listOf("APP_LINK_DISABLED"), login(redirectUri = "https://example.com/tglogin").all)
        // None of the refused calls opened a page.
        assertNull(shadowOf(controller.get()).nextStartedActivity)

        // While one login waits, a second is refused, and the first stays unanswered.
        val pending = login()
        assertEquals(listOf("LOGIN_IN_PROGRESS"), login().all)
        assertEquals(emptyList<Any?>(), pending.all)
    }

    @Test
    fun callbackEndsLogin() {
        launch()
        var replies = login()
        // An error in the link wins over a token in the same link, and ACCESS_DENIED counts as
        // cancelling.
        callback("error=ACCESS_DENIED&id_token=token-1")
        assertEquals(listOf("CANCELLED"), replies.all)

        replies = login()
        // The same path on a different host ends the pending login with CALLBACK_MISMATCH.
        callback("id_token=token-1", host = "app0000000002-login.tg.dev")
        assertEquals(listOf("CALLBACK_MISMATCH"), replies.all)

        replies = login()
        // Any other error value gives AUTH_FAILED.
        callback("error=server_error")
        assertEquals(listOf("AUTH_FAILED"), replies.all)

        // The second link arrives while the first is still being handled.
        replies = login()
        controller.newIntent(link("id_token=token-1"))
        controller.newIntent(link("id_token=token-2", host = "app0000000002-login.tg.dev"))
        idle()
        // Only the first link counts: the second neither answers again nor leaves a failure for
        // the next login.
        assertEquals(listOf("token-1"), replies.all)
        assertEquals(emptyList<Any?>(), login().all)
    }

    @Test
    fun callbackWithoutPendingLoginFailsNextLoginOnce() {
        // A link on another path of a registered host is taken but leaves no lost state.
        launch(link("id_token=token-1", path = "/other"))
        // The next login gets no immediate answer, so no lost-state failure was recorded.
        assertEquals(emptyList<Any?>(), login().all)

        // A matching link with no login pending fails the next login once; the login after that
        // works.
        launch(link("id_token=token-1"))
        assertEquals(listOf("AUTH_STATE_LOST"), login().all)
        val replies = login()
        callback("id_token=token-2")
        assertEquals(listOf("token-2"), replies.all)

        // A callback after the login has finished counts as one with no pending login.
        callback("id_token=token-3")
        assertEquals(listOf("AUTH_STATE_LOST"), login().all)
    }

    @Test
    fun abandonedLoginFailsAfterDelayUnlessCallbackArrives() {
        launch()
        var replies = login()
        // Coming back from the page without a callback fails the login with SERVICE_UNAVAILABLE
        // exactly 500 ms after resume, not at 499.
        controller.pause().resume()
        idle(499)
        assertEquals(emptyList<Any?>(), replies.all)
        idle(1)
        assertEquals(listOf("SERVICE_UNAVAILABLE"), replies.all)

        replies = login()
        controller.pause().resume()
        // A callback after resume ends the login with its token, and the delay then adds no second
        // answer.
        callback("id_token=token-1")
        idle(500)
        assertEquals(listOf("token-1"), replies.all)
    }

    @Test
    fun otherMethodIsNotImplemented() {
        launch()
        // A method the plugin does not know is answered notImplemented.
        assertEquals(listOf("notImplemented"), call("logout", emptyMap()).all)
    }

    companion object {
        /**
         * Host of the default redirect and of callback links, used unless a test passes another.
         */
        private const val HOST = "app0000000001-login.tg.dev"
    }
}
