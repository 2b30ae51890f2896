/*
 * Renders the services section in Compose: a main page grouping price rows by direction, a page
 * listing one direction's services, and a single-service page with an optional request form. All
 * three read one shared УслугиСостояние. Its линии feed the groupings, and its загружаем and
 * ошибка values choose between a spinner, an error strip and the content. The service page also
 * reads its request fields (заявкаИдёт, заявкаОшибка, заявкаОтправлена). Navigation is left to the
 * caller: these functions only invoke the lambdas passed in. The service page finds its row by sku
 * in the loaded lines and calls загрузить when the row is absent, so it works even if the main
 * page never loaded.
 */
package ru.jalvemex.radar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Страница услуг: направления, в которых есть строки прайса, и прочие строки.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun УслугиВид(
    с: УслугиСостояние,
    сессияКончилась: () -> Unit,
    открытьНаправление: (Napravlenie) -> Unit,
    открытьУслугу: (Услуга) -> Unit,
) {
    // Keyed on Unit, so loading starts once when the page enters composition, not on every
    // recomposition; the session-expiry callback is passed through to загрузить unchanged.
    LaunchedEffect(Unit) { с.загрузить(сессияКончилась) }

    // The pull state is created outside PullToRefreshBox because the custom indicator below must
    // draw from the same instance the box drives.
    val state = rememberPullToRefreshState()
    Scaffold(
        topBar = { Text("Услуги", style = витрина(20)) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        containerColor = Цвета.бумага,
    ) { отступы ->
        // Индикатор обновления — только когда строки уже есть; первая загрузка идёт с крутилкой.
        val refreshing = с.загружаем && с.линии.isNotEmpty()
        // Pull-to-refresh reuses the same загрузить call as the initial effect; isRefreshing only
        // decides whether the indicator stays visible.
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = { с.загрузить(сессияКончилась) },
            state = state,
            indicator = {
                PullToRefreshDefaults.Indicator(
                    state,
                    с.загружаем && с.линии.isNotEmpty(),
                    containerColor = Цвета.лист,
                    color = Цвета.печать,
                    modifier = Modifier.align(Alignment.TopCenter),
                )
            },
            modifier = Modifier
                .padding(отступы)
                .fillMaxSize(),
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
            ) {
                Text(
                    "С чем помогаем",
                    color = Цвета.чернилаМягкие,
                    style = текст(15),
                    modifier = Modifier.padding(bottom = 2.dp),
                )
                // The error strip sits above the rows, which are still drawn, so a failed refresh
                // leaves earlier loaded rows visible under the message.
                с.ошибка?.let { Полоска(it, Цвета.отказ.copy(alpha = 0.12f), Цвета.отказ) }

                // Крутилка — только пока строк прайса ещё нет.
                if (с.загружаем && с.линии.isEmpty()) {
                    // A minimum height of 120 dp gives the spinner a centred area of its own while
                    // the column below it is still empty.
                    Box(Modifier.fillMaxWidth().heightIn(min = 120.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = Цвета.печать)
                    }
                }

                // Только те направления, где в прайсе есть строки.
                Napravleniya.все.forEach { d ->
                    val count = Napravleniya.услуги(d, с.линии).size
                    // The count comes from Napravleniya.услуги for each direction; a direction
                    // with 3 matching rows gets a card reading "3 услуги", and one with 0 rows
                    // gets no card.
                    if (count > 0) НаправлениеКарточка(d, count) { открытьНаправление(d) }
                }
                // Строки прайса, не попавшие ни в одно направление.
                val other = Napravleniya.прочие(с.линии)
                // The heading is drawn only when at least one row falls outside every direction,
                // so an empty remainder leaves no heading without rows.
                if (other.isNotEmpty()) {
                    Text(
                        "Остальное",
                        color = Цвета.чернила,
                        style = витрина(18),
                        modifier = Modifier.padding(top = 6.dp),
                    )
                    // These rows have no direction, so their price uses the general печать colour.
                    other.forEach { service ->
                        УслугаСтрока(service, Цвета.печать) { открытьУслугу(service) }
                    }
                }
            }
        }
    }
}

/**
 * Card for one direction showing an icon tile, the title, the explanation and the row count,
 * tinted with the direction's colour; the whole card is the click target.
 */
