/*
 * Hosts the Flutter engine and sends every launch intent, every new intent, and each pause and
 * resume to a TelegramLoginPlugin bound to the engine's messenger. The plugin is created in
 * configureFlutterEngine, which must run before the other callbacks, or the lateinit field throws.
 */
package com.dalsatix.ExDalsaTix

import android.content.Intent
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    private lateinit var telegramLoginPlugin: TelegramLoginPlugin

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        telegramLoginPlugin = TelegramLoginPlugin(this, flutterEngine.dartExecutor.binaryMessenger)
        // A callback link that starts the app is handled like one that arrives later.
        telegramLoginPlugin.handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        // Only an intent the plugin does not take goes on to FlutterActivity.
        if (!telegramLoginPlugin.handleIntent(intent)) {
            super.onNewIntent(intent)
        }
    }

    override fun onPause() {
        super.onPause()
        telegramLoginPlugin.onActivityPaused()
    }

    override fun onResume() {
        super.onResume()
        telegramLoginPlugin.onActivityResumed()
    }
}
