/*
 * Shows the detail screen for one object and the pieces it draws: content blocks, a list of
 * changes, a tax sheet and a share action. ПаспортВид gets or creates a ПаспортСостояние for the
 * object, starts loading once, and calls сессияКончилась when the view model raises нужноВойти.
 * The body takes one of three forms: the full passport when it is ready, a "still being assembled"
 * card when it exists but isn't ready, or a spinner when nothing has loaded and there is no error.
 * The ready body hands its parts to БлокВид, СигналыЛист and НалогЛист, and server text passes
 * through безРазметки before display.
 */
package ru.jalvemex.radar

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

// Паспорт объекта: карта участка, главное, сигналы, налог и разделы с блоками.
// Если паспорт взят из кладовой, сверху показывается полоска «Нет связи».

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ПаспортВид(
    объект: Объект,
    назад: () -> Unit,
    сессияКончилась: () -> Unit,
) {
    // The screen context is kept for starting the share chooser, while the view model's
    // dependencies get the application context, because a ViewModel can outlive the screen that
    // created it.
    val context = LocalContext.current
    val applicationContext = context.applicationContext
    // The key includes the object id, so each object gets its own view model in the store. Without
    // it, opening a second object would reuse the first object's state. The factory runs only when
    // no view model exists yet under that key.
    val vm: ПаспортСостояние = viewModel(
        key = "pasport-${объект.id}",
        factory = viewModelFactory {
            initializer {
                ПаспортСостояние(
                    Api.общий(applicationContext),
                    Кладовая(applicationContext),
                    объект,
                )
            }
        },
    )
    // Keyed on vm, this runs загрузить once per view model instance and not on every
    // recomposition.
    LaunchedEffect(vm) { vm.загрузить() }
    // Keyed on the flag, so the effect runs again each time нужноВойти changes, and it calls
    // сессияКончилась only when the flag is true.
    LaunchedEffect(vm.нужноВойти) { if (vm.нужноВойти) сессияКончилась() }

    // The property is copied to a local val so the null checks below can smart-cast it, which a
    // property read through vm would not allow.
    val паспорт = vm.паспорт
    // The same state object goes to both the box and its indicator, so the pull gesture and the
    // drawn indicator stay in step.
    val state = rememberPullToRefreshState()

    // With zero content insets, отступы carries only the top bar's space and the screen's content
    // gets no system-bar padding from the Scaffold.
    Scaffold(
        containerColor = Цвета.бумага,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        объект.кадастровыйНомер,
                        style = витрина(18),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = назад) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
                actions = {
                    // Поделиться — только когда паспорт готов.
                    if (паспорт != null && паспорт.готов) {
                        // The text to share is built by the view model when the button is tapped,
                        // from the passport object the button was composed with.
                        IconButton(onClick = { поделиться(context, vm.текстомДляОтправки(паспорт)) }) {
                            Icon(Icons.Filled.Share, contentDescription = "Поделиться")
                        }
                    }
                    ЗнакПрактики()
                    Spacer(Modifier.width(16.dp))
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Цвета.бумага,
                    scrolledContainerColor = Цвета.бумага,
                    titleContentColor = Цвета.чернила,
                ),
            )
        },
    ) { отступы ->
        PullToRefreshBox(
            isRefreshing = vm.грузим && паспорт != null,
            onRefresh = { vm.загрузить() },
            state = state,
            modifier = Modifier
                .padding(отступы)
                .fillMaxSize(),
            indicator = {
                PullToRefreshDefaults.Indicator(
                    state = state,
                    isRefreshing = vm.грузим && паспорт != null,
                    modifier = Modifier.align(Alignment.TopCenter),
                    containerColor = Цвета.лист,
                    color = Цвета.печать,
                )
            },
        ) {
            // The refresh indicator shows only while loading when a passport already exists; the
            // first load shows the spinner at the bottom instead. The column must scroll
            // vertically so the pull gesture reaches PullToRefreshBox through nested scrolling.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The banner gives the time the cached passport was assembled, formatted by
                // поМоскве; the ?. lets it compose even when паспорт is null.
                if (vm.изКладовой) {
                    Полоска("Нет связи. Паспорт показан таким, каким был ${паспорт?.собран.поМоскве()}.")
                }
                // The cache, message and error banners are independent, so all three can show at
                // once, always in this order.
                vm.сообщение?.let { Полоска(it, цвет = Цвета.печатьСветлая) }
                vm.ошибка?.let { Полоска(it, цвет = Цвета.отказ.copy(alpha = 0.1f), чернила = Цвета.отказ) }

                // An elvis chain picks one of three bodies. Each let returns Unit, which is
                // non-null, so a later branch runs only when the one before it yields null. A
                // ready passport takes the first branch; a passport that isn't ready fails takeIf
                // and takes the second; a null passport falls through to run.
                паспорт?.takeIf { it.готов }?.let { готов ->
                    val точки = готов.границы
                    // A plot outline needs at least three points to form a polygon, so a null list
                    // or one with two points shows no map.
                    if (точки != null && точки.size >= 3) {
                        КартаУчастка(точки, готов.собран)
                    }
                    // An empty list is skipped the same way as null, so no empty "Главное" card
                    // appears.
                    готов.важное?.takeIf { it.isNotEmpty() }?.let { пункты ->
                        Лист {
                            Text("Главное", style = витрина(18), color = Цвета.чернила)
                            for (пункт in пункты) {
                                Text(
                                    безРазметки(пункт),
                                    style = текст(15),
                                    color = Цвета.чернила,
                                )
                            }
                        }
                    }
                    // The changes card appears only when signals exist and list at least one
                    // change.
                    vm.сигналы?.takeIf { it.изменения.isNotEmpty() }?.let { СигналыЛист(it) }
                    val налог = vm.налог
                    // The tax sheet appears only once the tax data reports готов.
                    if (налог != null && налог.готов) НалогЛист(налог)
                    // Errors from the extra requests show between the extras and the sections, so
                    // a failed extra doesn't hide the main passport.
                    vm.ошибкаДополнений?.let {
                        Полоска(it, цвет = Цвета.отказ.copy(alpha = 0.1f), чернила = Цвета.отказ)
                    }
                    // A null section list draws nothing. Each section becomes one card whose
                    // blocks are drawn in their given order.
                    for (раздел in готов.разделы.orEmpty()) {
                        Лист {
                            Text(раздел.заголовок, style = витрина(18), color = Цвета.чернила)
                            for (блок in раздел.блоки) {
                                БлокВид(блок)
                            }
                        }
                    }
                    готов.оговорка?.let {
                        Text(it, style = текст(13), color = Цвета.чернилаМягкие)
                    }
                    // This button calls обновить, while pull-to-refresh calls загрузить, so the
                    // two actions go through different view-model calls.
                    КнопкаПечать(
                        надпись = "Собрать паспорт заново",
                        нажатие = { vm.обновить() },
                    )
                } ?: паспорт?.let {
                    // Паспорт есть, но ещё не готов.
                    Лист { Text("Паспорт ещё собирается.", style = текст(15), color = Цвета.чернилаМягкие) }
                } ?: run {
                    // When loading failed with no passport at all, only the error banner shows and
                    // the spinner is left out.
                    if (vm.ошибка == null) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .padding(top = 24.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(color = Цвета.печать)
                        }
                    }
                }
            }
        }
    }
}

