package space.talnobex.invest.data.supabase

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Sign-in and the user's cloud data, in Supabase's REST form (auth/v1 and the rest/v1 table "cloud"). */
object SupabaseClient {
    /** The service's base URL: the system property talnobex.supabase.url, else the local server. */
    var baseUrl: String = System.getProperty("talnobex.supabase.url") ?: "http://127.0.0.1:8787/"

    private val http = OkHttpClient()
    private val JSON = "application/json".toMediaType()

    /** Throws with the service's error_description when the sign-in is refused. */
    suspend fun signIn(email: String, password: String): SupabaseSession {
        val body = JSONObject().put("email", email).put("password", password).toString()
        val reply = JSONObject(call(Request.Builder()
            .url(baseUrl.toHttpUrl().resolve("auth/v1/token?grant_type=password")!!)
            .post(body.toRequestBody(JSON))))
        val user = reply.getJSONObject("user")
        return SupabaseSession(
            accessToken = reply.getString("access_token"),
            refreshToken = reply.optString("refresh_token"),
            userId = user.getString("id"),
            email = user.optString("email", email),
        )
    }

    /** The user's cloud JSON; empty when the user has none yet. */
    suspend fun fetchCloud(session: SupabaseSession): String {
        val url = baseUrl.toHttpUrl().newBuilder().addPathSegments("rest/v1/cloud")
            .addQueryParameter("user_id", "eq.${session.userId}")
            .addQueryParameter("select", "data")
            .build()
        val rows = JSONArray(call(Request.Builder().url(url).header("Authorization", "Bearer ${session.accessToken}")))
        return rows.optJSONObject(0)?.optJSONObject("data")?.toString().orEmpty()
    }

    /** Upserts json as the user's cloud data; throws when the service refuses it. */
    suspend fun uploadCloud(session: SupabaseSession, json: String) {
        val body = JSONObject().put("user_id", session.userId).put("data", JSONObject(json)).toString()
        call(Request.Builder()
            .url(baseUrl.toHttpUrl().resolve("rest/v1/cloud")!!)
            .header("Authorization", "Bearer ${session.accessToken}")
            .header("Prefer", "resolution=merge-duplicates")
            .post(body.toRequestBody(JSON)))
    }

    private suspend fun call(request: Request.Builder): String = withContext(Dispatchers.IO) {
        http.newCall(request.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val reason = runCatching { JSONObject(text).optString("error_description") }.getOrNull()
                throw IOException(reason?.ifBlank { null } ?: "HTTP ${resp.code}")
            }
            text
        }
    }
}
