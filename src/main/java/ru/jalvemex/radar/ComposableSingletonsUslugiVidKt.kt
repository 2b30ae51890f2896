/*
 * Holds one fixed header lambda, ШапкаЭкрана titled «Услуги», created once and reused.
 */
package ru.jalvemex.radar

import androidx.compose.runtime.Composable

internal object ComposableSingletonsUslugiVidKt {
    val header: @Composable () -> Unit = {
        ШапкаЭкрана("Услуги")
    }
}
