package by.beldevan.tv.data

/** Seconds as "m:ss": 75 gives "1:15". */
fun formatClock(seconds: Int): String {
    val s = seconds.coerceAtLeast(0)
    return "%d:%02d".format(s / 60, s % 60)
}

/** Seconds as "mm:ss", or "h:mm:ss" from an hour on. */
fun formatLong(seconds: Int): String {
    val s = seconds.coerceAtLeast(0)
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%02d:%02d".format(s / 60, s % 60)
}

/** "12 повт · 40 кг", "45 сек", "2,5 кг"; empty for no set or a set without values. */
fun formatSetLabel(set: TvSet?): String {
    if (set == null) return ""
    val weight = set.weight?.let { w ->
        (if (w % 1.0 == 0.0) w.toLong().toString() else w.toString().replace('.', ',')) + " кг"
    }
    return listOfNotNull(set.reps?.let { "$it повт" }, weight, set.timeSec?.let { "$it сек" }).joinToString(" · ")
}

/** Russian plural form for n: pluralRu(1, "подход", "подхода", "подходов") is "подход", 3 gives "подхода", 5 gives "подходов". */
fun pluralRu(n: Int, one: String, few: String, many: String): String {
    val m100 = Math.abs(n) % 100
    val m10 = m100 % 10
    return when {
        m100 in 11..14 -> many
        m10 == 1 -> one
        m10 in 2..4 -> few
        else -> many
    }
}

/** What comes after the current set: the coming set of this exercise while sets remain, else the next exercise, null after the last. */
fun tvNextLabel(state: TvState): String? {
    val item = state.item ?: return state.next?.name
    if (item.setIndex > item.setsTotal) return state.next?.name
    val label = formatSetLabel(item.plan.getOrNull(item.setIndex - 1))
    return "подход ${item.setIndex}/${item.setsTotal}" + if (label.isEmpty()) "" else " · $label"
}
