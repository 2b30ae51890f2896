package ru.jalvemex.radar

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope

/** Уменьшенное изображение из данных вложения, для запуска в области корутин. */
fun uvedomleniyaVidImage(вложение: Вложение): suspend CoroutineScope.() -> ImageBitmap? = {
    уменьшенная(вложение.данные)
}
