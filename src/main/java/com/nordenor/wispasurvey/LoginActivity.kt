package com.nordenor.wispasurvey

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.nordenor.wispasurvey.data.SessionManager
import com.nordenor.wispasurvey.repository.NetworkModule
import com.nordenor.wispasurvey.ui.LocaleHelper
import com.nordenor.wispasurvey.ui.PrimaryButton
import com.nordenor.wispasurvey.ui.theme.WISPASurveyTheme
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {
    private var isLoading by mutableStateOf(false)
    private var errorRes by mutableStateOf<Int?>(null)

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            WISPASurveyTheme {
                LoginScreen(isLoading = isLoading, errorRes = errorRes, onLogin = ::signIn)
            }
        }
    }

    private fun signIn(user: String, password: String) {
        if (user.isBlank() || password.isEmpty()) {
            errorRes = R.string.login_error_missing
            return
        }
        isLoading = true
        errorRes = null
        lifecycleScope.launch {
            // null means signed in; otherwise the message to show.
            val error = try {
                // body() is null for an HTTP error, which ends up as the unknown error.
                val body = NetworkModule.apiService.login(login = user.trim(), pass = password).body()
                val token = body?.token
                val profile = body?.user
                if (body?.success == true && token != null && profile != null) {
                    SessionManager(this@LoginActivity).saveSession(token, profile.id, profile.nick, profile.email)
                    null
                } else {
                    loginErrorMessage(body?.error)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                R.string.login_error_network
            } catch (e: Exception) {
                R.string.login_error_unknown
            }

            if (error == null) {
                startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                finish()
            } else {
                errorRes = error
                isLoading = false
            }
        }
    }
}

/** The server's error code (sent with HTTP 200 and success=false) mapped to a message. */
private fun loginErrorMessage(code: String?): Int = when (code) {
    "missing" -> R.string.login_error_missing
    "invalid" -> R.string.login_error_invalid
    "not_activated" -> R.string.login_error_not_activated
    "rate_limit" -> R.string.login_error_rate_limit
    else -> R.string.login_error_unknown
}

@Composable
fun LoginScreen(isLoading: Boolean, errorRes: Int?, onLogin: (user: String, password: String) -> Unit) {
    var user by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }

    Scaffold(modifier = Modifier.systemBarsPadding()) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(stringResource(R.string.login_title), style = MaterialTheme.typography.h5.copy(fontWeight = FontWeight.Bold))
            Spacer(Modifier.height(24.dp))
            OutlinedTextField(
                value = user,
                onValueChange = { user = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.login_username_label)) },
                singleLine = true
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.login_password_label)) },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true
            )
            if (errorRes != null) {
                Text(stringResource(errorRes), Modifier.padding(top = 8.dp), color = MaterialTheme.colors.error)
            }
            Spacer(Modifier.height(24.dp))
            if (isLoading) {
                CircularProgressIndicator()
            } else {
                PrimaryButton(stringResource(R.string.login_button), { onLogin(user, password) })
            }
        }
    }
}
