package online.dm27.epeius.ui.main

import kotlin.jvm.internal.Ref

/**
 * The count is read when invoked, so increments made after construction are shown.
 */
internal class ClearPreviewCacheDone(
    private val onDone: (String) -> Unit,
    private val deletedCount: Ref.IntRef,
) {
    operator fun invoke() {
        onDone(
            if (deletedCount.element > 0) "Очищено файлов кэша: ${deletedCount.element}"
            else "Кэш уже чист",
        )
    }
}