// Отдаёт текст паспорта через системный выбор приложений; первая строка идёт в тему.
private fun поделиться(контекст: Context, текст: String) {
    // A plain-text send intent carries the whole text, and its first line becomes the subject.
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, текст.lineSequence().firstOrNull() ?: "Паспорт объекта")
        putExtra(Intent.EXTRA_TEXT, текст)
    }
    // The chooser with a null title lets the system pick the heading and asks the user for a
    // target app each time.
    контекст.startActivity(Intent.createChooser(send, null))
}

/** Блок раздела паспорта: подзаголовок, список, таблица или абзац. */
@Composable
fun БлокВид(блок: Блок) {
    // The block is dispatched on its вид string: "spisok", "tablica" and "podzagolovok" have their
    // own layouts, and any other value, null included, is drawn as a plain paragraph of текст.
    when (блок.вид) {
        "spisok" -> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // A null item list draws an empty column. Each item is drawn behind a dash marker.
            for (пункт in блок.пункты.orEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Text("—", style = текст(15), color = Цвета.линия)
                    Text(безРазметки(пункт), style = текст(15), color = Цвета.чернила)
                }
            }
        }
        "tablica" -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A table is drawn as stacked records, one per row, and not as a grid. Each cell
            // becomes a "header: value" line.
            val шапка = блок.шапка
            for (строка in блок.строки.orEmpty()) {
                Column(Modifier.padding(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    строка.forEachIndexed { i, ячейка ->
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                            // A header label appears only if the header row has a non-empty entry
                            // at that index. For example, with шапка ["Вид","Площадь"] and a row
                            // ["дом","120","x"], the lines read "Вид: дом", "Площадь: 120", and a
                            // bare "x".
                            if (шапка != null && i < шапка.size && шапка[i].isNotEmpty()) {
                                Text(
                                    "${безРазметки(шапка[i])}:",
                                    style = текст(14, FontWeight.SemiBold),
                                    color = Цвета.чернилаМягкие,
                                )
                            }
                            Text(безРазметки(ячейка), style = текст(15), color = Цвета.чернила)
                        }
                    }
                    // A divider after each record separates one row's cells from the next.
                    HorizontalDivider(Modifier.padding(top = 4.dp), color = Цвета.линия)
                }
            }
        }
        "podzagolovok" -> Text(
            безРазметки(блок.текст.orEmpty()),
            style = текст(16, FontWeight.SemiBold),
            color = Цвета.чернила,
            modifier = Modifier.padding(top = 4.dp),
        )
        else -> Text(безРазметки(блок.текст.orEmpty()), style = текст(15), color = Цвета.чернила)
    }
}

