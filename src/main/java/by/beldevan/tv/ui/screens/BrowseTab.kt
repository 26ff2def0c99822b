/*
 * Enumerates four tabs, each with a Russian label to display.
 */
package by.beldevan.tv.ui.screens

internal enum class BrowseTab(val label: String) {
    HOME("Главная"),
    QUICK("⚡ Быстрая"),
    CATALOG("Каталог"),
    COURSES("Видеокурсы"),
}
