package online.dm27.epeius

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/** Ключ навигации главного экрана. */
@Serializable
data object Main : NavKey
