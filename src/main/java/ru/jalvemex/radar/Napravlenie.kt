package ru.jalvemex.radar

import androidx.compose.ui.graphics.Color

/** Направление работы: название, пояснение, значок, цвет и коды услуг (sku). */
data class Napravlenie(
    val id: String,
    val название: String,
    val пояснение: String,
    val значок: Int,
    val цвет: Color,
    val sku: List<String>,
    val objektId: Int?,
)
