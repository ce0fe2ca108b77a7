package space.talnobex.invest.data.supabase

/** A signed-in user of the Supabase sign-in service. */
data class SupabaseSession(
    val accessToken: String,
    val refreshToken: String,
    val userId: String,
    val email: String,
)