/** Что изменилось в паспорте: изменения сгруппированы по разделам. */
@Composable
fun СигналыЛист(сигналы: Сигналы) {
    // The LinkedHashMap keeps sections in the order they first appear, with the title of the first
    // change in that section. The HashMap only collects each section's lines, so its order doesn't
    // matter.
    val разделы = LinkedHashMap<String, String?>()
    val изменения = HashMap<String, MutableList<СтрокаСигнала>>()
    for (change in сигналы.изменения) {
        if (!разделы.containsKey(change.раздел)) {
            разделы[change.раздел] = change.заголовок
        }
        val строки = изменения.getOrPut(change.раздел) { ArrayList() }
        // A change's own текст counts as appeared unless вид is "ischezlo". The появилось and
        // исчезло lists then add their items with fixed flags.
        change.текст?.let { строки.add(СтрокаСигнала(change.вид != "ischezlo", it)) }
        change.появилось?.forEach { строки.add(СтрокаСигнала(true, it)) }
        change.исчезло?.forEach { строки.add(СтрокаСигнала(false, it)) }
    }
    Лист {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Notifications, contentDescription = null, tint = Цвета.печать)
            Text("Что изменилось", style = витрина(18), color = Цвета.чернила)
        }
        if (сигналы.кратко.isNotEmpty()) {
            Text(сигналы.кратко, style = текст(15, FontWeight.SemiBold), color = Цвета.чернила)
        }
        // Sections come out in first-seen order, and a section with a null title falls back to its
        // id.
        for ((id, заголовок) in разделы) {
            val строки = изменения[id].orEmpty()
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(заголовок ?: id, style = текст(15, FontWeight.SemiBold), color = Цвета.чернила)
                // Within a section, every appeared line comes before every disappeared line,
                // whatever the input order. For example, input [gone A, new B] is shown as B first
                // and then A.
                for (с in строки.filter { it.появилось }) {
                    Text("появилось: ${безРазметки(с.текст)}", style = текст(14), color = Цвета.согласие)
                }
                for (с in строки.filter { !it.появилось }) {
                    Text("исчезло: ${безРазметки(с.текст)}", style = текст(14), color = Цвета.отказ)
                }
            }
        }
        // When present, this gives the time of the earlier passport the changes were compared
        // with.
        сигналы.сверкаС?.let {
            Text("Сверено с паспортом от ${it.поМоскве()}", style = текст(13), color = Цвета.чернилаМягкие)
        }
    }
}

