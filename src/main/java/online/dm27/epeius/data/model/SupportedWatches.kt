/*
 * Keeps the catalogue of known watch models and resolves a device's reported name and model code
 * to one of them. Lookup in findMatching goes model code first, then the longest Bluetooth name
 * prefix found in the name, then an id from WatchCompatibility.normalizeModelId. isHiddenModel
 * builds on findMatching and on marker substrings to flag models kept out of VISIBLE_WATCHES. All
 * lookups read the same immutable lists, and list order decides which entry wins when several
 * match.
 */
package online.dm27.epeius.data.model

object SupportedWatches {
    /**
     * Eighteen entries; order matters because every lookup takes the first match, and prefix ties
     * keep this order after the stable sort.
     */
    val ALL_WATCHES: List<SupportedWatch> = listOf(
        SupportedWatch("rw4", "Redmi Watch 4", WatchFamily.REDMI_WATCH, "lchz.watch.n65gl", listOf("Redmi Watch 4"), "390x450", "rectangle"),
        SupportedWatch("rw5", "Redmi Watch 5", WatchFamily.REDMI_WATCH, "miwear.watch.o65w", listOf("Redmi Watch 5", "Watch 5"), "432x514", "rectangle"),
        SupportedWatch("rw5_lite", "Redmi Watch 5 Lite", WatchFamily.REDMI_WATCH, "lchz.watch.n65bgl", listOf("Redmi Watch 5 Lite"), "410x502", "rectangle"),
        SupportedWatch("rw5_active", "Redmi Watch 5 Active", WatchFamily.REDMI_WATCH, "lchz.watch.n65agl", listOf("Redmi Watch 5 Active"), "320x385", "rectangle"),
        SupportedWatch("rw6", "Redmi Watch 6", WatchFamily.REDMI_WATCH, "miwear.watch.o66w", listOf("Redmi Watch 6"), "432x514", "rectangle"),

        SupportedWatch("gen2_s1", "Xiaomi Watch S1", WatchFamily.XIAOMI_WATCH_S, "xiaomi.watch.m2112", listOf("Xiaomi Watch S1", "Watch S1", "M2112W1"), "466x466", "circle"),
        SupportedWatch("gen2_s1_active", "Xiaomi Watch S1 Active", WatchFamily.XIAOMI_WATCH_S, "xiaomi.watch.m2113", listOf("Xiaomi Watch S1 Active", "Watch S1 Active", "S1 Active", "M2113W1"), "466x466", "circle"),
        SupportedWatch("ws3", "Xiaomi Watch S3", WatchFamily.XIAOMI_WATCH_S, "miwear.watch.m69", listOf("Xiaomi Watch S3", "Watch S3"), "466x466", "circle"),
        SupportedWatch("ws4", "Xiaomi Watch S4", WatchFamily.XIAOMI_WATCH_S, "miwear.watch.s4", listOf("Xiaomi Watch S4", "Watch S4"), "466x466", "circle"),
        SupportedWatch("ws4_sport", "Xiaomi Watch S4 Sport", WatchFamily.XIAOMI_WATCH_S, "miwear.watch.s4sport", listOf("Xiaomi Watch S4 Sport"), "466x466", "circle"),
        SupportedWatch("ws5", "Xiaomi Watch S5", WatchFamily.XIAOMI_WATCH_S, "miwear.watch.s5", listOf("Xiaomi Watch S5", "Watch S5"), "466x466", "circle"),

        SupportedWatch("band9", "Xiaomi Smart Band 9", WatchFamily.SMART_BAND, "miwear.watch.n69gl", listOf("Xiaomi Smart Band 9", "Smart Band 9", "Band 9"), "192x490", "pill"),
        SupportedWatch("band9_active", "Xiaomi Smart Band 9 Active", WatchFamily.SMART_BAND, "miwear.watch.n69agl", listOf("Xiaomi Smart Band 9 Active", "Band 9 Active"), "172x320", "rectangle"),
        SupportedWatch("band10", "Xiaomi Smart Band 10", WatchFamily.SMART_BAND, "miwear.watch.n70gl", listOf("Xiaomi Smart Band 10", "Smart Band 10", "Band 10"), "192x490", "pill"),
        SupportedWatch("band11", "Xiaomi Smart Band 11", WatchFamily.SMART_BAND, "miwear.watch.n71gl", listOf("Xiaomi Smart Band 11", "Smart Band 11", "Band 11"), "192x490", "pill"),

        SupportedWatch("band8_pro", "Xiaomi Smart Band 8 Pro", WatchFamily.SMART_BAND_PRO, "lchz.watch.m82", listOf("Xiaomi Smart Band 8 Pro", "Band 8 Pro"), "336x480", "rectangle"),
        SupportedWatch("band9_pro", "Xiaomi Smart Band 9 Pro", WatchFamily.SMART_BAND_PRO, "miwear.watch.n82", listOf("Xiaomi Smart Band 9 Pro", "Band 9 Pro"), "336x480", "rectangle"),
        SupportedWatch("band10_pro", "Xiaomi Smart Band 10 Pro", WatchFamily.SMART_BAND_PRO, "miwear.watch.o82", listOf("Xiaomi Smart Band 10 Pro", "Band 10 Pro"), "336x480", "rectangle")
    )

