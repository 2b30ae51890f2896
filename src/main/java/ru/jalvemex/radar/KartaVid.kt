package ru.jalvemex.radar

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon

/**
 * Карта участка. Фон — подложка MapLibre, контур участка рисуется поверх
 * нативным Canvas. Если подложки нет, экран показывает один только контур
 * и подпись «Контур участка, без карты».
 *
 * Границы участка — по сведениям реестра; это не межевой план и не
 * топографическая съёмка, о чём сообщает подпись под картой.
 */
@Composable
fun КартаУчастка(границы: List<List<Double>>, собран: String?) {
    // Rows with fewer than two numbers are dropped. The first value is read as latitude and the
    // second as longitude, and any further values are ignored.
    val tochki = remember(границы) {
        границы.filter { it.size >= 2 }.map { LatLng(it[0], it[1]) }
    }
    // With fewer than three points there is no area to show, so nothing is rendered at all, not
    // even the caption.
    if (tochki.size < 3) return

    // Подложка не должна грузиться вечно: если за ЖДАТЬ_ПОДЛОЖКУ_МС она не
    // появилась, показывается контур без карты.
    val basemap = remember(tochki) { mutableStateOf(Подложка.Грузится) }
    // This restarts whenever the points change. It only moves the state from loading to absent, so
    // a map that reported itself ready in time keeps its state.
    LaunchedEffect(tochki) {
        delay(ЖДАТЬ_ПОДЛОЖКУ_МС)
        if (basemap.value == Подложка.Грузится) basemap.value = Подложка.Нет
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Цвета.лист)
                .border(1.dp, Цвета.линия, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            // Подложка снизу; пока её нет, поверх рисуется контур.
            // При смене точек карта создаётся заново.
            key(tochki) {
                ПодложкаКарты(tochki, basemap)
            }

            if (basemap.value != Подложка.Есть) {
                // The opaque background hides the map view underneath until the map reports itself
                // ready.
                Контур(tochki, Modifier.fillMaxSize().background(Цвета.лист))
                if (basemap.value == Подложка.Нет) {
                    Text(
                        text = "Контур участка, без карты",
                        modifier = Modifier.align(Alignment.BottomStart).padding(8.dp),
                        color = Цвета.чернилаМягкие,
                        style = текст(12),
                    )
                }
            }
        }
        val при = if (собран == null) "" else ", паспорт собран ${поМоскве(собран)}"
        Text(
            text = "Границы — по сведениям реестра$при. Это не межевой план " +
                "и не топографическая съёмка.",
            color = Цвета.чернилаМягкие,
            style = текст(12),
        )
    }
}

/**
 * Подложка MapLibre. Если карту создать не удалось, подложка сразу
 * помечается как отсутствующая.
 */
@Composable
private fun ПодложкаКарты(
    tochki: List<LatLng>,
    basemap: MutableState<Подложка>,
) {
    val context = LocalContext.current
    // This is remembered without a key. The surrounding key(tochki) is what forces a new map when
    // the points change.
    val holder = remember { Карта.создать(context, tochki, basemap) }
    // The state is written from an effect rather than during composition. The outline and the "no
    // map" caption then appear on the next frame.
    if (holder == null) {
        // Карту создать не удалось — подложки не будет.
        LaunchedEffect(Unit) { basemap.value = Подложка.Нет }
        return
    }

    // Карта уничтожается вместе с уходом из композиции.
    DisposableEffect(holder) {
        onDispose { holder.уничтожить() }
    }

    // События жизненного цикла передаются карте; при уходе наблюдатель
    // снимается, а карта останавливается.
    val lifecycle = androidx.lifecycle.compose.LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle, holder) {
        val наблюдатель = androidx.lifecycle.LifecycleEventObserver { _, событие ->
            holder.шаг(событие)
        }
        lifecycle.addObserver(наблюдатель)
        // The observer is removed before the map is stopped, so no lifecycle event reaches a
        // stopped map.
        onDispose {
            lifecycle.removeObserver(наблюдатель)
            holder.остановить()
        }
    }

    // The factory returns the view that was already created, so it is never built twice.
    AndroidView(
        factory = { holder.рамка },
        modifier = Modifier.fillMaxSize(),
    )
}

