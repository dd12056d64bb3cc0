/*
 * Lists the install stages, from idle through stopping the companion app, connecting, auth,
 * transfer and activation, to success or error.
 */
package online.dm27.epeius.data.model

enum class InstallStage(val title: String) {
    IDLE("Ожидание запуска"),
    STOPPING_COMPANION("Остановка Mi Fitness"),
    CONNECTING("Подключение по Bluetooth SPP"),
    AUTHENTICATING("Авторизация и сессионные ключи"),
    PREPARING("Резервирование памяти на часах"),
    TRANSFERRING("Передача пакетов циферблата"),
    APPLYING("Активация на экране часов"),
    /**
     * SUCCESS and ERROR are the two end stages.
     */
    SUCCESS("Циферблат успешно установлен!"),
    ERROR("Ошибка установки")
}