    /**
     * Ids left out of VISIBLE_WATCHES and reported as hidden by isHiddenModel.
     */
    val HIDDEN_MODEL_IDS = setOf(
        "rw5_lite",
        "rw5_active"
    )
    
    /**
     * Evaluated once when the object initializes, so it must stay declared below ALL_WATCHES and
     * HIDDEN_MODEL_IDS; with the current data it keeps 16 of the 18 entries.
     */
    val VISIBLE_WATCHES = ALL_WATCHES.filter { it.id !in HIDDEN_MODEL_IDS }
    
    // Hidden if any known marker appears in name/model, or the resolved id is a hidden one.
    fun isHiddenModel(name: String?, modelCode: String?): Boolean {
        // Nulls become empty strings, and lowercasing lets the lowercase markers below match
        // "Redmi Watch 5 Lite" as "watch 5 lite".
        val lowerName = name?.trim().orEmpty().lowercase()
        val lowerModel = modelCode?.trim().orEmpty().lowercase()
        val haystack = "$lowerName $lowerModel"
        return haystack.contains("watch 5 lite") ||
                haystack.contains("watch 5 active") ||
                haystack.contains("rw5_lite") ||
                haystack.contains("rw5_active") ||
                haystack.contains("rw5lite") ||
                haystack.contains("rw5active") ||
                haystack.contains("n65bgl") ||
                haystack.contains("n65agl") ||
                WatchCompatibility.normalizeModelId(name.orEmpty()) in HIDDEN_MODEL_IDS ||
                WatchCompatibility.normalizeModelId(modelCode.orEmpty()) in HIDDEN_MODEL_IDS ||
                findMatching(name, modelCode)?.id in HIDDEN_MODEL_IDS
    }
    
    /**
     * Gives exactly the same answer as isHiddenModel.
     */
    fun isDevelopmentModel(name: String?, modelCode: String?): Boolean = isHiddenModel(name, modelCode)

    fun findMatching(name: String?, modelCode: String?): SupportedWatch? {
        // Trimmed, empty when null; an empty model code skips the exact-code step.
        val normalizedModelCode = modelCode?.trim().orEmpty()
        val normalizedName = name?.trim().orEmpty()

        if (normalizedModelCode.isNotEmpty()) {
            // Exact code match, case ignored, for example "MIWEAR.WATCH.S4" resolves to ws4.
            ALL_WATCHES.firstOrNull { it.modelCode.equals(normalizedModelCode, ignoreCase = true) }?.let { return it }
        }

        // Longest matching Bluetooth name prefix wins.
        ALL_WATCHES.flatMap { watch -> watch.bluetoothNamePrefixes.map { prefix -> prefix to watch } }
            .sortedByDescending { (prefix, _) -> prefix.length }
            .firstOrNull { (prefix, _) -> normalizedName.contains(prefix, ignoreCase = true) }
            ?.let { return it.second }

        // Falls back to normalizing the model code, or the name when the code is empty; null if no
        // id equals the result.
        val normalized = WatchCompatibility.normalizeModelId(normalizedModelCode.ifEmpty { normalizedName })
        return ALL_WATCHES.firstOrNull { it.id == normalized }
    }

    fun getById(id: String): SupportedWatch? {
        // Both sides pass through the same normalization, so an input matches whenever it
        // normalizes to the same value as a catalogue id.
        val normalized = WatchCompatibility.normalizeModelId(id)
        return ALL_WATCHES.firstOrNull { WatchCompatibility.normalizeModelId(it.id) == normalized }
    }
}
