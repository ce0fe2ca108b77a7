/*
 * Sets up crash logging, then the session store, once when the process starts.
 */
package space.talnobex.invest

import android.app.Application
import space.talnobex.invest.data.CrashLog
import space.talnobex.invest.data.SessionStore

class TalnobexApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        CrashLog.init(this)
        SessionStore.init(this)
    }
}
