/*
 * Sets up single-screen navigation: a back stack starting at Main, a provider that draws
 * MainScreen for that key, and NavDisplay joining them.
 */
package online.dm27.epeius

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay
import online.dm27.epeius.ui.main.MainScreen
import online.dm27.epeius.ui.main.MainScreenViewModel

@Composable
fun MainNavigation(viewModel: MainScreenViewModel = androidx.lifecycle.viewmodel.compose.viewModel()) {
    val mainBackStack = rememberNavBackStack(Main)

    // Back pops the top key, so popping from Main leaves the stack empty. Keying remember on the
    // stack reuses one lambda per stack instance.
    val onBack: () -> Unit = remember (mainBackStack) { { mainBackStack.removeLastOrNull() } }

    val entryProvider = entryProvider<NavKey> {
        entry<Main> {
            MainScreen(viewModel)
        }
    }

    NavDisplay(backStack = mainBackStack, onBack = onBack, entryProvider = entryProvider)
}
