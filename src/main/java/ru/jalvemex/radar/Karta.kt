/*
 * Builds a MapLibre MapView inside a РамкаКарты and draws the plot from точки as a translucent
 * fill with an outline on top. создать does the synchronous setup and returns at once; the style,
 * layers and camera come later in the getMapAsync callback, which then sets basemap to Есть. The
 * owner then drives the view: шаг forwards start, resume, pause and stop events, and уничтожить
 * ends it.
 */
package ru.jalvemex.radar

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.Lifecycle
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource

/** Состояние подложки: грузится, не будет или показана. */
enum class Подложка { Грузится, Нет, Есть }

/** Карта MapLibre в РамкеКарты с контуром участка. */
internal class Карта private constructor(val рамка: РамкаКарты, private val вид: MapView) {

    // ON_CREATE has already been passed at creation, and ON_DESTROY is left to уничтожить().
    fun шаг(событие: Lifecycle.Event) {
        when (событие) {
            Lifecycle.Event.ON_START -> вид.onStart()
            Lifecycle.Event.ON_RESUME -> вид.onResume()
            Lifecycle.Event.ON_PAUSE -> вид.onPause()
            Lifecycle.Event.ON_STOP -> вид.onStop()
            else -> {}
        }
    }

    fun остановить() = вид.onStop()

    fun уничтожить() = вид.onDestroy()

    companion object {
        /** null — карту создать не удалось (например, нет нативной библиотеки MapLibre). */
        fun создать(context: Context, точки: List<LatLng>, basemap: MutableState<Подложка>): Карта? = try {
            MapLibre.getInstance(context)
            val рамка = РамкаКарты(context)
            val вид = MapView(context)
            // No saved state is passed, so the view starts fresh; onCreate has to come before the
            // start and resume calls that шаг forwards.
            вид.onCreate(null)
            рамка.addView(вид)
            // The try covers only the setup in this block; this callback runs after создать has
            // already returned its Карта.
            вид.getMapAsync { карта ->
                карта.setStyle(Style.Builder().fromUri(СТИЛЬ_КАРТЫ)) { стиль ->
                    стиль.addSource(GeoJsonSource(ИСТОЧНИК_УЧАСТКА, участок(точки)))
                    // The fill, at 22% alpha, is added before the line layer, so the outline draws
                    // over it; both layers read the same source.
                    стиль.addLayer(
                        FillLayer("radar-uchastok-zalivka", ИСТОЧНИК_УЧАСТКА)
                            .withProperties(PropertyFactory.fillColor(Цвета.печать.copy(alpha = 0.22f).toArgb())),
                    )
                    стиль.addLayer(
                        LineLayer("radar-uchastok-kontur", ИСТОЧНИК_УЧАСТКА)
                            .withProperties(PropertyFactory.lineColor(Цвета.печать.toArgb()), PropertyFactory.lineWidth(2f)),
                    )
                    карта.moveCamera(CameraUpdateFactory.newLatLngBounds(рамкаПоТочкам(точки), 0))
                    // Set only once the style, source and both layers are in place and the camera
                    // has moved.
                    basemap.value = Подложка.Есть
                }
            }
            Карта(рамка, вид)
        } catch (_: Throwable) {
            null
        }
    }
}
