package space.talnobex.invest.ui.theme

import androidx.compose.ui.graphics.Color

// The app's colours, as in res/values/colors.xml. Red is up and green is down.
val Background = Color(0xFFF5F6F8)
val OnBackground = Color(0xFF1A1C1E)
val Surface = Color(0xFFFFFFFF)
val OnSurfaceVariant = Color(0xFF5F6368)
val Outline = Color(0xFFBDC1C6)
val Primary = Color(0xFF1565C0)
val OnPrimary = Color(0xFFFFFFFF)
val PrimaryContainer = Color(0xFFD6E4FF)
val RedUp = Color(0xFFE53935)
val GreenDown = Color(0xFF2E7D32)
