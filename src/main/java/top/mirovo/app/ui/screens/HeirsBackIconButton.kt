package top.mirovo.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** Lambda para el botón Atrás de TopAppBar. */
internal class HeirsBackIconButton(
    private val onBack: () -> Unit,
) : @Composable () -> Unit {
    /**
     * Each tap goes straight to onBack. This class keeps no state of its own.
     */
    @Composable
    override fun invoke() {
        // The icon gets no description of its own, so only the button's role is announced.
        IconButton(
            onClick = onBack,
            content = { Icon(Icons.Default.ArrowBack, contentDescription = null) },
        )
    }
}
