/*
 * Holds one fixed header lambda, ШапкаЭкрана titled «Мои объекты», created once and reused.
 */
package ru.jalvemex.radar

import androidx.compose.runtime.Composable

internal object ComposableSingletonsObektyVidKt {
    val header: @Composable () -> Unit = {
        ШапкаЭкрана("Мои объекты")
    }
}
