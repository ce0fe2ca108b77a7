/*
 * Shows a pull-to-refresh list of market quotes for a fixed set of symbols, with chips that switch
 * between all quotes and the user's favourites. MarketScreen keeps the quote list, loading flags
 * and error text in remembered Compose state, and its local load function fills them from
 * ApiClient inside the screen's coroutine scope. Favourites come from SessionStore as a collected
 * flow and are only used to filter the quotes that are already loaded. Each visible quote is drawn
 * by QuoteCard, and tapping it passes the symbol up through onOpenSymbol.
 */
package space.talnobex.invest.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import space.talnobex.invest.data.SessionStore
import space.talnobex.invest.data.api.ApiClient
import space.talnobex.invest.data.model.QuoteData
import space.talnobex.invest.ui.theme.Background
import space.talnobex.invest.ui.theme.GreenDown
import space.talnobex.invest.ui.theme.OnBackground
import space.talnobex.invest.ui.theme.OnSurfaceVariant
import space.talnobex.invest.ui.theme.Primary
import space.talnobex.invest.ui.theme.RedUp
import space.talnobex.invest.ui.theme.Surface

/**
 * onOpenSymbol gets the tapped quote's symbol. onOpenSearch is wired to the top bar's only action
 * and does nothing by default.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MarketScreen(
    onOpenSymbol: (String) -> Unit,
    onOpenSearch: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    // Holds the last successfully loaded list. A failed or thrown request leaves it as it was, so
    // earlier quotes stay on screen under the error line.
    var quotes by remember { mutableStateOf<List<QuoteData>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var isRefreshing by remember { mutableStateOf(false) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Starts as an empty set, so the favourites filter shows nothing until the store's flow emits
    // its first value.
    val favorites by SessionStore.favorites.collectAsState(initial = emptySet())
    var showFavorites by remember { mutableStateOf(false) }

    // A single comma-joined string of fourteen symbols, sent as one request. Any favourite outside
    // this list can never appear in the favourites view.
    val defaultSymbols =
        "510300,510050,159915,159919,588000,512880,512480," +
            "512010,159865,159766,513100,513050,159937,518880"

    // The refresh argument picks which indicator to turn on: true drives the PullToRefreshBox
    // indicator, false drives the full-screen spinner.
    fun load(refresh: Boolean = false) {
        if (refresh) isRefreshing = true else isLoading = true
        scope.launch {
            try {
                val resp = ApiClient.apiService.getQuotes(defaultSymbols)
                // A successful response with a null body or null quotes clears the list to empty.
                // A non-success code keeps the old list and only sets the error text, for example
                // "…（500）…" for status 500.
                if (resp.isSuccessful) quotes = resp.body()?.quotes ?: emptyList()
                loadError = if (resp.isSuccessful) null else "行情加载失败（${resp.code()}），下拉重试"
            } catch (_: Exception) {
                loadError = "行情加载失败，下拉重试"
            }
            // A failure is shown under the chip row, and both flags must be reset here. Otherwise a
            // failed request would leave the spinner or the refresh indicator running forever.
            isLoading = false
            isRefreshing = false
        }
    }

    // Keyed on Unit, this runs once each time the screen enters composition, not on recomposition.
    LaunchedEffect(Unit) { load() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Background,
                    titleContentColor = OnBackground,
                ),
                actions = {
                    IconButton(onClick = onOpenSearch) {
                        Text("🔍", fontSize = 18.sp)
                    }
                }
            )
        },
    ) { padding ->
        val displayQuotes = if (showFavorites) quotes.filter { it.symbol in favorites } else quotes

        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = { load(refresh = true) },
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            // The full-screen spinner appears only while nothing has loaded yet. Once any quotes
            // exist, the list stays visible during reloads.
            if (isLoading && quotes.isEmpty()) {
                Box(Modifier.fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator(color = Primary)
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                    contentPadding = PaddingValues(vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // 自选 Tab 栏
                    item {
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            FilterChip(
                                onClick = { showFavorites = false },
                                selected = !showFavorites,
                                label = { Text("全部指数", fontSize = 13.sp) },
                            )
                            FilterChip(
                                onClick = { showFavorites = true },
                                selected = showFavorites,
                                label = { Text("我的自选", fontSize = 13.sp) },
                                leadingIcon = { Text("★", fontSize = 11.sp) },
                            )
                        }
                    }
                    // The error item sits between the chip row and the quotes, so the chips remain
                    // usable while an error is shown.
                    loadError?.let { text ->
                        item { Text(text, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
                    }
                    // The empty hint appears only in favourites mode. An empty full list shows
                    // just the chip row, and the failure line when the load failed.
                    if (showFavorites && displayQuotes.isEmpty()) {
                        item {
                            Box(Modifier.fillMaxWidth().padding(32.dp), Alignment.Center) {
                                Text("暂无自选，点击 ⊹ 从搜索页添加", color = OnSurfaceVariant, fontSize = 13.sp)
                            }
                        }
                    }

                    // The symbol is the item key, so symbols in the response must be unique.
                    // Compose rejects duplicate keys in a lazy list.
                    items(displayQuotes, key = { it.symbol }) { quote ->
                        QuoteCard(quote = quote, onClick = { onOpenSymbol(quote.symbol) })
                    }
                }
            }
        }
    }
}

@Composable
fun QuoteCard(quote: QuoteData, onClick: (() -> Unit)? = null) {
    // A change of exactly zero counts as up, so 0.00% is drawn in RedUp. Only a negative
    // changePercent uses GreenDown.
    val isUp = quote.changePercent >= 0
    val priceColor = if (isUp) RedUp else GreenDown

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Surface),
        shape = RoundedCornerShape(14.dp),
        onClick = { onClick?.invoke() },
    ) {
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                Text(quote.name, color = OnBackground, fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium)
                Text(quote.symbol, color = OnSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            Column(horizontalAlignment = Alignment.End) {
                // Always three decimals, for example a price of 3.9 shows as 3.900. Monospace
                // keeps the digits aligned from card to card.
                Text(
                    String.format("%.3f", quote.price),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium.copy(fontFamily = FontFamily.Monospace),
                    color = priceColor,
                )
                // The plus flag forces a sign on both numbers, for example change 0.123 and
                // percent 1.5 give "+0.12 (+1.50%)", and -0.05 with -0.4 gives "-0.05 (-0.40%)".
                Text(
                    String.format("%+.2f (%+.2f%%)", quote.change, quote.changePercent),
                    color = priceColor,
                    style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                )
            }
        }
    }
}