@Composable
fun НаправлениеКарточка(направление: Napravlenie, сколько: Int, нажатие: () -> Unit) {
    // clip comes before background and clickable, so both the fill and the click ripple follow the
    // rounded 8 dp shape; padding comes last, so it lies inside the clickable area.
    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Цвета.лист)
            .border(1.dp, направление.цвет.copy(alpha = 0.22f), RoundedCornerShape(8.dp))
            .clickable(onClick = нажатие)
            .padding(14.dp),
    ) {
        // A fixed 46 dp tile keeps the text column starting at the same x in every card, whatever
        // the icon.
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(направление.цвет.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) { Значок(направление.значок, направление.цвет, 24.dp) }

        // weight(1f) gives the text all the width left after the tile and the arrow, so a long
        // title wraps instead of pushing the arrow out.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(направление.название, color = Цвета.чернила, style = витрина(18))
            Text(направление.пояснение, color = Цвета.чернилаМягкие, style = текст(14))
            // Склонение: 1 услуга, 2–4 услуги, дальше — услуг.
            Text(
                if (сколько == 1) "1 услуга" else if (сколько < 5) "$сколько услуги" else "$сколько услуг",
                color = направление.цвет,
                style = текст(13, FontWeight.SemiBold),
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        // The arrow has no contentDescription because the whole card is clickable; because the row
        // aligns to Top, its 12 dp top padding places it near the title instead of at the card's
        // centre.
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = Цвета.линия,
            modifier = Modifier
                .padding(top = 12.dp)
                .size(18.dp),
        )
    }
}

// Список услуг внутри направления.
@Composable
fun НаправлениеВид(
    направление: Napravlenie,
    услуги: List<Услуга>,
    открытьУслугу: (Услуга) -> Unit,
    назад: () -> Unit,
) {
    // The service list arrives already filtered, and this page does no loading; an empty list
    // shows only the explanation.
    Scaffold(
        topBar = { ШапкаСтраницы(направление.название, назад) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        containerColor = Цвета.бумага,
    ) { отступы ->
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier
                .padding(отступы)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            Text(направление.пояснение, color = Цвета.чернилаМягкие, style = текст(15))
            // Here the price takes the direction's colour, unlike the main page's "Остальное"
            // rows.
            услуги.forEach { service ->
                УслугаСтрока(service, направление.цвет) { открытьУслугу(service) }
            }
        }
    }
}

/**
 * Compact row for one price line: the name, then the shortened price and term side by side; each
 * is left out when null, leaving an empty Row if both are.
 */
@Composable
fun УслугаСтрока(услуга: Услуга, цвет: Color, нажатие: () -> Unit) {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Цвета.лист)
            .border(1.dp, Цвета.линия, RoundedCornerShape(8.dp))
            .clickable(onClick = нажатие)
            .padding(14.dp),
    ) {
        Text(услуга.название, color = Цвета.чернила, style = текст(16, FontWeight.SemiBold))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            услуга.цена?.let {
                Text(короткаяЦена(it), color = цвет, style = текст(15, FontWeight.SemiBold))
            }
            услуга.срок?.let {
                Text(короткийСрок(it), color = Цвета.чернилаМягкие, style = текст(13))
            }
        }
    }
}

// Первая часть цены до «;», не длиннее 42 символов.
private fun короткаяЦена(цена: String): String {
    // split always returns at least one element, so first() cannot throw; a price without ";" is
    // kept whole, and "5000; далее" yields "5000".
    val первая = цена.split(";").first()
    // A part over 42 characters becomes 40 characters plus "…", so 50 characters become 41;
    // exactly 42 characters are kept as they are.
    return if (первая.length > 42) первая.take(40) + "…" else первая
}

/**
 * Same rule with limits 34 and 32: a 40-character term is shown as 32 characters plus "…".
 */
private fun короткийСрок(срок: String): String =
    if (срок.length > 34) срок.take(32) + "…" else срок

