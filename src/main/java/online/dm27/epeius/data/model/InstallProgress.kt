/*
 * Holds one immutable snapshot of an install run: progress, status text, outcome flags, stage,
 * byte and slice counters, and speed.
 */
package online.dm27.epeius.data.model

/**
 * An all-default instance means idle, with nothing running, no error and zero counters.
 */
data class InstallProgress(
    val progress: Float = 0f,
    val statusText: String = "Ожидание",
    val isRunning: Boolean = false,
    val isSuccess: Boolean = false,
    val isError: Boolean = false,
    val errorDetails: String? = null,
    val stage: InstallStage = InstallStage.IDLE,
    val currentBytes: Long = 0,
    val totalBytes: Long = 0,
    val currentSlice: Int = 0,
    val totalSlices: Int = 0,
    val speedKbps: Float = 0f
)
