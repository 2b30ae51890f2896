/*
 * Holds two fixed RowScope button labels: a plain size-16 close label and a SemiBold size-15
 * resend label, each created once and reused.
 */
package ru.jalvemex.radar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsVhodVidKt {
    val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Закрыть", color = Цвета.печать, style = текст(16))
    }

    val resendLabel: @Composable RowScope.() -> Unit = {
        Text("Отправить ещё раз", color = Цвета.печать, style = текст(15, FontWeight.SemiBold))
    }
}
