/*
 * Brings the app with the hardcoded package to the foreground so it can resume health data sync.
 * It does nothing when that package has no launch intent, and it logs any throwable as a warning
 * rather than passing it on.
 */
package online.dm27.epeius.data.service

import android.content.Context
import android.content.Intent

import online.dm27.epeius.data.logging.AppLogger

/**
 * Запускает Mi Fitness, чтобы возобновить синхронизацию данных о здоровье.
 */
object MiFitnessHelper {

    private const val TAG = "MiFitnessHelper"

    fun restartMiFitness(context: Context) {
        try {
            val intent = context.packageManager
                .getLaunchIntentForPackage("com.xiaomi.wearable")
            // The intent is null when the package is not installed or has no launcher activity,
            // and that case stays silent.
            if (intent != null) {
                // NEW_TASK is needed because the given context may not be an Activity.
                intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                )
                context.startActivity(intent)
                AppLogger.i(TAG, "Mi Fitness launch intent sent to resume health sync")
            }
        } catch (t: Throwable) {
            AppLogger.w(TAG, "Could not restart Mi Fitness: ${t.message}")
        }
    }
}
