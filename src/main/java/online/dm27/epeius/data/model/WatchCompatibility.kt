/*
 * Turns watch and watchface model strings into one canonical id, then decides which watchfaces may
 * go on which watch. Every public function first passes its inputs through normalizeModelId, so
 * case, aliases and separators never matter. isWatchfaceCompatible adds hard Redmi Watch 4 versus
 * 5/6 exclusions on top of the list that getCompatibleWatchfaceModels builds, and
 * getModelDisplayName reuses the same normalization.
 */
package online.dm27.epeius.data.model

/**
 * Правила совместимости моделей:
 * - `normalizeModelId` — нормализация идентификатора модели.
 * - `getCompatibleWatchfaceModels` — какие wf‑модели подходят под часы пользователя.
 * - `isWatchfaceCompatible` — совместимость конкретного pack'а.
 */
object WatchCompatibility {

    /** Нормализует любое представление модели к короткому `targetModel`. */
    fun normalizeModelId(id: String): String {
        var s = id.trim().lowercase()
        // Separators are removed before matching, so 'Mi Band 9 Pro', 'mi-band-9-pro' and
        // 'band9_pro' all end as miband9pro or band9pro and map to band9_pro; canonical ids
        // therefore normalize to themselves.
        s = s.replace("_", "").replace("-", "").replace(" ", "")
        // Unknown ids fall back to the trimmed, lowercased input with its separators kept, so 'Foo
        // Watch' becomes 'foo watch'.
        return when (s) {
            "band9pro", "9pro" -> "band9_pro"
            "band9", "mb9", "miband9", "smartband9" -> "band9"
            "band10", "mb10", "miband10", "smartband10" -> "band10"
            "band10pro", "10pro", "miband10pro", "smartband10pro" -> "band10_pro"
            "band11", "mb11", "miband11", "smartband11" -> "band11"
            "redmiwatch5", "rw5" -> "rw5"
            "redmiwatch5lite", "rw5lite" -> "rw5_lite"
            "redmiwatch6", "rw6" -> "rw6"
            "redmiwatch5active", "rw5active" -> "rw5_active"
            "redmiwatch4", "rw4" -> "rw4"
            "watchs1", "xiaomiwatchs1", "gen2", "m2112", "m2113", "s1" -> "gen2"
            "watchs1active", "gen2s1", "m2112w1", "m2113w1", "gen2s1active",
            "xiaomiwatchs1active", "s1active" -> "gen2"
            "watchs3", "xiaomiwatchs3", "ws3" -> "ws3"
            "watchs4", "xiaomiwatchs4", "ws4" -> "ws4"
            "watchs5", "xiaomiwatchs5", "ws5" -> "ws5"
            "watchs4sport", "ws4sport" -> "ws4_sport"
            "band8pro", "smartband8pro", "miband8pro", "8pro" -> "band8_pro"
            "smartband9pro", "miband9pro" -> "band9_pro"
            else -> id.trim().lowercase()
        }
    }

    /** Все wf-модели, под которые может быть помечен pack для этих часов. */
    fun getCompatibleWatchfaceModels(watchModelId: String): List<String> {
        val norm = normalizeModelId(watchModelId)
        // The watch's own id always comes first; for example, band10_pro yields band10_pro,
        // band9_pro, band8_pro.
        val compatible = mutableListOf(norm)
        when (norm) {
            "rw5" -> compatible += "rw6"
            "rw6" -> compatible += "rw5"
            "gen2" -> { compatible += "gen2_s1"; compatible += "gen2_s1_active" }
            "band9_pro" -> { compatible += "band8_pro" }
            "band10_pro" -> { compatible += "band9_pro"; compatible += "band8_pro" }
            "band11" -> compatible += "band10"
            "rw4" -> {
                // RW4 не должен получать watchface для RW5/RW6.
            }
        }
        return compatible.distinct()
    }

    /**
     * Является ли watchface target (например, `rw5`, `band10_pro`, `all`) совместимым
     * с моделью часов пользователя.
     *
     * Ключевая защита: никогда не пускаем RW5/RW6-watchface на RW4 и наоборот.
     */
    fun isWatchfaceCompatible(watchfaceTargetModel: String, userWatchModelId: String): Boolean {
        val wfNorm = normalizeModelId(watchfaceTargetModel)
        val userNorm = normalizeModelId(userWatchModelId)

        // RW4-watchface не ставится на RW5/RW6.
        if ((userNorm == "rw5" || userNorm == "rw6" || userNorm == "rw5_lite" ||
                userNorm == "rw5_active") &&
            (wfNorm == "rw4" || wfNorm.contains("rw4") || wfNorm.contains("redmiwatch4"))
        ) {
            // Substring checks also catch fallback ids that merely contain rw4 or redmiwatch4.
            return false
        }
        // This is the reverse exclusion: an RW4 watch rejects any target that mentions rw5, rw6 or
        // their long forms, which also covers rw5_lite and rw5_active.
        if (userNorm == "rw4" &&
            (wfNorm == "rw5" || wfNorm == "rw6" || wfNorm == "rw5_lite" ||
                wfNorm == "rw5_active" || wfNorm.contains("rw5") || wfNorm.contains("rw6") ||
                wfNorm.contains("redmiwatch5") || wfNorm.contains("redmiwatch6"))
        ) {
            return false
        }
        // A target of all, or a blank target (which normalizes to empty), matches any watch not
        // caught above.
        if (wfNorm == "all" || wfNorm.isEmpty()) return true

        // List entries are normalized again so they compare in wfNorm's form, which turns gen2_s1
        // into gen2. For example, user rw6 with target 'Redmi Watch 5' gives rw5, found in [rw6,
        // rw5], so the result is true.
        val compatible = getCompatibleWatchfaceModels(userNorm).map { normalizeModelId(it) }
        return compatible.contains(wfNorm)
    }

    /** Человеческое имя для фильтра и сообщений. */
    fun getModelDisplayName(modelId: String): String {
        val norm = normalizeModelId(modelId)
        // The first SupportedWatches.ALL_WATCHES entry whose normalized id matches wins. The
        // built-in table covers other ids, and anything else returns the caller's original string.
        return SupportedWatches.ALL_WATCHES
            .firstOrNull { normalizeModelId(it.id) == norm }
            ?.name ?: when (norm) {
            "all" -> "Все модели"
            "band9_pro" -> "Smart Band 9 Pro"
            "band10_pro" -> "Smart Band 10 Pro"
            "band8_pro" -> "Smart Band 8 Pro"
            "band9" -> "Smart Band 9"
            "band10" -> "Smart Band 10"
            "band11" -> "Smart Band 11"
            "rw5" -> "Redmi Watch 5"
            "rw6" -> "Redmi Watch 6"
            "rw4" -> "Redmi Watch 4"
            "gen2" -> "Xiaomi Watch S1"
            "gen2_s1" -> "Xiaomi Watch S1"
            "gen2_s1_active" -> "Xiaomi Watch S1 Active"
            "ws3" -> "Xiaomi Watch S3"
            "ws4" -> "Xiaomi Watch S4"
            "ws5" -> "Xiaomi Watch S5"
            else -> modelId
        }
    }
}
