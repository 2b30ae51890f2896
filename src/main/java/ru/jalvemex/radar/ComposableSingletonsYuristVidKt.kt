/*
 * Holds fixed composables for the lawyer screen: a header, an intro block with working hours, and
 * the content for an empty list of requests.
 */
package ru.jalvemex.radar

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsYuristVidKt {
    val header: @Composable () -> Unit = {
        ШапкаЭкрана("Ваш юрист")
    }

    /**
     * A ColumnScope extension whose two Text calls stack vertically: the intro at size 15 above
     * the working hours at size 13, both in Цвета.чернилаМягкие.
     */
    val lawyerIntro: @Composable ColumnScope.() -> Unit = {
        Text(
            "Юрист практики EXAMPLE LEGAL ответит по вашему объекту или документу. Первый ответ по уведомлению Росреестра — бесплатно.",
            color = Цвета.чернилаМягкие,
            style = текст(15)
        )
        Text("Работаем пн–чт 11:00–19:00, пт 11:00–17:00.", color = Цвета.чернилаМягкие, style = текст(13))
    }

    /**
     * Empty-state content laid out like passportPending, with a витрина(18) heading followed by a
     * longer muted hint.
     */
    val noRequests: @Composable ColumnScope.() -> Unit = {
        Text("Обращений пока нет", color = Цвета.чернила, style = витрина(18))
        Text(
            "Спросите о чём угодно по недвижимости в Москве и области: приостановка, отказ, вид использования, налог по кадастровой стоимости, изъятие и КРТ.",
            color = Цвета.чернилаМягкие,
            style = текст(15)
        )
    }
}
