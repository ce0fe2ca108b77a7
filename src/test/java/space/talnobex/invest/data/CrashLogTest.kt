package space.talnobex.invest.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CrashLogTest {
    @Test
    fun uncaughtExceptionIsWrittenThenHandedOn() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val original = Thread.getDefaultUncaughtExceptionHandler()
        var handedOn: Throwable? = null
        try {
            Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
            CrashLog.init(context)
            Thread({ throw IllegalStateException("boom") }, "worker-1").apply { start(); join() }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
        val log = File(context.filesDir, "crash").listFiles()!!.single()
        assertTrue(log.name.matches(Regex("crash-\\d+\\.txt")))
        val text = log.readText()
        assertTrue(text.startsWith("Time: "))
        assertTrue(text.contains("Thread: worker-1"))
        assertTrue(text.contains("java.lang.IllegalStateException: boom"))
        assertEquals("boom", handedOn?.message)
    }
}
