/*
 * Holds fixed composables shared across screens: top-bar action content, a back icon, a close
 * label, a consent-text label and a no-object label. They are object vals, so each is built once
 * and reused.
 */
package ru.jalvemex.radar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsVidKt {
    /**
     * Draws ЗнакПрактики followed by a 16 dp Spacer, leaving a gap between the mark and the row's
     * trailing edge.
     */
    val topBarActions: @Composable RowScope.() -> Unit = {
        ЗнакПрактики()
        Spacer(Modifier.width(16.dp))
    }

    val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Закрыть", color = Цвета.печать, style = текст(16))
    }

    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = Цвета.чернила)
    }

    /**
     * Has the same body as topBarActions, so both render identical content. Editing one does not
     * change the other.
     */
    val topBarActionsWithBack: @Composable RowScope.() -> Unit = {
        ЗнакПрактики()
        Spacer(Modifier.width(16.dp))
    }

    val consentTextLabel: @Composable RowScope.() -> Unit = {
        Text("Текст согласия", color = Цвета.печать, style = текст(14, FontWeight.SemiBold))
    }

    /**
     * Sets no color of its own, so its color comes from текст(15) or the surrounding content
     * color, unlike the labels that pass Цвета.печать.
     */
    val noObjectLabel: @Composable () -> Unit = {
        Text("Без объекта", style = текст(15))
    }
}
