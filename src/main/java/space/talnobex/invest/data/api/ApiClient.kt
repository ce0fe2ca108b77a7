/*
 * Declares the market API's two GET calls for Retrofit and hands out a service built for the
 * current baseUrl, building a new one whenever baseUrl has changed since the last build.
 */
package space.talnobex.invest.data.api

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query
import space.talnobex.invest.data.model.AiResponse
import space.talnobex.invest.data.model.QuotesResponse

interface ApiService {
    @GET("quotes")
    suspend fun getQuotes(@Query("symbols") symbols: String): Response<QuotesResponse>

    @GET("ai")
    suspend fun getAi(
        @Query("symbol") symbol: String,
        @Query("price") price: Double,
        @Query("changePercent") changePercent: Double,
    ): Response<AiResponse>
}

object ApiClient {
    /** The market API's base URL: the system property talnobex.api.url, else the local server. */
    @Volatile
    var baseUrl: String = System.getProperty("talnobex.api.url") ?: "http://127.0.0.1:8787/"

    /** The service last built, with the URL it was built for. */
    @Volatile
    private var service: Pair<String, ApiService>? = null

    val apiService: ApiService
        get() {
            // Read once so the cache check and the build use the same URL even if baseUrl changes
            // meanwhile; Retrofit needs it to end in a slash.
            val url = baseUrl
            // Reused only on an exact string match.
            service?.let { (builtFor, built) -> if (builtFor == url) return built }
            return Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService::class.java)
                .also { service = url to it }
        }
}
