package ru.jalvemex.radar

import androidx.compose.ui.graphics.Color

/** Направление работы; экраны читают его под русскими именами. */
data class Napravlenie(
    val id: String,
    val nazvanie: String,
    val zadacha: String,
    val pamyatka: Int,
    val cvet: Color,
    val sku: List<String>,
    val objektId: Int?,
) {
    val название get() = nazvanie
    val пояснение get() = zadacha
    val значок get() = pamyatka
    val цвет get() = cvet
}
