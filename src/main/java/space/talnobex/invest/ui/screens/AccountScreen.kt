/*
 * Shows either a sign-in form or the signed-in email with a sign-out button. The loggedIn flow
 * from SessionStore picks which one, not local state, so the view switches only after saveSession
 * or clearSession has changed the store. Sign-in runs in the screen's coroutine scope: check the
 * inputs, sign in with SupabaseClient, fetch that user's cloud data, then save both together.
 * Inputs and the message use plain remember, so they reset whenever the tab is left and this
 * screen leaves composition.
 */
package space.talnobex.invest.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import space.talnobex.invest.data.SessionStore
import space.talnobex.invest.data.supabase.SupabaseClient
import space.talnobex.invest.ui.theme.Background
import space.talnobex.invest.ui.theme.OnBackground
import space.talnobex.invest.ui.theme.OnPrimary
import space.talnobex.invest.ui.theme.OnSurfaceVariant
import space.talnobex.invest.ui.theme.Outline
import space.talnobex.invest.ui.theme.Primary

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen() {
    val scope = rememberCoroutineScope()
    // Starts as false, so the form shows until the store's first value arrives.
    val loggedIn by SessionStore.loggedIn.collectAsState(initial = false)
    val email by SessionStore.email.collectAsState(initial = "")
    var emailInput by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var isSigningIn by remember { mutableStateOf(false) }

    fun signIn() {
        if (emailInput.isBlank() || password.isBlank()) {
            // The email is checked first: with both fields blank, the message asks for the email
            // and no request is sent.
            message = if (emailInput.isBlank()) "请输入邮箱" else "请输入密码"
            return
        }
        // Disables the button until the coroutine finishes, so repeated taps don't start parallel
        // sign-ins; the old message is cleared at once.
        isSigningIn = true
        message = null
        scope.launch {
            try {
                // Only the email is trimmed; the password goes as typed. A refused sign-in throws
                // an IOException carrying the service's error_description, which lands in the
                // catch below.
                val session = SupabaseClient.signIn(emailInput.trim(), password)
                // A failed fetch passes null, so the cloud data stored before stays.
                val cloudJson = runCatching { SupabaseClient.fetchCloud(session) }.getOrNull()
                SessionStore.saveSession(session, cloudJson)
                // Cleared only on success; after a failure both fields keep their text for a
                // retry.
                password = ""
            } catch (e: Exception) {
                // For example, a 400 reply with error_description "Invalid login credentials"
                // shows exactly that text; with no description it shows "HTTP 400".
                message = e.message ?: "登录失败"
            }
            // Runs after success and after a caught failure, re-enabling the button.
            isSigningIn = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("我的账户", color = Primary, fontWeight = FontWeight.Bold) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Background,
                    titleContentColor = OnBackground,
                ),
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val fieldColors = OutlinedTextFieldDefaults.colors(focusedTextColor = OnBackground, unfocusedTextColor = OnBackground, focusedBorderColor = Primary, unfocusedBorderColor = Outline)
            if (loggedIn) {
                Text("已登录", color = OnSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                // Shows the email from the store, not the typed input.
                Text(email, color = OnBackground, style = MaterialTheme.typography.titleMedium)
                // The store is cleared in the background; the form returns once loggedIn emits
                // false.
                OutlinedButton(onClick = { scope.launch { SessionStore.clearSession() } }) { Text("退出登录", color = Primary) }
            } else {
                OutlinedTextField(
                    value = emailInput, onValueChange = { emailInput = it },
                    label = { Text("邮箱") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), colors = fieldColors,
                )
                OutlinedTextField(
                    value = password, onValueChange = { password = it },
                    label = { Text("密码") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), colors = fieldColors,
                )
                Button(
                    onClick = { signIn() },
                    enabled = !isSigningIn,
                    colors = ButtonDefaults.buttonColors(containerColor = Primary, contentColor = OnPrimary),
                ) { Text(if (isSigningIn) "登录中…" else "登录") }
                message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}
