/*
 * Shows the user's tracked objects as tappable cards and, below them, a form for adding another
 * object by cadastral number. Everything the screen shows or triggers goes through the shared
 * Состояние. Pull-to-refresh calls обновитьОбъекты and is drawn as refreshing while занято is set.
 * Tapping a card hands that object to открытьПаспорт. The add button passes the typed text to
 * добавить. Only the text of the input field is held by the screen itself.
 */
package ru.jalvemex.radar

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ОбъектыВид(
    состояние: Состояние,
    открытьПаспорт: (Объект) -> Unit,
) {
    // rememberSaveable keeps a half-typed number across configuration changes and activity
    // recreation, not just recomposition.
    var input by rememberSaveable { mutableStateOf("") }
    // One state object is shared by the box and its custom indicator, so the indicator follows the
    // same drag progress the box tracks.
    val pullState = rememberPullToRefreshState()

    Scaffold(
        topBar = ComposableSingletonsObektyVidKt.header,
        containerColor = Цвета.бумага,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { отступы ->
        PullToRefreshBox(
            isRefreshing = состояние.занято,
            onRefresh = { состояние.обновитьОбъекты() },
            modifier = Modifier.padding(отступы).fillMaxSize(),
            state = pullState,
            indicator = {
                PullToRefreshDefaults.Indicator(
                    state = pullState,
                    isRefreshing = состояние.занято,
                    modifier = Modifier.align(Alignment.TopCenter),
                    containerColor = Цвета.лист,
                    color = Цвета.печать,
                )
            },
        ) {
            // The column scrolls itself so that a downward drag at the top reaches the
            // pull-to-refresh box as overscroll, even when the cards fit on screen.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The offline notice and the error banner are checked independently, so both can
                // be shown at once.
                if (состояние.безСвязи) {
                    Полоска("Нет связи. Паспорта показаны такими, какими были в последний раз.")
                }
                // Errors reuse the отказ colour, as a 12% alpha tint for the background and at
                // full strength for the text.
                состояние.ошибка?.let { Полоска(it, Цвета.отказ.copy(alpha = 0.12f), Цвета.отказ) }

                состояние.объекты.forEach { obj ->
                    Лист(
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .clickable { открытьПаспорт(obj) },
                    ) {
                        Text(obj.кадастровыйНомер, style = витрина(18), color = Цвета.чернила)
                        obj.адрес?.let {
                            Text(it, style = текст(15), color = Цвета.чернилаМягкие)
                        }
                        val ошибка = obj.ошибка
                        // An object's error is shown only while its passport is not ready. With an
                        // error and паспортГотов true, the card shows the green "assembled" line
                        // and the error is hidden.
                        if (ошибка != null && !obj.паспортГотов) {
                            Text(ошибка, style = текст(14), color = Цвета.отказ)
                        } else {
                            // A ready passport gets the согласие colour and the time from
                            // поМоскве(obj.собран). A pending one without an error gets muted
                            // text.
                            Text(
                                text = if (obj.паспортГотов) "Паспорт собран ${поМоскве(obj.собран)}" else "Паспорт собирается — придёт в приложение",
                                style = текст(14),
                                color = if (obj.паспортГотов) Цвета.согласие else Цвета.чернилаМягкие,
                            )
                        }
                    }
                }

                Лист {
                    Text("Добавить объект", style = витрина(18), color = Цвета.чернила)
                    Text(
                        text = "Кадастровый номер участка или здания в Москве.",
                        style = текст(14),
                        color = Цвета.чернилаМягкие,
                    )
                    ПолеВвода(
                        значение = input,
                        наИзменение = { input = it },
                        подсказка = "например, 77:01:0009999:1234",
                    )
                    // ошибкаДобавления belongs to this form and is separate from the list-level
                    // ошибка above.
                    состояние.ошибкаДобавления?.let {
                        Text(it, style = текст(14), color = Цвета.отказ)
                    }
                    // The button is disabled while a request is running or the field is empty.
                    // isNotEmpty does not trim, so input made only of spaces still enables it. The
                    // field is cleared only when добавить invokes the passed callback. Otherwise
                    // the typed number stays in place.
                    КнопкаПечать(
                        надпись = if (состояние.добавляем) "Добавляем…" else "Собрать паспорт",
                        включена = !состояние.добавляем && input.isNotEmpty(),
                        нажатие = { состояние.добавить(input) { input = "" } },
                    )
                }
            }
        }
    }
}
