/*
 * Holds the root composable and the sign-in and profile screens. NexoraApp collects uiState and
 * draws exactly one screen for state.screen. Every action, from login to retry, is a call on the
 * view model, whose new state flows back through the same collection. Back presses are taken over
 * only on the details and player screens.
 */
package br.com.oblarel.nexora.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.oblarel.nexora.AppScreen
import br.com.oblarel.nexora.CatalogPreparation
import br.com.oblarel.nexora.NexoraUiState
import br.com.oblarel.nexora.NexoraViewModel
import br.com.oblarel.nexora.canSelectProfile
import br.com.oblarel.nexora.ui.theme.nexoraBackground
import br.com.oblarel.nexora.ui.theme.nexoraCoral
import br.com.oblarel.nexora.ui.theme.nexoraMuted
import br.com.oblarel.nexora.ui.theme.nexoraWhite

/** The root: the screen that uiState.screen names. */
@Composable
fun NexoraApp(viewModel: NexoraViewModel) {
    // Recomposes on every new state the view model emits, and every screen receives the same
    // snapshot.
    val state by viewModel.uiState.collectAsState()
    // Disabled on the other screens, so a back press there falls through to the activity's default
    // handling instead of calling goBack.
    BackHandler(state.screen in setOf(AppScreen.DETAILS, AppScreen.SERIES_DETAILS, AppScreen.PLAYER)) { viewModel.goBack() }
    Box(Modifier.fillMaxSize().background(nexoraBackground)) {
        when (state.screen) {
            AppScreen.SPLASH -> Text(
                "NEXORA", Modifier.align(Alignment.Center), color = nexoraCoral, fontSize = 40.sp, fontWeight = FontWeight.Black
            )
            AppScreen.LOGIN -> LoginScreen(state, viewModel::login)
            AppScreen.PROFILES -> ProfilesScreen(state, viewModel)
            AppScreen.BROWSE -> BrowseScreen(state, viewModel)
            AppScreen.DETAILS -> DetailsScreen(state, viewModel)
            AppScreen.SERIES_DETAILS -> SeriesDetailsScreen(state, viewModel)
            // With no playback state the player screen stays blank instead of failing.
            AppScreen.PLAYER -> state.playback?.let { PlayerScreen(it, viewModel) }
        }
    }
}

/**
 * Centres its children vertically with a fixed 14 dp gap between them.
 */
@Composable
private fun CenteredColumn(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) { content() }
}

@Composable
fun LoginScreen(state: NexoraUiState, onLogin: (String, String) -> Unit) {
    // rememberSaveable keeps the typed text across configuration changes. The fields are local, so
    // the view model sees them only when ENTRAR is pressed.
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    CenteredColumn {
        Text("NEXORA", color = nexoraCoral, fontSize = 36.sp, fontWeight = FontWeight.Black)
        Text("Entre com sua conta Redmax", color = nexoraMuted)
        OutlinedTextField(username, { username = it }, Modifier.width(360.dp), label = { Text("Usuário") }, singleLine = true)
        OutlinedTextField(
            password, { password = it }, Modifier.width(360.dp),
            label = { Text("Senha") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
        )
        state.loginError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Passes the fields exactly as typed, even when blank; the spinner below shows while
        // state.authenticating is true.
        FocusButton("ENTRAR", null, { onLogin(username, password) }, Modifier.width(360.dp))
        if (state.authenticating) CircularProgressIndicator(color = nexoraCoral)
    }
}

/** One profile per account, named by its user. */
@Composable
fun ProfilesScreen(state: NexoraUiState, viewModel: NexoraViewModel) {
    // The name is empty when there is no session, and the button then shows only its icon.
    val name = state.session?.username.orEmpty()
    CenteredColumn {
        Text("Quem está assistindo?", color = nexoraWhite, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        // canSelectProfile only picks the button style; the click always calls selectProfile with
        // the name.
        FocusButton(name, Icons.Rounded.Person, { viewModel.selectProfile(name) }, primary = state.canSelectProfile())
        // IDLE and READY add nothing. The error line shows the state's errorMessage, or empty text
        // when none is set.
        when (state.catalogPreparation) {
            CatalogPreparation.LOADING -> {
                CircularProgressIndicator(color = nexoraCoral)
                Text("Preparando o catálogo...", color = nexoraMuted)
            }
            CatalogPreparation.ERROR -> {
                Text(state.errorMessage.orEmpty(), color = MaterialTheme.colorScheme.error)
                FocusButton("TENTAR NOVAMENTE", Icons.Rounded.Refresh, viewModel::retryCatalog)
            }
            else -> Unit
        }
    }
}
