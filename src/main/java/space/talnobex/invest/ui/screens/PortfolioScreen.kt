/*
 * Shows the user's portfolio: trades come from the JSON text in SessionStore.cloudJson, quotes and
 * FX rates for their symbols come from ApiClient, and PortfolioEngine turns the three into
 * positions and a summary drawn as cards. The local states inside PortfolioScreen are shared by
 * the load function, the LaunchedEffects and the dialog callbacks. Any change to the trade list
 * restarts a quote fetch, and any change to trades, quotes or rates recomputes positions. New
 * trades are added to the cloud JSON through AddTradeDialog only while a session exists. Gains are
 * drawn in RedUp and losses in GreenDown.
 */
package space.talnobex.invest.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

import space.talnobex.invest.data.PortfolioEngine
import space.talnobex.invest.data.PortfolioSummary
import space.talnobex.invest.data.Position
import space.talnobex.invest.data.SessionStore
import space.talnobex.invest.data.api.ApiClient
import space.talnobex.invest.data.model.FxRates
import space.talnobex.invest.data.model.QuoteData
import space.talnobex.invest.data.model.Trade
import space.talnobex.invest.data.model.TradeJson
import space.talnobex.invest.ui.theme.GreenDown
import space.talnobex.invest.ui.theme.Background
import space.talnobex.invest.ui.theme.OnBackground
import space.talnobex.invest.ui.theme.OnPrimary
import space.talnobex.invest.ui.theme.OnSurfaceVariant
import space.talnobex.invest.ui.theme.Outline
import space.talnobex.invest.ui.theme.Primary
import space.talnobex.invest.ui.theme.PrimaryContainer
import space.talnobex.invest.ui.theme.RedUp
import space.talnobex.invest.ui.theme.Surface

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PortfolioScreen() {
    // Coroutines started here by load and by the save callback run in the composition's scope, so
    // they are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Until the flows emit, cloudJson is "" and session is null, so a save attempted before the
    // session arrives takes the not-connected branch.
    val cloudJson by SessionStore.cloudJson.collectAsState("")
    val session by SessionStore.session.collectAsState(null)

    // These are remembered MutableState holders read through .value, so the non-composable load
    // function and the callbacks can write them directly.
    val trades = remember { mutableStateOf(listOf<Trade>()) }
    val quotes = remember { mutableStateOf(mapOf<String, QuoteData>()) }
    val fx = remember { mutableStateOf(FxRates()) }
    // Starts true so the centered spinner shows until the trade effect either starts a load or
    // finds no trades and clears it.
    val isLoading = remember { mutableStateOf(true) }
    val isRefreshing = remember { mutableStateOf(false) }     // 下拉刷新时显示顶部转圈
    val showAddDialog = remember { mutableStateOf(false) }
    val toast = remember { mutableStateOf<String?>(null) }

    // Sets one of two flags: showSkeleton = true sets isLoading, which shows the spinner only
    // while there are no positions; false sets isRefreshing, which drives the pull-to-refresh
    // indicator. The trade list is read when the coroutine runs, and duplicate symbols are sent
    // once, e.g. trades for 600519, 600519 and AAPL give the query "600519,AAPL".
    fun load(showSkeleton: Boolean) {
        if (showSkeleton) isLoading.value = true else isRefreshing.value = true
        scope.launch {
            val t = trades.value
            // With no trades there is nothing to quote, so both flags are cleared here; otherwise
            // the spinner or refresh indicator would never stop.
            if (t.isEmpty()) { isLoading.value = false; isRefreshing.value = false; return@launch }
            val symbols = t.map { it.symbol }.distinct()
            try {
                val resp = ApiClient.apiService.getQuotes(symbols.joinToString(","))
                if (resp.isSuccessful) {
                    val body = resp.body()
                    // associateBy keys quotes by symbol, so a repeated symbol in the response
                    // keeps its last entry; a successful response with no body replaces quotes
                    // with an empty map.
                    quotes.value = body?.quotes?.associateBy { it.symbol }.orEmpty()
                    // Rates are replaced only when the response carries them; otherwise the
                    // previous FxRates stay in use.
                    body?.fx?.let { fx.value = it }
                }
            } catch (e: Exception) { /* keep previous data on failure */ }
            // Reached after success, after a non-successful response and after a caught exception
            // alike, so the indicators always stop once the request ends.
            isLoading.value = false
            isRefreshing.value = false
        }
    }

    // 云端数据变了 → 重新解析 trades；trades 变了 → 重新拉行情
    LaunchedEffect(cloudJson) { trades.value = TradeJson.parseList(cloudJson) }
    // Restarts whenever the trade list value changes, both from cloud parsing and from a local
    // save. An empty list clears the spinner and drops old quotes, so positions recompute without
    // stale prices.
    LaunchedEffect(trades.value) {
        if (trades.value.isNotEmpty()) load(showSkeleton = true)
        else { isLoading.value = false; quotes.value = emptyMap() }
    }

    // Recomputed only when trades, quotes or rates change, not on every recomposition.
    val positions = remember(trades.value, quotes.value, fx.value) {
        PortfolioEngine.computePositions(trades.value, quotes.value, fx.value)
    }
    val summary = remember(positions, fx.value) {
        PortfolioEngine.computeSummary(positions, fx.value)
    }
    // The summary card is hidden while the total CNY value is zero or negative, for example before
    // any quotes have arrived.
    val showBar = summary.totalValueCny > 0

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "跟你的策略",
                        color = Primary,
                        fontWeight = FontWeight.Bold,
                    )
                },
                actions = {
                    TextButton(onClick = { load(showSkeleton = false) }) { Text("刷新", color = OnSurfaceVariant) }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Background,
                    titleContentColor = OnBackground,
                ),
            )
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = { showAddDialog.value = true },
                containerColor = Primary,
                contentColor = OnPrimary,
            ) { Icon(Icons.Default.Add, contentDescription = "添加交易") }
        },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = isRefreshing.value,
            onRefresh = { load(showSkeleton = false) },
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            when {
                // The spinner replaces the list only when nothing can be shown yet; if positions
                // already exist, a reload keeps them visible.
                isLoading.value && positions.isEmpty() -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = Primary)
                    }
                }
                else -> {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        if (showBar) SummaryCard(summary = summary)
                        positions.forEach { pos ->
                            PositionRow(position = pos)
                        }
                    }
                }
            }
        }
    }

    // The dialog stays in composition only while this flag is true, so its remembered field values
    // reset each time it reopens.
    if (showAddDialog.value) {
        AddTradeDialog(
            onDismiss = { showAddDialog.value = false },
            onSave = { symbol, market, side, shares, price, fee ->
                showAddDialog.value = false
                scope.launch {
                    try {
                        // Saving needs a logged-in session because trades are kept only in the
                        // cloud JSON blob.
                        if (session != null) {
                            // The new trade is appended to the current cloud text; if
                            // saveCloudBlob throws, the local trade list is left unchanged and the
                            // exception message is shown instead.
                            val json = TradeJson.append(cloudJson, symbol, market, side, shares, price, fee)
                            SessionStore.saveCloudBlob(json)
                            // Assigning trades also restarts the effect keyed on the trade list,
                            // which starts its own load with the spinner flag alongside the
                            // refresh load below.
                            trades.value = TradeJson.parseList(json)
                            toast.value = "已保存"
                            load(showSkeleton = false) // 重新拿行情 → 持仓 / 盈亏更新
                        } else {
                            toast.value = "未连接云端：请用您的账号登录后再记录交易"
                        }
                    } catch (e: Exception) {
                        // Falls back to a fixed message when the exception has no message.
                        toast.value = e.message ?: "保存失败"
                    }
                }
            },
        )
    }

    // The snackbar stays until its action button clears toast; nothing in this screen times it
    // out.
    val msg = toast.value
    if (msg != null) {
        Snackbar(
            modifier = Modifier.padding(16.dp),
            action = { TextButton(onClick = { toast.value = null }) { Text("好") } },
        ) { Text(msg) }
    }
}

