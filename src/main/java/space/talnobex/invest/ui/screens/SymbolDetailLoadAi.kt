/*
 * Packages a call to loadAi as a no-argument function object that keeps the scope, symbol and
 * three state holders, so callers can start the load with a plain invoke.
 */
package space.talnobex.invest.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import space.talnobex.invest.data.model.QuoteData

// Callable reference to loadAi, bound to the detail screen's captured state.
internal class SymbolDetailLoadAi(
    private val scope: CoroutineScope,
    private val isAiLoading: MutableState<Boolean>,
    private val symbol: String,
    private val quote: MutableState<QuoteData?>,
    private val aiText: MutableState<String>,
) : () -> Unit {
    /**
     * Each call passes the same stored values, so repeated invocations share one set of states.
     */
    override fun invoke() {
        loadAi(
            scope = scope,
            isAiLoading = isAiLoading,
            symbol = symbol,
            quote = quote,
            aiText = aiText
        )
    }
}
