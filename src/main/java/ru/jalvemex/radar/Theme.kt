/*
 * Builds the app's Material 3 theme. It sets up two font families, a light colour scheme taken
 * from the Цвета palette, and a typography. In that typography, display, headline and title styles
 * use the serif family, while body and label styles use the sans family. `RadarTema` applies the
 * scheme and typography to its content. `витрина` and `текст` are public, so other code can build
 * styles that match the theme.
 */
package ru.jalvemex.radar

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Заголовки набираются IBM Plex Serif, основной текст — IBM Plex Sans. */
val ШрифтВитрины = FontFamily(Font(R.font.ibm_plex_serif_semibold, FontWeight.SemiBold))
/**
 * The sans family provides Normal, Medium and SemiBold faces. The serif family above provides only
 * SemiBold.
 */
val ШрифтТекста = FontFamily(
    Font(R.font.ibm_plex_sans_regular, FontWeight.Normal),
    Font(R.font.ibm_plex_sans_medium, FontWeight.Medium),
    Font(R.font.ibm_plex_sans_semibold, FontWeight.SemiBold),
)

// Незаданные цвета схемы берутся из значений по умолчанию.
private val colorScheme = lightColorScheme(
    primary = Цвета.печать,
    onPrimary = Color.White,
    primaryContainer = Цвета.печатьСветлая,
    onPrimaryContainer = Цвета.печать,
    secondary = Цвета.печать,
    onSecondary = Color.White,
    secondaryContainer = Цвета.печатьСветлая,
    onSecondaryContainer = Цвета.печать,
    background = Цвета.бумага,
    onBackground = Цвета.чернила,
    surface = Цвета.лист,
    onSurface = Цвета.чернила,
    surfaceVariant = Цвета.бумага,
    onSurfaceVariant = Цвета.чернилаМягкие,
    error = Цвета.отказ,
    onError = Color.White,
    outline = Цвета.линия,
    outlineVariant = Цвета.линия,
    surfaceContainerHighest = Цвета.бумага,
    surfaceContainerHigh = Цвета.лист,
    surfaceContainer = Цвета.лист,
    surfaceContainerLow = Цвета.лист,
)

/**
 * Top-level properties in one file are initialised in textual order. This value reads the font
 * families through `витрина` and `текст`, so it must stay below them. Typography slots not set
 * here keep Material's defaults.
 */
private val typography = Typography(
    displaySmall = витрина(34),
    headlineMedium = витрина(24),
    titleLarge = витрина(22),
    titleMedium = витрина(18),
    bodyLarge = текст(16),
    bodyMedium = текст(15),
    bodySmall = текст(13),
    labelLarge = текст(17, FontWeight.SemiBold),
    labelSmall = текст(11),
)

/**
 * Serif style with the colour fixed to чернила. For example, витрина(24) gives 24 sp SemiBold
 * serif. Any other вес has no matching serif face in the family.
 */
fun витрина(размер: Int, вес: FontWeight = FontWeight.SemiBold) = TextStyle(
    fontFamily = ШрифтВитрины,
    fontSize = размер.sp,
    fontWeight = вес,
    color = Цвета.чернила,
)

/**
 * Sans counterpart of `витрина`, defaulting to Normal weight. For example, текст(17,
 * FontWeight.SemiBold) is what labelLarge uses.
 */
fun текст(размер: Int, вес: FontWeight = FontWeight.Normal) = TextStyle(
    fontFamily = ШрифтТекста,
    fontSize = размер.sp,
    fontWeight = вес,
    color = Цвета.чернила,
)

/**
 * The colour scheme and typography are private to this file, so wrapping content in this function
 * is how the rest of the app gets them.
 */
@Composable
fun RadarTema(содержимое: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colorScheme, typography = typography, content = содержимое)
}