/** Налоговый лист: перечень 700-ПП, кадастровая стоимость и прикидка налога. */
@Composable
fun НалогЛист(налог: Налог) {
    Лист {
        Text("Налог и перечень 700-ПП", style = витрина(18), color = Цвета.чернила)
        // A non-null record means the object itself is on the list, shown in the refusal colour
        // together with its appendix and line.
        val запись = налог.вПеречне
        if (запись != null) {
            Text(
                "Объект в перечне: ${запись.строкаПеречня()}",
                style = текст(15, FontWeight.SemiBold),
                color = Цвета.отказ,
            )
            запись.акт?.let {
                Text(it, style = текст(13), color = Цвета.чернилаМягкие)
            }
        } else {
            Text("Номера объекта в перечне нет", color = Цвета.согласие, style = текст(15))
        }
        val здания = налог.вПеречнеЗдания
        val проверено = налог.провереноЗданий
        // Matching buildings are listed when there are any. Otherwise the note that other numbers
        // were checked appears only for a positive count, so null or 0 shows nothing.
        if (!здания.isNullOrEmpty()) {
            Text("В перечне есть объекты на участке:", style = текст(15, FontWeight.SemiBold), color = Цвета.отказ)
            for (запись in здания) {
                Text(
                    "${запись.кадастровыйНомер ?: ""} — ${запись.видСловами}, ${запись.строкаПеречня()}",
                    style = текст(14),
                    color = Цвета.чернила,
                )
            }
        } else if (проверено != null && проверено > 0) {
            Text(
                "Проверены и номера зданий, сооружений и помещений на участке ($проверено) — в перечне их нет.",
                style = текст(13),
                color = Цвета.чернилаМягкие,
            )
        }
        налог.стоимость?.let { стоимость ->
            val чего = налог.стоимостьЧего?.let { " $it" } ?: ""
            Text(
                "Кадастровая стоимость$чего: $стоимость ₽",
                style = текст(15),
                color = Цвета.чернила,
            )
        }
        // When почемуНет is set, the sheet shows the reason and an optional land-tax estimate,
        // then return@Лист ends the card. This also skips the organisation and citizen rates and
        // the closing disclaimer.
        налог.почемуНет?.let { причина ->
            Text(причина, style = текст(14), color = Цвета.чернила)
            val земельный = налог.земельный
            if (земельный != null) {
                Text(
                    "Земельный налог, прикидка",
                    style = текст(15, FontWeight.SemiBold),
                    color = Цвета.чернила,
                    modifier = Modifier.padding(top = 4.dp),
                )
                for (вар in земельный.варианты.orEmpty()) {
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(
                            "${вар.ставка ?: ""} — ${вар.сумма ?: ""} в год",
                            style = текст(15),
                            color = Цвета.чернила,
                        )
                        // Only основная == true counts as the main rate, so null falls to the
                        // conditional label, and a null условие leaves "если " followed by
                        // nothing.
                        Text(
                            if (вар.основная == true) "прочие земельные участки"
                            else "если ${вар.условие.orEmpty()}",
                            style = текст(13),
                            color = Цвета.чернилаМягкие,
                        )
                    }
                }
                земельный.основание?.let {
                    Text("Ставки — $it.", style = текст(13), color = Цвета.чернилаМягкие)
                }
                for (п in земельный.примечания.orEmpty()) {
                    Text(п, style = текст(13), color = Цвета.чернилаМягкие)
                }
            }
            return@Лист
        }
        налог.налог?.let { сумма ->
            val ставка = налог.ставка ?: return@let
            Text("Организации: $ставка — $сумма", style = текст(15), color = Цвета.чернила)
        }
        налог.гражданин?.let { г ->
            Text(
                "Граждане: ${г.ставка ?: ""} — ${г.сумма ?: ""}",
                style = текст(15),
                color = Цвета.чернила,
            )
            г.основание?.let {
                Text(it, style = текст(13), color = Цвета.чернилаМягкие)
            }
        }
        // Each citizen variant shows its rate and amount, and a condition line only when условие
        // is set.
        for (вар in налог.варианты.orEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    "Граждане: ${вар.ставка ?: ""} — ${вар.сумма ?: ""}",
                    style = текст(15),
                    color = Цвета.чернила,
                )
                вар.условие?.let {
                    Text("если объект — $it", style = текст(13), color = Цвета.чернилаМягкие)
                }
            }
        }
        налог.основание?.let {
            Text("Ставка организаций — $it.", style = текст(13), color = Цвета.чернилаМягкие)
        }
        val закон51 = налог.закон51
        // The note on why several citizen rates appear needs both a non-empty variant list and a
        // закон51 reference.
        if (!налог.варианты.isNullOrEmpty() && закон51 != null) {
            Text(
                "Ставка гражданина зависит от вида объекта, который из сведений об участке не следует, — " +
                    "показаны все подходящие. $закон51.",
                style = текст(13),
                color = Цвета.чернилаМягкие,
            )
        }
        Text(
            "Это прикидка для ориентира, а не налоговый расчёт: льготы, доли и период владения не учтены.",
            style = текст(13),
            color = Цвета.чернилаМягкие,
        )
    }
}

/** «приложение N, строка M» и пометка, если объект в перечне впервые. */
private fun ВПеречне.строкаПеречня(): String {
    // A missing appendix or line number is shown as a dash. The extra mark is added only when
    // впервые is exactly true, and null counts as false.
    val часть = "приложение ${приложение ?: "—"}, строка ${номер ?: "—"}"
    return if (впервые == true) "$часть, впервые на 2026 год" else часть
}

/** Убирает из строки разметку жирного шрифта «**». */
fun безРазметки(строка: String): String = строка.replace("**", "")
/**
 * The JvmName is needed because the top-level function and this extension would both compile to a
 * static method taking a String in the same file class, which would clash. Removal works in pairs,
 * so "**Итог** 5" gives "Итог 5" and "***" gives "*".
 */
@JvmName("безРазметкиСтроки")
fun String.безРазметки(): String = безРазметки(this)
