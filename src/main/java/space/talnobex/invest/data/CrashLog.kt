/*
 * Writes each uncaught exception to its own timestamped text file in a crash folder under the
 * app's files directory. After writing, it passes the error to the handler that was installed
 * before, or kills the process itself if there was none.
 */
package space.talnobex.invest.data

import android.content.Context
import android.os.Process
import java.io.File
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.system.exitProcess

object CrashLog {
    @Volatile
    private var logDir: File? = null

    fun init(context: Context) {
        val dir = File(context.filesDir, "crash")
        dir.mkdirs()
        logDir = dir

        // The earlier handler is kept so the usual crash handling still runs after the log is
        // written.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            write(thread, error)
            if (previous != null) {
                previous.uncaughtException(thread, error)
            } else {
                Process.killProcess(Process.myPid())
                exitProcess(10)
            }
        }
    }

    private fun write(thread: Thread, throwable: Throwable) {
        // Any exception while writing is swallowed, so the handler still goes on to delegate or
        // end the process.
        val dir = logDir ?: return
        val file = File(dir, "crash-${System.currentTimeMillis()}.txt")
        try {
            PrintWriter(file).use { out ->
                out.println("Time: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())}")
                out.println("Thread: ${thread.name}")
                out.println("==== Stack trace ====")
                throwable.printStackTrace(out)
            }
        } catch (_: Exception) {
        }
    }

}