@Composable
private fun SummaryCard(summary: PortfolioSummary) {
    // Zero profit counts as a gain and is drawn in RedUp.
    val pnlColor = if (summary.totalPnlCny >= 0) RedUp else GreenDown
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Surface),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
            Text("总资产（CNY）", color = OnSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            // String.format uses the default locale, e.g. 12345.678 becomes "¥ 12345.68" with a
            // point decimal separator.
            Text(
                "¥ %.2f".format(summary.totalValueCny),
                color = OnBackground,
                style = MaterialTheme.typography.headlineLarge.copy(fontFamily = FontFamily.Monospace),
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            // 颜色只用于累计盈亏（正红负绿）；总资产保持黑白
            Text(
                "累计盈亏 %+.2f（%+.2f%%）".format(summary.totalPnlCny, summary.totalPnlPct),
                color = pnlColor,
                style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "共 ${summary.positionCount} 只持仓",
                color = OnSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun PositionRow(position: Position) {
    // Same sign rule as the summary: cnyPnl of zero or more uses RedUp, below zero GreenDown.
    val pnlColor = if (position.cnyPnl >= 0) RedUp else GreenDown
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Surface),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(position.name, color = OnBackground, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.width(6.dp))
                    // The chip only labels the market code; its click handler does nothing.
                    AssistChip(
                        onClick = {},
                        label = { Text(text = position.market, style = MaterialTheme.typography.labelSmall) },
                        colors = AssistChipDefaults.assistChipColors(containerColor = PrimaryContainer.copy(alpha = 0.3f)),
                    )
                }
                Text(position.symbol, color = OnSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                Text(
                    "%.0f 股 · 成本 %.3f".format(position.shares, position.avgCost),
                    color = OnSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    "¥ %.2f".format(position.cnyValue),
                    color = OnBackground,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium.copy(fontFamily = FontFamily.Monospace),
                )
                Text(
                    "%+.2f（%+.2f%%）".format(position.cnyPnl, position.pnlPct),
                    color = pnlColor,
                    style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                )
            }
        }
    }
}

