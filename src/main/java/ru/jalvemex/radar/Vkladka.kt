/*
 * Lists the app's five tabs, each pairing a display title, a route string and a drawable icon
 * resource.
 */
package ru.jalvemex.radar

// Вкладки приложения: название, маршрут и значок.
enum class Вкладка(val название: String, val маршрут: String, val значок: Int) {
    Главная("Главная", "glavnaya", R.drawable.znak_dom),
    Объекты("Объекты", "obekty", R.drawable.znak_zdaniya),
    Юрист("Ваш юрист", "yurist", R.drawable.znak_yurist),
    Услуги("Услуги", "uslugi", R.drawable.znak_setka),
    Ещё("Ещё", "eshchyo", R.drawable.znak_eshchyo),
}
