/*
 * Hosts the whole interface in one activity. viewModels() ties NexoraViewModel to this activity,
 * so the same instance and its state survive configuration changes, and setContent renders
 * NexoraApp inside NexoraTheme.
 */
package br.com.oblarel.nexora

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import br.com.oblarel.nexora.ui.NexoraApp
import br.com.oblarel.nexora.ui.theme.NexoraTheme

class MainActivity : ComponentActivity() {
    private val viewModel: NexoraViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { NexoraTheme { NexoraApp(viewModel) } }
    }
}
