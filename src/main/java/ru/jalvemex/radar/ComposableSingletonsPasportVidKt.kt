/*
 * Holds fixed composables for the passport screen: back and share icons for a top bar, and the
 * content shown while a passport is still being assembled. Each lambda is created once on first
 * access and reused.
 */
package ru.jalvemex.radar

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsPasportVidKt {
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = Цвета.чернила)
    }

    val shareIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Share, "Поделиться", tint = Цвета.печать)
    }

    /**
     * A ColumnScope extension, so it must be called inside a Column. Its two Text calls stack
     * vertically, with a витрина(18) heading in Цвета.чернила above muted explanatory text.
     */
    val passportPending: @Composable ColumnScope.() -> Unit = {
        Text("Паспорт собирается", color = Цвета.чернила, style = витрина(18))
        Text(
            "Сведения о объекте запрошены. Когда паспорт будет готов, он появится здесь — обычно это занимает несколько минут.",
            color = Цвета.чернилаМягкие,
            style = текст(15)
        )
    }
}
