/*
 * Hosts the whole UI: three bottom tabs, plus a search page and a symbol page that replace the tab
 * view while open. Three saveable values decide what is shown, checked in order: an open symbol
 * first, then searching, else the tabs. So opening a symbol from search leaves searching true, and
 * backing out of the symbol returns to search. Screens report navigation only through callbacks
 * that write these values. Each overlay page installs its own BackHandler so system back closes
 * it; the tab view installs none.
 */
package space.talnobex.invest

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import space.talnobex.invest.ui.screens.AccountScreen
import space.talnobex.invest.ui.screens.MarketScreen
import space.talnobex.invest.ui.screens.PortfolioScreen
import space.talnobex.invest.ui.screens.SearchScreen
import space.talnobex.invest.ui.screens.SymbolDetailScreen
import space.talnobex.invest.ui.theme.Background
import space.talnobex.invest.ui.theme.OnBackground
import space.talnobex.invest.ui.theme.OnPrimary
import space.talnobex.invest.ui.theme.OnSurfaceVariant
import space.talnobex.invest.ui.theme.Outline
import space.talnobex.invest.ui.theme.Primary
import space.talnobex.invest.ui.theme.PrimaryContainer
import space.talnobex.invest.ui.theme.Surface

/**
 * Order matters: an item's index is the value stored in tab, and the when below maps 0 to the
 * market screen, 1 to the portfolio and any other index to the account screen.
 */
private val tabs = listOf("行情" to Icons.Default.Home, "持仓" to Icons.AutoMirrored.Filled.List, "我的" to Icons.Default.Person)

/** The app: bottom tabs 行情 / 持仓 / 我的, with the search and symbol pages opened over them. */
@Composable
fun TradingJournal() {
    // Index into tabs. It lives here rather than in the Scaffold, so it keeps its value while an
    // overlay page has taken the Scaffold out of composition, and going back shows the same tab.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var searching by rememberSaveable { mutableStateOf(false) }
    var openSymbol by rememberSaveable { mutableStateOf<String?>(null) }

    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Primary, onPrimary = OnPrimary, primaryContainer = PrimaryContainer, secondaryContainer = PrimaryContainer,
            background = Background, onBackground = OnBackground, surface = Surface,
            onSurfaceVariant = OnSurfaceVariant, outline = Outline,
        ),
    ) {
        // Copied to a local val so the null check below smart-casts it to String; the delegated
        // var itself can't be smart-cast.
        val symbol = openSymbol
        when {
            symbol != null -> {
                BackHandler { openSymbol = null }
                SymbolDetailScreen(symbol = symbol, onBack = { openSymbol = null })
            }
            searching -> {
                BackHandler { searching = false }
                SearchScreen(onBack = { searching = false }, onOpenSymbol = { openSymbol = it })
            }
            else -> Scaffold(
                bottomBar = {
                    NavigationBar(containerColor = Surface) {
                        tabs.forEachIndexed { i, (label, icon) ->
                            NavigationBarItem(
                                selected = tab == i,
                                onClick = { tab = i },
                                icon = { Icon(icon, contentDescription = null) },
                                label = { Text(label) },
                                colors = NavigationBarItemDefaults.colors(selectedIconColor = Primary, selectedTextColor = Primary, indicatorColor = PrimaryContainer),
                            )
                        }
                    }
                },
            ) { padding ->
                Box(Modifier.padding(padding).consumeWindowInsets(padding)) {
                    when (tab) {
                        // Opening a symbol from the market leaves searching false, so back from
                        // that symbol page lands on the tabs again.
                        0 -> MarketScreen(onOpenSymbol = { openSymbol = it }, onOpenSearch = { searching = true })
                        1 -> PortfolioScreen()
                        else -> AccountScreen()
                    }
                }
            }
        }
    }
}
