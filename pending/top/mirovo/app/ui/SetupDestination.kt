package top.mirovo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlin.jvm.functions.Function4
import top.mirovo.app.ui.screens.SetupScreen
import top.mirovo.app.ui.viewmodel.SetupViewModel

/** Content of the "setup" destination in the main navigation graph. */
internal class SetupDestination(private val navController: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
        composer: Composer,
        changed: Int,
    ) {
        if (isTraceInProgress()) {
            traceEventStart(-1001073119, changed, -1, "top.mirovo.app.ui.MainNavigation.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainNavigation.kt:222)")
        }
        // Obtain the SetupViewModel from the current ViewModelStoreOwner.
        composer.startReplaceableGroup(1729797275)
        sourceInformation(composer, "CC(viewModel)P(3,2,1)*54@2502L7,64@2877L63:ViewModel.kt#3tja67")
        // This throws when no ViewModelStoreOwner is in scope. Inside a NavHost destination the
        // back stack entry normally provides one.
        val owner: ViewModelStoreOwner = LocalViewModelStoreOwner.getCurrent(composer, 6)
            ?: throw IllegalStateException("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
        // Owners without a default factory get empty CreationExtras, so the model is created
        // without owner-supplied extras.
        val extras: CreationExtras = if (owner is HasDefaultViewModelProviderFactory) {
            owner.defaultViewModelCreationExtras
        } else {
            CreationExtras.Empty
        }
        // If this owner already holds a SetupViewModel, that instance is returned, so it survives
        // recomposition.
        val model: ViewModel = viewModel(SetupViewModel::class, owner, null, null, extras, composer, 0, 0)
        // The viewModel lookup sits in its own replaceable group, which must close before the
        // callback groups start.
        composer.endReplaceableGroup()
        val setupViewModel = model as SetupViewModel
        composer.startReplaceGroup(-2062548066)
        val completeNavChanged = composer.changedInstance(navController)
        val controller = navController
        var completeValue = composer.rememberedValue()
        if (completeNavChanged || completeValue === Composer.Empty) {
            val completeAction: () -> Unit = {
                controller.navigate("dashboard") {
                    // Setup is removed from the stack on completion, so back from the dashboard
                    // does not return to setup.
                    popUpTo("setup") { inclusive = true }
                }
            }
            completeValue = completeAction
            composer.updateRememberedValue(completeValue)
        }
        @Suppress("UNCHECKED_CAST")
        val onSetupComplete = completeValue as () -> Unit
        composer.endReplaceGroup()
        composer.startReplaceGroup(-2062542999)
        val heirNavChanged = composer.changedInstance(navController)
        val heirController = navController
        var heirValue = composer.rememberedValue()
        if (heirNavChanged || heirValue === Composer.Empty) {
            // This is pushed without popUpTo, so setup stays underneath and back from heir_entry
            // returns to it.
            val heirAction: () -> Unit = { heirController.navigate("heir_entry") }
            heirValue = heirAction
            composer.updateRememberedValue(heirValue)
        }
        @Suppress("UNCHECKED_CAST")
        val onSetupHeirPin = heirValue as () -> Unit
        composer.endReplaceGroup()
        SetupScreen(setupViewModel, onSetupComplete, false, onSetupHeirPin, composer, 0, 4)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
