package top.mirovo.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** Lambda para el botón Atrás de TopAppBar. */
@Composable
internal fun HeirsBackIconButton(
    onBack: () -> Unit,
) {
    /**
     * Each tap goes straight to onBack. This function keeps no state of its own.
     */
    // The icon gets no description of its own, so only the button's role is announced.
    IconButton(
        onClick = onBack,
        content = { Icon(Icons.Default.ArrowBack, contentDescription = null) },
    )
}
