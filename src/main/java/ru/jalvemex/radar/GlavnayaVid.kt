/*
 * Builds the home screen from a shared Состояние object, reading its object list, notifications,
 * home-screen signals and busy, offline and error flags, and lays them out as one scrolling column
 * of cards. Data flows one way, from the state into the composables. User actions leave through
 * two callbacks: one opens a passport for a chosen Объект and the other switches to a Вкладка. A
 * summary refresh is requested when the screen enters composition and again on each
 * pull-to-refresh gesture. The three small composables at the end draw the repeated rows and
 * counters.
 */
package ru.jalvemex.radar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Главный экран: шапка практики, баннер офлайна, карточка ближайшего срока,
 * перечень объектов и шаги «Что сделать». Обновление сводки жестом pull-to-refresh.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ГлавнаяВид(
    состояние: Состояние,
    открытьПаспорт: (Объект) -> Unit,
    перейти: (Вкладка) -> Unit,
) {
    // LaunchedEffect keyed on Unit runs this only when the screen first enters composition, not on
    // every recomposition; it runs again only after the screen leaves composition and comes back.
    LaunchedEffect(Unit) { состояние.обновитьСводку() }
    // The same state object goes to both the box and its custom indicator, so the indicator
    // follows the distance of this particular drag.
    val pull = rememberPullToRefreshState()
    // Recounted on each recomposition; with three objects of which one has паспортГотов set, the
    // result is 1, which feeds the "с паспортом" counter below.
    val готовых = состояние.объекты.count { it.паспортГотов }
    // Picks the first notification in list order whose срок is neither null nor empty; when none
    // qualifies, the deadline card is left out entirely.
    val срочное = состояние.уведомления.firstOrNull { !it.срок.isNullOrEmpty() }

    // Zero content insets keep the Scaffold from padding for system bars itself; the column
    // applies statusBarsPadding inside the scroll instead, so that top gap scrolls away with the
    // content.
    Scaffold(
        containerColor = Цвета.бумага,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { pad ->
        PullToRefreshBox(
            isRefreshing = состояние.занято,
            onRefresh = { состояние.обновитьСводку() },
            modifier = Modifier.padding(pad).fillMaxSize(),
            state = pull,
            indicator = {
                PullToRefreshDefaults.Indicator(
                    state = pull,
                    isRefreshing = состояние.занято,
                    modifier = Modifier.align(Alignment.TopCenter),
                    containerColor = Цвета.лист,
                    color = Цвета.печать,
                )
            },
        ) {
            // The column must be scrollable because PullToRefreshBox picks up the pull through
            // nested scrolling; a non-scrolling column would never trigger onRefresh.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .statusBarsPadding()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
            // Шапка со знаком практики
            Row(
                Modifier.padding(top = 4.dp, bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ЗнакПрактики(размер = 52.dp)
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        "EXAMPLE PRACTICE",
                        color = Цвета.печать,
                        style = витрина(20).copy(letterSpacing = 1.2.sp),
                    )
                    Text(
                        "Юридическая и кадастровая практика по Москве и Московской области.",
                        color = Цвета.чернилаМягкие,
                        style = текст(14),
                    )
                }
            }

            // The offline banner and the error banner are independent checks, so both can appear
            // together.
            if (состояние.безСвязи) {
                Полоска("Нет связи. Показано последнее, что сохранено на телефоне.")
            }
            // A null error shows nothing; otherwise the message sits on the error colour tinted to
            // 12% opacity.
            состояние.ошибка?.let { Полоска(it, Цвета.отказ.copy(alpha = 0.12f), Цвета.отказ) }

            // СРОЧНОЕ УВЕДОМЛЕНИЕ РОСРЕЕСТРА
            срочное?.let { срочноеВалидное ->
                val срок = срочноеВалидное.срок ?: return@let
                // The срок filter above already excluded null and empty values, so the return@let
                // guard only supplies a non-null String for the Text below.
                Лист {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Значок(R.drawable.znak_trevoga, Цвета.тревога, размер = 22.dp)
                        Text(
                            "Срок по уведомлению № ${срочноеВалидное.id}",
                            color = Цвета.чернила,
                            style = витрина(18),
                        )
                    }
                    Text(
                        срок,
                        color = Цвета.тревога,
                        style = текст(17, FontWeight.SemiBold),
                    )
                    Text(
                        "К этой дате документы должны быть у регистратора, а не «в работе».",
                        color = Цвета.чернилаМягкие,
                        style = текст(14),
                    )
                }
            }

            // ВАШИ ОБЪЕКТЫ
            Лист {
                Text("Ваши объекты", color = Цвета.чернила, style = витрина(18))
                // With no objects, the card explains what a passport contains in place of counters
                // and rows.
                if (состояние.объекты.isEmpty()) {
                    Text(
                        "Пока ни одного. Добавьте кадастровый номер — соберём паспорт:",
                        color = Цвета.чернилаМягкие, style = текст(15),
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 2.dp)) {
                        ВПаспорте(R.drawable.znak_karta, Цвета.земля, "Участок и здания: площадь, назначение, границы на карте")
                        ВПаспорте(R.drawable.znak_zamok, Цвета.проверка, "Зоны и ограничения: территориальная зона, ЗОУИТ, охрана наследия")
                        ВПаспорте(R.drawable.znak_trevoga, Цвета.тревога, "Изъятие и КРТ: упоминания объекта в опубликованных актах")
                        ВПаспорте(R.drawable.znak_rubl, Цвета.налог, "Кадастровая стоимость и перечень 700-ПП")
                    }
                } else {
                    // The third counter appears only when the change total is above zero, so the
                    // row holds two or three counters.
                    Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
                        Счётчик(состояние.объекты.size, "под наблюдением", Цвета.печать)
                        Счётчик(готовых, "с паспортом", Цвета.согласие)
                        // Adds up the изменения lists of every entry in сигналыГлавной; entries
                        // with 2 and 3 changes give 5.
                        val изменений = состояние.сигналыГлавной.values.sumOf { it.изменения.size }
                        if (изменений > 0) Счётчик(изменений, "изменений", Цвета.тревога)
                    }
                    // Only the first three objects get rows; with five objects the counter still
                    // reads 5 while three rows are listed.
                    for (объект in состояние.объекты.take(3)) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(6.dp))
                                .clickable { открытьПаспорт(объект) }
                                .padding(vertical = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Значок(R.drawable.znak_zdaniya, Цвета.печать, размер = 20.dp, modifier = Modifier.padding(top = 2.dp))
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text(
                                    объект.кадастровыйНомер,
                                    color = Цвета.чернила, style = текст(15, FontWeight.SemiBold),
                                )
                                // A non-empty short signal wins over the address; if both are
                                // absent the row shows just the cadastral number.
                                val кратко = состояние.сигналыГлавной[объект.id]?.кратко
                                if (!кратко.isNullOrEmpty()) {
                                    Text(кратко, color = Цвета.тревога, style = текст(13))
                                } else if (объект.адрес != null) {
                                    Text(
                                        объект.адрес,
                                        color = Цвета.чернилаМягкие, overflow = TextOverflow.Ellipsis,
                                        maxLines = 2, style = текст(13),
                                    )
                                }
                            }
                            // Decorative arrow with no content description; the whole row is
                            // already the click target.
                            Icon(
                                Icons.AutoMirrored.Filled.KeyboardArrowRight, null,
                                Modifier.padding(top = 2.dp).size(18.dp), tint = Цвета.линия,
                            )
                        }
                    }
                }
            }

            // ЧТО СДЕЛАТЬ
            Лист {
                Text("Что сделать", color = Цвета.чернила, style = витрина(18))
                // Each step only asks the caller to switch tabs through перейти; this screen does
                // no navigation of its own.
                ШагСтрока(R.drawable.znak_lupa, Цвета.проверка, "Добавить объект", "Паспорт по кадастровому номеру") {
                    перейти(Вкладка.Объекты)
                }
                ШагСтрока(R.drawable.znak_yurist, Цвета.тревога, "Ваш юрист по недвижимости", "Задать вопрос или прислать документ Росреестра — ответ по уведомлению бесплатно") {
                    перейти(Вкладка.Юрист)
                }
                ШагСтрока(R.drawable.znak_setka, Цвета.работа, "Услуги практики", "Шесть направлений: от проверки объекта до аренды земли") {
                    перейти(Вкладка.Услуги)
                }
            }

            // The disclaimer is the last child of the scrolling column, so it appears only after
            // scrolling past all cards.
            Text(
                "Сервис информационный: мы проверяем опубликованные акты и открытые сведения реестра и не гарантируем полноту. Юридическую оценку по объекту даёт юрист в рамках услуги.",
                color = Цвета.чернилаМягкие, style = текст(12),
            )
            }
        }
    }
}

