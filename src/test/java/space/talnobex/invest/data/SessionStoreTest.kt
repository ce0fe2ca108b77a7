package space.talnobex.invest.data

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import space.talnobex.invest.data.supabase.SupabaseClient
import space.talnobex.invest.data.supabase.SupabaseSession

@RunWith(AndroidJUnit4::class)
class SessionStoreTest {
    private val session = SupabaseSession("tok", "ref", "u1", "a@b.c")

    @Before
    fun clear() = runBlocking<Unit> { SessionStore.context.dataStore.edit { it.clear() } }

    @Test
    fun sessionNeedsFlagUserIdAndToken() = runBlocking {
        SessionStore.saveSession(session, "{}")
        assertEquals(session, SessionStore.session.first())
        SessionStore.context.dataStore.edit { it.remove(stringPreferencesKey("access_token")) }
        assertNull(SessionStore.session.first())
        SessionStore.saveSession(session, null)
        assertEquals("a null cloudJson keeps the stored data", "{}", SessionStore.cloudJson.first())
        SessionStore.context.dataStore.edit { it[stringPreferencesKey("user_id")] = " " }
        assertNull(SessionStore.session.first())
        SessionStore.saveSession(session, null)
        SessionStore.context.dataStore.edit { it[booleanPreferencesKey("logged_in")] = false }
        assertNull(SessionStore.session.first())
    }

    @Test
    fun failedUploadThrowsAndKeepsLocalData() = runBlocking {
        val server = MockWebServer()
        server.enqueue(MockResponse().setResponseCode(401).setBody("""{"error_description":"JWT expired"}"""))
        server.start()
        SupabaseClient.baseUrl = server.url("/").toString()
        SessionStore.saveSession(session, "{\"trades\":[]}")
        val error = runCatching { SessionStore.saveCloudBlob("{\"trades\":[{}]}") }.exceptionOrNull()
        assertEquals("JWT expired", error?.message)
        assertEquals("{\"trades\":[]}", SessionStore.cloudJson.first())
        SessionStore.clearSession()
        assertTrue(runCatching { SessionStore.saveCloudBlob("{}") }.isFailure)
        assertEquals(1, server.requestCount)
        server.shutdown()
    }
}
