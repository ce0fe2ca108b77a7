package space.talnobex.invest.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The app's one preferences store: session, cloud data and favourites (SessionStore). */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "session")
