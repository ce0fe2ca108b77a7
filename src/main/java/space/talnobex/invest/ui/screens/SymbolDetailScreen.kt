/*
 * Shows one symbol's quote and, on request, an AI note about it. A LaunchedEffect loads the quote
 * when the page opens. The AI button is enabled only once a quote is there, and its click runs
 * askAi, which is built with the same state holders this screen reads. loadAi reads the quote at
 * the moment of the call and writes the spinner flag and the note back into those holders.
 */
package space.talnobex.invest.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import space.talnobex.invest.data.api.ApiClient
import space.talnobex.invest.data.model.QuoteData
import space.talnobex.invest.ui.theme.OnPrimary
import space.talnobex.invest.ui.theme.OnSurfaceVariant
import space.talnobex.invest.ui.theme.Primary

@Composable
fun SymbolDetailScreen(symbol: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Kept as MutableState objects rather than delegated vars so the holders themselves can be
    // passed out and written elsewhere.
    val quote = remember { mutableStateOf<QuoteData?>(null) }
    val isAiLoading = remember { mutableStateOf(false) }
    val aiText = remember { mutableStateOf("") }
    val loadError = remember { mutableStateOf<String?>(null) }
    // Remembered per symbol, so the click handler is rebuilt only when the symbol changes.
    val askAi = remember(symbol) { SymbolDetailLoadAi(scope, isAiLoading, symbol, quote, aiText) }

    LaunchedEffect(symbol) {
        try {
            val resp = ApiClient.apiService.getQuotes(symbol)
            // The reply can hold several quotes; only an exact symbol match is taken. With none,
            // quote stays null, no error shows and the AI button stays disabled.
            if (resp.isSuccessful) quote.value = resp.body()?.quotes?.firstOrNull { it.symbol == symbol }
            else loadError.value = "行情加载失败（${resp.code()}）"
        } catch (_: Exception) {
            // The exception's own message is dropped here.
            loadError.value = "行情加载失败"
        }
    }

    // The title is the code until the quote's name arrives.
    Scaffold(topBar = { BackTopBar(title = quote.value?.name ?: symbol, onBack = onBack) }) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            quote.value?.let { QuoteCard(quote = it) }
            loadError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(
                onClick = askAi,
                enabled = quote.value != null && !isAiLoading.value,
                colors = ButtonDefaults.buttonColors(containerColor = Primary, contentColor = OnPrimary),
            ) { Text("AI 解读") }
            // While a request runs, the spinner replaces any earlier note.
            if (isAiLoading.value) {
                CircularProgressIndicator(color = Primary)
            } else if (aiText.value.isNotEmpty()) {
                Text(aiText.value, color = OnSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** Asks the market API's AI endpoint about the quote current at this moment and puts its text in aiText. */
internal fun loadAi(
    scope: CoroutineScope,
    isAiLoading: MutableState<Boolean>,
    symbol: String,
    quote: MutableState<QuoteData?>,
    aiText: MutableState<String>,
) {
    // Does nothing until a quote has loaded; the price and change sent are those of this snapshot.
    val current = quote.value ?: return
    isAiLoading.value = true
    scope.launch {
        aiText.value = try {
            val resp = ApiClient.apiService.getAi(symbol, current.price, current.changePercent)
            val text = resp.body()?.text
            // A 2xx reply with a null or blank text also counts as failure, so a 200 shows AI
            // 解读失败（200）; a 500 shows AI 解读失败（500）.
            if (resp.isSuccessful && !text.isNullOrBlank()) text else "AI 解读失败（${resp.code()}）"
        } catch (e: Exception) {
            "AI 解读失败：${e.message ?: e.javaClass.simpleName}"
        }
        isAiLoading.value = false
    }
}