/**
 * Границы участка как замкнутый полигон: если кольцо не замкнуто, первая
 * точка повторяется в конце.
 */
internal fun участок(tochki: List<LatLng>): Polygon {
    val ring = tochki.map { Point.fromLngLat(it.longitude, it.latitude) }.toMutableList()
    // This needs a non-empty list. For example, points a, b, c, d become the ring a, b, c, d, a.
    if (ring.first() != ring.last()) ring.add(ring.first())
    return Polygon.fromLngLats(listOf(ring))
}

/**
 * Рамка вокруг участка: размах по каждой оси увеличен в 1,6 раза, но не
 * меньше 0,0012°, иначе маленький участок займёт всю карту.
 */
internal fun рамкаПоТочкам(tochki: List<LatLng>): LatLngBounds {
    val широты = tochki.map { it.latitude }
    val дол = tochki.map { it.longitude }
    val широта = (широты.min() + широты.max()) / 2
    val долгота = (дол.min() + дол.max()) / 2
    // For example, a span of 0.001° gives 0.0016 and a half of 0.0008. A span of 0.0005° gives
    // only 0.0008, so the floor of 0.0012 applies and the half is 0.0006.
    val полШирота = maxOf((широты.max() - широты.min()) * 1.6, 0.0012) / 2
    val полДол = maxOf((дол.max() - дол.min()) * 1.6, 0.0012) / 2
    return LatLngBounds.Builder()
        .include(LatLng(широта + полШирота, долгота + полДол))
        .include(LatLng(широта - полШирота, долгота - полДол))
        .build()
}

/**
 * Контур участка по сведениям реестра, ориентированный на север.
 */
@Composable
private fun Контур(tochki: List<LatLng>, modifier: Modifier) {
    Canvas(modifier = modifier.padding(20.dp)) {
        val широты = tochki.map { it.latitude }
        val дол = tochki.map { it.longitude }
        val north = широты.max()
        val south = широты.min()
        val west = дол.min()
        val east = дол.max()

        // Долгота сжимается по косинусу широты: иначе участок под любой
        // широтой нарисовался бы перетянутым вширь.
        val k = Math.cos(Math.toRadians((north + south) / 2))
        val ширина = (east - west) * k
        val высота = north - south
        val safeW = if (ширина > 0) ширина else 0.000001
        val safeH = if (высота > 0) высота else 0.000001
        val scale = minOf(size.width / safeW, size.height / safeH).toFloat()
        // The leftover space is split evenly, which centres the figure.
        val offx = (size.width - (safeW * scale).toFloat()) / 2
        val offy = (size.height - (safeH * scale).toFloat()) / 2

        val path = Path()
        tochki.forEachIndexed { i, t ->
            val x = offx + ((t.longitude - west) * k * scale).toFloat()
            // Screen y grows downward, so y is measured from the northern edge.
            val y = offy + ((north - t.latitude) * scale).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        // Closing the path draws the last side even when the final point does not repeat the
        // first.
        path.close()
        drawPath(path, color = Цвета.печать.copy(alpha = 0.22f))
        drawPath(path, color = Цвета.печать, style = Stroke(width = 2.dp.toPx()))
    }
}

/**
 * Сколько ждать подложку, прежде чем показать контур «без карты».
 */
private const val ЖДАТЬ_ПОДЛОЖКУ_МС = 8_000L

internal const val ИСТОЧНИК_УЧАСТКА = "radar-uchastok"
internal const val СТИЛЬ_КАРТЫ = "https://tiles.openfreemap.org/styles/liberty"
