package by.beldevan.tv.data

/** Снапшот канала: последняя tv-картина + метаданные. */
data class TvStreamSnapshot(
    val state: TvState = TvState(),
    val owner: String? = null,
    val screenName: String = "Телевизор",
    val allowBrowse: Boolean = true,
    val connected: Boolean = false,
    /** Δ = now_сервера − now_телевизора. */
    val serverOffsetMs: Long = 0,
)
