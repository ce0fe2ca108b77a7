/*
 * Shows the splash screen, turns on edge-to-edge drawing and then sets the Compose content to
 * TradingJournal.
 */
package space.talnobex.invest

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the splash screen is in place before the activity's
        // normal setup.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { TradingJournal() }
    }
}
