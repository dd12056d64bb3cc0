/*
 * Lists the app's colour themes, each with its user-facing title.
 */
package online.dm27.epeius.data.model

enum class ThemeMode(val title: String) {
    DARK_ORANGE("Тёмно-оранжевая"),
    SUPER_AMOLED("Super AMOLED"),
    LIGHT_ORANGE("Светлая")
}
