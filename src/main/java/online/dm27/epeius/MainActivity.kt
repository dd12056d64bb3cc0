/*
 * Hosts the app's single Compose screen and passes outside requests to the shared view model. The
 * content follows the view model's theme flow and redraws in the new theme when it changes.
 * Lifecycle callbacks report foreground and background changes, and each resume triggers an
 * auto-connect check and a download-folder scan. Install and GATT-test requests arrive in two
 * ways: as broadcasts caught by a receiver that onCreate registers and onDestroy removes, or as
 * launch and new intents routed through handleIntent. Both install paths turn an optional "mode"
 * extra into an install mode in the same way.
 */
package online.dm27.epeius

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import online.dm27.epeius.data.ble.WatchfaceInstallMode
import online.dm27.epeius.ui.main.MainScreenViewModel
import online.dm27.epeius.ui.theme.EpeiusTheme

class MainActivity : ComponentActivity() {

    /**
     * The viewModels delegate keeps one view model across configuration changes, so the receiver
     * and the UI read and change the same state.
     */
    private val viewModel: MainScreenViewModel by viewModels()

    /**
     * Each action is accepted under two names, and the filter in onCreate lists the same four
     * strings, so a new action must be added in both places.
     */
    private val installReceiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(context: android.content.Context, intent: Intent?) {
            when (intent?.action) {
                "online.dm27.epeius.ACTION_INSTALL", "com.example.miwearinstaller.ACTION_INSTALL" -> {
                    // Without a "path" extra, a fixed file in the download folder is installed.
                    val path = intent.getStringExtra("path") ?: "/sdcard/Download/Glowing.mwz"
                    val modeStr = intent.getStringExtra("mode")?.lowercase()
                    // The mode is matched after lowercasing, so "BIN" gives RESOURCE_BIN, while a
                    // missing or unknown value such as "zip" falls back to AUTO.
                    val mode = when (modeStr) {
                        "bin", "resource", "resource_bin" -> WatchfaceInstallMode.RESOURCE_BIN
                        "mwz" -> WatchfaceInstallMode.MWZ
                        else -> WatchfaceInstallMode.AUTO
                    }
                    viewModel.installFromFileOrUri(path, null, this@MainActivity.contentResolver, mode)
                }
                "online.dm27.epeius.ACTION_TEST_GATT", "com.example.miwearinstaller.ACTION_TEST_GATT" -> {
                    // Only the first paired device is tried, and an empty list makes the broadcast
                    // do nothing.
                    val paired = viewModel.pairedDevices.value.firstOrNull()
                    if (paired != null) {
                        viewModel.connectGattPairedDevice(paired)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // collectAsStateWithLifecycle stops collecting while the activity is below STARTED.
            val currentTheme by viewModel.currentTheme.collectAsStateWithLifecycle()

            EpeiusTheme(themeMode = currentTheme) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    MainNavigation(viewModel = viewModel)
                }
            }
        }
        
        val filter = android.content.IntentFilter()
        filter.addAction("online.dm27.epeius.ACTION_INSTALL")
        filter.addAction("com.example.miwearinstaller.ACTION_INSTALL")
        filter.addAction("online.dm27.epeius.ACTION_TEST_GATT")
        filter.addAction("com.example.miwearinstaller.ACTION_TEST_GATT")
        // From API 33 a runtime receiver needs an explicit export flag, while older versions
        // instead limit senders to holders of a permission named after the package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(installReceiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(installReceiver, filter, "$packageName.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)
        }
        
        // Only the intent that started the activity is handled here, and later intents arrive
        // through onNewIntent.
        handleIntent(intent)
    }
    
    override fun onStart() {
        super.onStart()
        viewModel.onAppForegrounded()
    }

    override fun onResume() {
        super.onResume()
        // Resume also happens after dialogs or other apps close, so both calls can run many times
        // per session.
        viewModel.checkAutoConnect()
        viewModel.scanDownloadFolder()
    }

    override fun onStop() {
        super.onStop()
        viewModel.onAppBackgrounded()
    }
    
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent replaces the stored intent so later getIntent calls see this one and not the
        // launch intent.
        setIntent(intent)
        handleIntent(intent)
    }
    
    private fun handleIntent(intent: Intent?) {
        if (intent == null) return

        val action = intent.action
        val data = intent.data

        if (data != null && data.scheme == "epeius") {
            val key = data.getQueryParameter("key") ?: data.getQueryParameter("dev_key") ?: data.getQueryParameter("apiKey")
            if (!key.isNullOrBlank()) {
                viewModel.activateDeveloperKey(key) { success, message ->
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                }
            }
            // An epeius:// link is never a watchface file
            return
        }

        val filePath = intent.getStringExtra("file") ?: intent.getStringExtra("path")
        // This flag matters only when there is neither a file extra nor data; for example, an
        // ACTION_VIEW intent with no data installs the default file.
        val isInstallCommand = intent.getStringExtra("action") == "install" || action == Intent.ACTION_VIEW
        val modeStr = intent.getStringExtra("mode")?.lowercase()
        val mode = when (modeStr) {
            "bin", "resource", "resource_bin" -> WatchfaceInstallMode.RESOURCE_BIN
            "mwz" -> WatchfaceInstallMode.MWZ
            else -> WatchfaceInstallMode.AUTO
        }
        // The "file" extra takes precedence over "path", and both the path and the data URI are
        // passed on.
        if (filePath != null || data != null) {
            viewModel.installFromFileOrUri(filePath, data, contentResolver, mode)
        } else if (isInstallCommand) {
            viewModel.installFromFileOrUri("/sdcard/Download/Glowing.mwz", null, contentResolver, mode)
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Unregister errors are ignored so that onDestroy still finishes.
        try { unregisterReceiver(installReceiver) } catch (_: Throwable) {}
    }
}
