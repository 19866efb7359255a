package cloud.raldaza.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import cloud.raldaza.app.ui.StableDisplayScale

class MainActivity : ComponentActivity() {

    companion object {
        const val EXTRA_AUTO_CONNECT = "auto_connect"
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping here means the whole activity uses the wrapped context.
        super.attachBaseContext(StableDisplayScale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate for the splash screen to apply.
        val splashScreen = installSplashScreen()
        val splashStartedAt = SystemClock.uptimeMillis()
        // Keep the splash until startup is ready, but no longer than 1.2 s.
        splashScreen.setKeepOnScreenCondition {
            !AppStartGate.ready &&
                SystemClock.uptimeMillis() - splashStartedAt < 1_200L
        }
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Covers the launch intent; later intents arrive through onNewIntent.
        handleAutoConnectIntent(intent)
        setContent {
            RaldazaCloudApp()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Store the new intent so later getIntent calls return it.
        setIntent(intent)
        handleAutoConnectIntent(intent)
    }

    private fun handleAutoConnectIntent(intent: Intent?) {
        // A null intent or missing extra counts as false.
        if (intent?.getBooleanExtra(EXTRA_AUTO_CONNECT, false) == true) {
            AutoConnectBus.request()
        }
    }
}
