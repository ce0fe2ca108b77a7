/*
 * Keeps the sign-in session, a cloud data JSON string and a set of favorite symbols in a
 * preferences DataStore, and exposes each as a Flow that falls back to an empty or false value
 * when reading fails. Call init before any Flow is first read or written. The suspend methods
 * write through single edit blocks, and the Flows emit the new values after each write.
 * saveCloudBlob sends data to SupabaseClient before storing it locally.
 */
package space.talnobex.invest.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import space.talnobex.invest.data.supabase.SupabaseClient
import space.talnobex.invest.data.supabase.SupabaseSession

object SessionStore {
    lateinit var context: Context
        private set

    /**
     * Each Flow is built lazily on its first read and then kept, so a read before init leaves that
     * property on its fixed default for the rest of the process.
     */
    fun init(ctx: Context) {
        // The application context is stored so this singleton does not hold on to a short-lived
        // component.
        context = ctx.applicationContext
    }

    private val LOGGED_IN = booleanPreferencesKey("logged_in")
    private val EMAIL = stringPreferencesKey("email")
    private val USER_ID = stringPreferencesKey("user_id")
    private val ACCESS_TOKEN = stringPreferencesKey("access_token")
    private val REFRESH_TOKEN = stringPreferencesKey("refresh_token")
    private val CLOUD_JSON = stringPreferencesKey("cloud_json")
    private val FAVORITES = stringSetPreferencesKey("favorites")

    // 所有读取点统一加 catch { emit(默认值) } 兜底；构建 Flow 本身失败（如 context 尚未初始化）时退回固定默认值。
    val loggedIn: Flow<Boolean> by lazy { runCatching {
        context.dataStore.data.map { it[LOGGED_IN] ?: false }.catch { emit(false) }
    }.getOrDefault(flowOf(false)) }

    val email: Flow<String> by lazy { runCatching {
        context.dataStore.data.map { it[EMAIL] ?: "" }.catch { emit("") }
    }.getOrDefault(flowOf("")) }

    val cloudJson: Flow<String> by lazy { runCatching {
        context.dataStore.data.map { it[CLOUD_JSON] ?: "" }.catch { emit("") }
    }.getOrDefault(flowOf("")) }

    val favorites: Flow<Set<String>> by lazy { runCatching {
        context.dataStore.data.map { it[FAVORITES] ?: emptySet() }.catch { emit(emptySet()) }
    }.getOrDefault(flowOf(emptySet())) }

    val session: Flow<SupabaseSession?> by lazy { runCatching {
        context.dataStore.data.map { prefs ->
            val isLoggedIn = prefs[LOGGED_IN] ?: false
            val userId = prefs[USER_ID]
            val token = prefs[ACCESS_TOKEN]
            // A session exists only when all three checks pass: for example, logged_in true with
            // an empty access_token still yields null.
            if (userId.isNullOrBlank() || token.isNullOrBlank() || !isLoggedIn) null
            else SupabaseSession(token, prefs[REFRESH_TOKEN].orEmpty(), userId, prefs[EMAIL].orEmpty())
        }.catch { emit(null) }
    }.getOrDefault(flowOf(null)) }

    /**
     * All fields are written in one edit, so readers see them change together; a null cloudJson
     * leaves any stored cloud_json unchanged.
     */
    suspend fun saveSession(session: SupabaseSession, cloudJson: String?) {
        context.dataStore.edit {
            it[LOGGED_IN] = true
            it[EMAIL] = session.email
            it[USER_ID] = session.userId
            it[ACCESS_TOKEN] = session.accessToken
            it[REFRESH_TOKEN] = session.refreshToken
            if (cloudJson != null) it[CLOUD_JSON] = cloudJson
        }
    }

    /** Uploads json as the signed-in user's cloud data, then keeps it locally; a failed upload throws. */
    suspend fun saveCloudBlob(json: String) {
        // first() takes the current session once rather than waiting for later changes.
        val current = session.first() ?: throw IllegalStateException("未登录")
        SupabaseClient.uploadCloud(current, json)
        saveCloud(json)
    }

    suspend fun saveCloud(cloudJson: String) {
        context.dataStore.edit { it[CLOUD_JSON] = cloudJson }
    }

    suspend fun clearSession() {
        context.dataStore.edit {
            // Favorites are not touched, so they survive sign-out; the flag is set to false rather
            // than removed.
            it[LOGGED_IN] = false
            it.remove(EMAIL)
            it.remove(USER_ID)
            it.remove(ACCESS_TOKEN)
            it.remove(REFRESH_TOKEN)
            it.remove(CLOUD_JSON)
        }
    }

    suspend fun toggleFavorite(symbol: String) {
        context.dataStore.edit {
            val set = it[FAVORITES] ?: emptySet()
            // The read and the write happen in the same edit, so two toggles cannot overwrite each
            // other; from {"A"}, toggling "A" gives {}, and toggling "B" gives {"A","B"}.
            it[FAVORITES] = if (set.contains(symbol)) set - symbol else set + symbol
        }
    }
}
