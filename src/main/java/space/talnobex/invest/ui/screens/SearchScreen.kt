/*
 * Looks up one or more symbol codes in the market API and lists the returned quotes, each with a
 * favourite toggle. search() parses the query, sets isLoading, and in the screen's scope writes
 * results and message from the reply; the list below only reads those states. Favourites come from
 * SessionStore's flow, so a star flips once toggleFavorite has written the store. BackTopBar,
 * shared with the symbol page, gives both pages the back arrow.
 */
package space.talnobex.invest.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import space.talnobex.invest.data.SessionStore
import space.talnobex.invest.data.api.ApiClient
import space.talnobex.invest.data.model.QuoteData
import space.talnobex.invest.ui.theme.Background
import space.talnobex.invest.ui.theme.OnBackground
import space.talnobex.invest.ui.theme.OnSurfaceVariant
import space.talnobex.invest.ui.theme.Outline
import space.talnobex.invest.ui.theme.Primary

@Composable
fun SearchScreen(onBack: () -> Unit, onOpenSymbol: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // Only the query is saveable; results, message and the loading flag are plain remember and
    // start empty after the activity is recreated.
    var query by rememberSaveable { mutableStateOf("") }
    var results by remember { mutableStateOf<List<QuoteData>>(emptyList()) }
    var message by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    val favorites by SessionStore.favorites.collectAsState(initial = emptySet())

    fun search() {
        // One or more codes, split on commas or spaces; a blank query looks nothing up.
        val codes = query.split(',', '，', ' ').filter { it.isNotBlank() }
        // Returns before isLoading is set, so a blank query neither shows the spinner nor sends a
        // request.
        if (codes.isEmpty()) return
        isLoading = true
        scope.launch {
            try {
                // All codes go in one request, joined with ASCII commas: "510300， 159915" becomes
                // "510300,159915".
                val resp = ApiClient.apiService.getQuotes(codes.joinToString(","))
                // A successful reply with no body or no quotes list counts as an empty result.
                results = if (resp.isSuccessful) resp.body()?.quotes.orEmpty() else emptyList()
                // An HTTP failure is reported before an empty result: a 404 shows 查询失败（404）, while
                // a 200 reply with no quotes shows 未找到 with the codes asked for.
                message = when {
                    !resp.isSuccessful -> "查询失败（${resp.code()}）"
                    results.isEmpty() -> "未找到：${codes.joinToString(",")}"
                    else -> null
                }
            } catch (e: Exception) {
                // A network or parse failure also clears the previous results, so no old rows stay
                // under the error.
                results = emptyList()
                message = "查询失败：${e.message ?: e.javaClass.simpleName}"
            }
            // Runs on both paths, hiding the spinner.
            isLoading = false
        }
    }

    Scaffold(topBar = { BackTopBar(title = "搜索", onBack = onBack) }) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            contentPadding = PaddingValues(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = query, onValueChange = { query = it },
                        label = { Text("代码，如 510300,159915") }, singleLine = true, modifier = Modifier.weight(1f),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { search() }),
                        colors = OutlinedTextFieldDefaults.colors(focusedTextColor = OnBackground, unfocusedTextColor = OnBackground, focusedBorderColor = Primary, unfocusedBorderColor = Outline),
                    )
                    TextButton(onClick = { search() }) { Text("查询", color = Primary) }
                }
            }
            // The spinner shows under the search row; earlier results stay listed until the reply
            // replaces them.
            if (isLoading) {
                item { Box(Modifier.fillMaxWidth().padding(16.dp), Alignment.Center) { CircularProgressIndicator(color = Primary) } }
            }
            message?.let { text ->
                item { Text(text, color = OnSurfaceVariant, fontSize = 13.sp) }
            }
            // Symbols serve as item keys, so each symbol may appear only once in a reply.
            items(results, key = { it.symbol }) { quote ->
                val isFavorite = quote.symbol in favorites
                // isFavorite is recomputed from the favourites flow on every recomposition, so
                // after a toggle the icon updates without local state.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Tapping the card hands the symbol to the caller, which opens its page.
                    Box(Modifier.weight(1f)) { QuoteCard(quote = quote, onClick = { onOpenSymbol(quote.symbol) }) }
                    // ⊹ adds the symbol to the favourites, ★ removes it.
                    IconButton(onClick = { scope.launch { SessionStore.toggleFavorite(quote.symbol) } }) {
                        Text(if (isFavorite) "★" else "⊹", color = if (isFavorite) Primary else OnSurfaceVariant, fontSize = 20.sp)
                    }
                }
            }
        }
    }
}

/** The top bar of a page opened over the tabs, with a back control. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BackTopBar(title: String, onBack: () -> Unit) {
    // Shared by the search and symbol pages; the back arrow calls onBack directly, apart from any
    // system-back handling the caller sets up.
    TopAppBar(
        title = { Text(title, fontWeight = FontWeight.Bold) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                // This content description is also how the tests find the back control.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Background,
            titleContentColor = OnBackground,
        ),
    )
}
