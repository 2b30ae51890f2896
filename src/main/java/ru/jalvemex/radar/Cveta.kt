package ru.jalvemex.radar

import androidx.compose.ui.graphics.Color

/**
 * Палитра приложения.
 */
object Цвета {
    val бумага = Color(0xFFF2EEE4)
    val лист = Color(0xFFFDFCFA)
    // Основной текст.
    val чернила = Color(0xFF1A1524)

    val чернилаМягкие = Color(0xFF453E52)

    val линия = Color(0xFFCEC4AE)

    val печать = Color(0xFF5A2880)

    val печатьСветлая = Color(0xFFF0EAF6)

    val отказ = Color(0xFFC02A22)

    val согласие = Color(0xFF126E42)

    val проверка = Color(0xFF125EA8)

    /**
     * This has the same value as отказ but is a separate constant, so changing отказ leaves it
     * alone, unlike земля and работа.
     */
    val тревога = Color(0xFFC02A22)

    // Тот же цвет, что согласие.
    val земля = согласие

    val налог = Color(0xFFA8600C)

    // Тот же цвет, что печать.
    val работа = печать

    val наблюдение = Color(0xFF7A1F5E)

}
