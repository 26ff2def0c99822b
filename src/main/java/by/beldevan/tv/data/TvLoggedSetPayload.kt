package by.beldevan.tv.data

/** One done set as sent to log-set and finish; null fields are left out of the body. */
data class TvLoggedSetPayload(
    val itemId: String,
    val setNumber: Int,
    val reps: Int?,
    val weight: Double?,
    val timeSeconds: Int?,
)