// Страница услуги: строка прайса по sku. Цена, срок и состав — только если они есть.
@Composable
fun УслугаВид(
    sku: String,
    состояние: Состояние,
    с: УслугиСостояние,
    сессияКончилась: () -> Unit,
    назад: () -> Unit,
) {
    // Searches every line's services in order and takes the first sku match, so a repeated sku in
    // a later line is never shown; the lookup reruns on recomposition and picks up rows as с.линии
    // changes.
    val услуга = с.линии.flatMap { it.услуги }.firstOrNull { it.sku == sku }

    // Сбрасываем прошлую заявку; если строки нет в загруженном прайсе — загружаем его.
    LaunchedEffect(sku) {
        // Runs each time sku changes, and calls сброситьЗаявку before any load, so request results
        // from the previous sku are handled first.
        с.сброситьЗаявку()
        // услуга is the value captured when the effect starts for this sku; if the row was already
        // loaded, no request is made.
        if (услуга == null) с.загрузить(сессияКончилась)
    }

    // rememberSaveable keeps the typed text, chosen object and consent across configuration
    // changes and saved-state restoration.
    var message by rememberSaveable { mutableStateOf("") }
    // Holds the Int chosen in ВыборОбъекта, or null when nothing is picked; it is passed to
    // с.заявка as it is.
    var selectedObject by rememberSaveable { mutableStateOf<Int?>(null) }
    var consent by rememberSaveable { mutableStateOf(false) }

    // The header shows the sku, not the name, so it has a title even before the row is found.
    Scaffold(
        topBar = { ШапкаСтраницы(sku, назад) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        containerColor = Цвета.бумага,
    ) { отступы ->
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            modifier = Modifier
                .padding(отступы)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
                .imePadding(),
        ) {
            // While the row is missing there are three outcomes: a spinner while loading, the
            // error strip otherwise, and a blank page when there is neither a load nor an error,
            // as when the sku is absent from a loaded list.
            if (услуга == null) {
                if (с.загружаем) {
                    Box(
                        Modifier.fillMaxWidth().padding(top = 24.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(color = Цвета.печать)
                    }
                } else {
                    с.ошибка?.let { Полоска(it, Цвета.отказ.copy(alpha = 0.12f), Цвета.отказ) }
                }
            } else {
                // The price here is shown in full, not shortened by короткаяЦена as in the list
                // rows.
                Лист {
                    Text(услуга.название, color = Цвета.чернила, style = витрина(20))
                    услуга.цена?.let {
                        Text(it, color = Цвета.печать, style = текст(16, FontWeight.SemiBold))
                    }
                    услуга.срок?.let {
                        Text("Срок: $it", color = Цвета.чернилаМягкие, style = текст(15))
                    }
                    // The divider and the heading belong to состав, so they disappear together
                    // when it is null.
                    услуга.состав?.let {
                        HorizontalDivider(color = Цвета.линия, modifier = Modifier.padding(vertical = 2.dp))
                        Text("Что внутри", color = Цвета.чернилаМягкие, style = текст(14, FontWeight.SemiBold))
                        Text(it, color = Цвета.чернила, style = текст(15))
                    }
                }

                // Заявку можно оставить только по строкам с заявка == true; по остальным — пояснение.
                if (услуга.заявка == true) {
                    Лист {
                        Text("Оставить заявку", color = Цвета.чернила, style = витрина(18))
                        ВыборОбъекта("Объект", состояние.объекты, selectedObject) { selectedObject = it }
                        ПолеТекста(message, { message = it }, "Что нужно сделать — коротко", 3)
                        СогласиеПереключатель("Даю согласие на обработку персональных данных", consent) { consent = it }
                        с.заявкаОшибка?.let {
                            Text(it, color = Цвета.отказ, style = текст(14))
                        }
                        // The success text is shown alongside the form, which stays in place with
                        // its fields as they were.
                        if (с.заявкаОтправлена) {
                            Text(
                                "Заявка принята. Юрист свяжется с вами.",
                                color = Цвета.согласие,
                                style = текст(15),
                            )
                        }
                        // The button is disabled while a request is in flight and until consent is
                        // given; an empty message and a null object are still allowed.
                        КнопкаПечать(
                            if (с.заявкаИдёт) "Отправляем…" else "Отправить",
                            включена = !с.заявкаИдёт && consent,
                        ) {
                            // Sends the row's own sku, which equals the page's sku because of the
                            // lookup above.
                            с.заявка(
                                услуга.sku,
                                message,
                                selectedObject,
                                сессияКончилась,
                            )
                        }
                    }
                } else {
                    // Shown when заявка is false and also when it is null, because the check
                    // compares the nullable value with == true.
                    Полоска("По этой строке прайса заявка оформляется в переписке с практикой.")
                }
            }
        }
    }
}

/**
 * Флаг экрана: показывать ли цены на экране услуг.
 */
const val ПОКАЗЫВАТЬ_ЦЕНЫ = true