/**
 * One icon-and-text line for the empty-objects hint; the icon sits in a fixed 20 dp box so the
 * texts of all four lines start at the same horizontal position.
 */
@Composable
fun ВПаспорте(значок: Int, цвет: Color, текст: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        Box(Modifier.width(20.dp).padding(top = 1.dp), contentAlignment = Alignment.Center) {
            Значок(значок, цвет, размер = 18.dp)
        }
        Text(текст, color = Цвета.чернила, style = текст(14))
    }
}

/**
 * The number takes the caller's colour while the caption always uses the muted text colour, so
 * only the figure signals meaning.
 */
@Composable
fun Счётчик(число: Int, подпись: String, цвет: Color) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(число.toString(), color = цвет, style = витрина(26))
        Text(подпись, color = Цвета.чернилаМягкие, style = текст(12))
    }
}

/**
 * Clip is applied before clickable so the press ripple stays inside the rounded corners; the whole
 * row, not just the title, calls нажатие.
 */
@Composable
fun ШагСтрока(значок: Int, цвет: Color, название: String, пояснение: String, нажатие: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .clickable(onClick = нажатие)
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A 38 dp tile tinted with the icon's own colour at 14% opacity, giving each step a
        // matching pale background.
        Box(
            Modifier.size(38.dp).clip(RoundedCornerShape(8.dp)).background(цвет.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            Значок(значок, цвет, размер = 20.dp)
        }
        // weight(1f) gives the text column all remaining width, which pushes the arrow to the
        // right edge and lets long explanations wrap.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(название, color = Цвета.чернила, style = текст(16, FontWeight.SemiBold))
            Text(пояснение, color = Цвета.чернилаМягкие, style = текст(13))
        }
        // Although zero-width, this spacer adds one more spacedBy gap, so the arrow sits 24 dp
        // from the text instead of 12 dp.
        Spacer(Modifier.width(0.dp))
        // A top padding of 10 dp centres the 18 dp arrow against the 38 dp tile: (38 − 18) / 2 =
        // 10.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.padding(top = 10.dp).size(18.dp), tint = Цвета.линия)
    }
}