/**
 * Keeps every input as raw text and parses it only when Save is pressed; closing the dialog after
 * a valid save is left to onSave.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddTradeDialog(
    onDismiss: () -> Unit,
    onSave: (symbol: String, market: String, side: String, shares: Double, price: Double, fee: Double) -> Unit,
) {
    var symbol by remember { mutableStateOf("") }
    // Defaults are market "A" and side "BUY", so a trade saved without touching the chips is
    // recorded as a buy on that market.
    var market by remember { mutableStateOf("A") }
    var side by remember { mutableStateOf("BUY") }
    var shares by remember { mutableStateOf("") }
    var price by remember { mutableStateOf("") }
    var fee by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Surface,
        confirmButton = {
            TextButton(
                onClick = {
                    val sharesValue = shares.toDoubleOrNull() ?: 0.0
                    val priceValue = price.toDoubleOrNull() ?: 0.0
                    val feeValue = fee.toDoubleOrNull() ?: 0.0
                    // 代码非空且股数、价格为正才保存
                    if (symbol.isNotBlank() && sharesValue > 0 && priceValue > 0) {
                        // Invalid input neither calls onSave nor shows a message, so the dialog
                        // simply stays open.
                        onSave(symbol, market, side, sharesValue, priceValue, feeValue)
                    }
                },
            ) { Text("保存", color = Primary) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消", color = OnSurfaceVariant) } },
        title = { Text("记录交易", color = OnBackground) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    value = symbol, onValueChange = { symbol = it },
                    label = { Text("股票代码") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(focusedTextColor = OnBackground, unfocusedTextColor = OnBackground, focusedBorderColor = Primary, unfocusedBorderColor = Outline),
                )
                Text("市场", color = OnSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Each pair maps the stored market key to its displayed label; only the key is
                    // kept in market and passed to onSave.
                    listOf("A" to "A股", "HK" to "港股", "US" to "美股", "CRYPTO" to "加密").forEach { (k, label) ->
                        FilterChip(selected = market == k, onClick = { market = k }, label = { Text(label) })
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The two chips make side exclusive, and it only ever holds "BUY" or "SELL".
                    FilterChip(selected = side == "BUY", onClick = { side = "BUY" }, label = { Text("买入") })
                    FilterChip(selected = side == "SELL", onClick = { side = "SELL" }, label = { Text("卖出") })
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The keyboard type only hints which keyboard to show; any text can still be
                    // typed and is parsed on confirm.
                    OutlinedTextField(
                        value = shares, onValueChange = { shares = it },
                        label = { Text("股数") }, singleLine = true, modifier = Modifier.weight(1f),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        colors = OutlinedTextFieldDefaults.colors(focusedTextColor = OnBackground, unfocusedTextColor = OnBackground, focusedBorderColor = Primary, unfocusedBorderColor = Outline),
                    )
                    OutlinedTextField(
                        value = price, onValueChange = { price = it },
                        label = { Text("成交价") }, singleLine = true, modifier = Modifier.weight(1f),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        colors = OutlinedTextFieldDefaults.colors(focusedTextColor = OnBackground, unfocusedTextColor = OnBackground, focusedBorderColor = Primary, unfocusedBorderColor = Outline),
                    )
                }
                OutlinedTextField(
                    value = fee, onValueChange = { fee = it },
                    label = { Text("手续费（可选）") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    colors = OutlinedTextFieldDefaults.colors(focusedTextColor = OnBackground, unfocusedTextColor = OnBackground, focusedBorderColor = Primary, unfocusedBorderColor = Outline),
                )
            }
        },
    )
}
