package space.talnobex.invest

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Not a test (the test run leaves it out): scripts/start.sh runs it to start the app from its launcher
 * intent under Robolectric, against the servers that its settings name, and to print the first screen.
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
        // The list with its filter chips replaces the spinner once the quotes have loaded or failed.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("全部指数").fetchSemanticsNodes().isNotEmpty() }
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .map { node -> node.config[SemanticsProperties.Text].joinToString(" ") }
        File("target/first-screen.txt").writeText(texts.joinToString("\n", postfix = "\n"))
    }
}
