package online.dm27.epeius.data.model

/** Сведения о последней версии приложения на сервере (GET /api/v1/app/version). */
data class AppVersionInfo(
    val version_code: Int,
    val version_name: String,
    val changelog: String,
    val apk_url: String,
    val apk_size: Long,
    val released_at: String
)
