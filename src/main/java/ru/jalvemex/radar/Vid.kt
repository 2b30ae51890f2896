/*
 * Shared Jetpack Compose pieces for the app's screens, together with a plain helper that formats
 * server timestamps. Every composable takes its colours from Цвета and its type from текст or
 * витрина, so screens built from them share one paper-and-ink look with 6 dp rounded corners and
 * thin borders instead of shadows. The components are stateless: the caller passes in each shown
 * value and gets changes back through callbacks. The one exception is the object picker, which
 * keeps its own open-or-closed flag. Opening links goes through открытьСсылку, and the date helper
 * comes as both a top-level function and an extension.
 */
package ru.jalvemex.radar

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale

/**
 * Мини-компоненты экранов: бумажные «листы» с тонкой линией вместо теней
 * и мелкими закруглениями.
 */

/** Ссылка на юридическое согласие (открывается в браузере). */
const val АДРЕС_СОГЛАСИЯ = "https://legal-practice.example/soglasie-pd.html"

/** «Лист»-обёртка: бумажный блок с тонкой линией и мелким закруглением. */
@Composable
fun Лист(
    modifier: Modifier = Modifier,
    содержимое: @Composable ColumnScope.() -> Unit,
) {
    // Modifier order matters here. Clipping before the background makes the fill follow the
    // rounded corners, the border reuses the same shape, and the padding comes last so the content
    // sits inset inside the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(Цвета.лист)
            .border(1.dp, Цвета.линия, RoundedCornerShape(6.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
        content = содержимое,
    )
}

/** Главная кнопка «печатью». */
@Composable
fun КнопкаПечать(
    надпись: String,
    modifier: Modifier = Modifier,
    включена: Boolean = true,
    нажатие: () -> Unit,
) {
    // The disabled state keeps the stamp colour at 45% alpha rather than turning grey, so a
    // disabled main button still reads as the same button, only faded.
    Button(
        onClick = нажатие,
        modifier = modifier.fillMaxWidth(),
        enabled = включена,
        shape = RoundedCornerShape(6.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Цвета.печать,
            contentColor = Color.White,
            disabledContainerColor = Цвета.печать.copy(alpha = 0.45f),
            disabledContentColor = Color.White,
        ),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
    ) {
        // The label is fixed to white rather than taken from the content colour, so it stays white
        // over the faded container when the button is disabled.
        Text(
            text = надпись,
            style = текст(17, FontWeight.SemiBold),
            color = Color.White,
        )
    }
}

/** Вторичная кнопка на листе — тихая, без печатного цвета. */
@Composable
fun КнопкаТихая(
    надпись: String,
    modifier: Modifier = Modifier,
    включена: Boolean = true,
    нажатие: () -> Unit,
) {
    // The quiet button uses the sheet colour with a one-pixel line border. When disabled, it only
    // fades the container to 70% and softens the ink.
    Button(
        onClick = нажатие,
        modifier = modifier.fillMaxWidth(),
        enabled = включена,
        shape = RoundedCornerShape(6.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Цвета.лист,
            contentColor = Цвета.чернила,
            disabledContainerColor = Цвета.лист.copy(alpha = 0.7f),
            disabledContentColor = Цвета.чернилаМягкие,
        ),
        border = androidx.compose.foundation.BorderStroke(1.dp, Цвета.линия),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Text(
            text = надпись,
            style = текст(17, FontWeight.SemiBold),
            // The button's content colour, so the label dims when the button is disabled.
            color = LocalContentColor.current,
        )
    }
}

/** Служебная полоска-плашка. */
@Composable
fun Полоска(
    надпись: String,
    цвет: Color = Цвета.печатьСветлая,
    чернила: Color = Цвета.чернила,
) {
    // The modifier order is clip, background, then padding, so the 10 dp padding lies inside the
    // coloured strip and the text never touches its rounded edge.
    Text(
        text = надпись,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(цвет)
            .padding(10.dp),
        style = текст(14),
        color = чернила,
    )
}

/** Знак практики (логотип). */
@Composable
fun ЗнакПрактики(размер: Dp = 28.dp, modifier: Modifier = Modifier) {
    // The image is square: both sides take размер, which is 28 dp by default, as used in both top
    // bars.
    Image(
        painter = painterResource(R.drawable.logo),
        contentDescription = "SAMPLE FIRM",
        modifier = modifier.size(размер),
    )
}

/** Окрашенный значок из ресурса. */
@Composable
fun Значок(ресурс: Int, цвет: Color, размер: Dp = 20.dp, modifier: Modifier = Modifier) {
    // A null contentDescription marks the icon as decorative, so accessibility services skip it.
    // Callers should put the meaning in nearby text.
    Icon(
        painter = painterResource(ресурс),
        contentDescription = null,
        modifier = modifier.size(размер),
        tint = цвет,
    )
}

/** Витринная шапка экрана: крупный заголовок без стрелки. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ШапкаЭкрана(заголовок: String) {
    // The scrolled colour equals the normal container colour, so the bar does not change tint when
    // content scrolls under it.
    TopAppBar(
        title = { Text(заголовок, style = витрина(22)) },
        actions = { ЗнакПрактики() },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Цвета.бумага,
            scrolledContainerColor = Цвета.бумага,
            titleContentColor = Цвета.чернила,
        ),
    )
}

/** Печатная шапка страницы с кнопкой «назад» (стрелкой или текстовой). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ШапкаСтраницы(заголовок: String, назад: () -> Unit, словом: Boolean = false) {
    // The title is limited to one line and ends with an ellipsis, so a long page title cannot push
    // the logo in the actions slot off the bar.
    TopAppBar(
        title = {
            Text(
                заголовок,
                style = витрина(18),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        navigationIcon = {
            if (словом) {
                // When словом is true, the back action is a text button with a word instead of an
                // arrow. Both branches call the same назад callback.
                TextButton(onClick = назад) { Text("Назад", style = текст(15, FontWeight.SemiBold)) }
            } else {
                IconButton(onClick = назад) {
                    ComposableSingletonsVidKt.backIcon()
                }
            }
        },
        actions = { ЗнакПрактики() },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Цвета.бумага,
            scrolledContainerColor = Цвета.бумага,
            titleContentColor = Цвета.чернила,
        ),
    )
}

/**
 * Both text fields share these colours. The cursor and focused border use the stamp colour, and
 * the unfocused border uses the same line colour as the sheets, so fields sit on the page like the
 * other blocks.
 */
@Composable
private fun цветаПоля(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Цвета.чернила,
    unfocusedTextColor = Цвета.чернила,
    focusedContainerColor = Цвета.бумага,
    unfocusedContainerColor = Цвета.бумага,
    cursorColor = Цвета.печать,
    focusedBorderColor = Цвета.печать,
    unfocusedBorderColor = Цвета.линия,
)

/** Поле ввода в бумажном тоне. */
@Composable
fun ПолеВвода(
    значение: String,
    наИзменение: (String) -> Unit,
    подсказка: String,
    modifier: Modifier = Modifier,
    клавиатура: KeyboardType = KeyboardType.Text,
    размер: Int = 17,
) {
    // The field is single-line, with capitalisation and autocorrect turned off, so the keyboard
    // does not change what the user types. размер sets both the input and the placeholder, so they
    // always match in size.
    OutlinedTextField(
        value = значение,
        onValueChange = наИзменение,
        modifier = modifier.fillMaxWidth(),
        textStyle = текст(размер),
        placeholder = {
            Text(подсказка, style = текст(размер), color = Цвета.чернилаМягкие.copy(alpha = 0.6f))
        },
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            autoCorrectEnabled = false,
            keyboardType = клавиатура,
        ),
        singleLine = true,
        shape = RoundedCornerShape(6.dp),
        colors = цветаПоля(),
    )
}

/** Многострочное поле. */
@Composable
fun ПолеТекста(
    значение: String,
    наИзменение: (String) -> Unit,
    подсказка: String,
    строк: Int = 5,
    modifier: Modifier = Modifier,
) {
    // The height grows with the text from строк lines up to строк + 7 lines and then scrolls. For
    // example, the default 5 gives a field of 5 to 12 lines. Sentence capitalisation suits free
    // prose.
    OutlinedTextField(
        value = значение,
        onValueChange = наИзменение,
        modifier = modifier.fillMaxWidth(),
        textStyle = текст(16),
        placeholder = {
            Text(подсказка, style = текст(16), color = Цвета.чернилаМягкие.copy(alpha = 0.6f))
        },
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
        singleLine = false,
        minLines = строк,
        maxLines = строк + 7,
        shape = RoundedCornerShape(6.dp),
        colors = цветаПоля(),
    )
}

/** Переключатель с надписью; вся строка нажимается. */
@Composable
fun Переключатель(
    надпись: String,
    значение: Boolean,
    наИзменение: (Boolean) -> Unit,
    стиль: TextStyle = текст(14),
    цвет: Color = Цвета.чернилаМягкие,
) {
    // The whole row is the toggle target, with the switch role for accessibility, so a tap on the
    // label or the switch flips the value once through наИзменение.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = значение, role = Role.Switch, onValueChange = наИзменение),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Weight 1 lets the label take all leftover width and wrap, which keeps the switch pinned
        // to the end of the row.
        Text(надпись, style = стиль, color = цвет, modifier = Modifier.weight(1f))
        // onCheckedChange is null so the switch is display-only and does not form a second click
        // target. Taps reach it through the row's toggleable.
        Switch(
            checked = значение,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = Цвета.печать,
                uncheckedThumbColor = Цвета.чернилаМягкие,
                uncheckedTrackColor = Цвета.бумага,
                uncheckedBorderColor = Цвета.линия,
            ),
        )
    }
}

/**
 * Fires a view intent for the given address. If no installed app can handle it, the exception is
 * swallowed and the tap simply does nothing.
 */
fun открытьСсылку(контекст: Context, адрес: String) {
    try {
        контекст.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(адрес)))
    } catch (_: ActivityNotFoundException) {
    }
}

/** Согласие: юридический текст открывается в браузере по тапу. */
@Composable
fun СогласиеПереключатель(
    надпись: String,
    значение: Boolean,
    наИзменение: (Boolean) -> Unit,
) {
    // The context is read during composition because LocalContext cannot be read inside the click
    // lambda. The lambda then uses this captured value.
    val контекст = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Переключатель(надпись, значение, наИзменение)
        // Zero content padding lines the link text up with the left edge of the switch label above
        // it.
        TextButton(
            onClick = { открытьСсылку(контекст, АДРЕС_СОГЛАСИЯ) },
            contentPadding = PaddingValues(0.dp),
        ) {
            Text(
                "Тексты согласий — по ссылке…",
                style = текст(13),
                color = Цвета.печать,
            )
        }
    }
}

/** Выбор привязанного объекта: клик по строке-метке раскрывает список. */
@Composable
fun ВыборОбъекта(
    подпись: String,
    объекты: List<Объект>,
    выбран: Int?,
    наВыбор: (Int?) -> Unit,
) {
    // With an empty list nothing is drawn at all. No state is created either, so the picker starts
    // closed whenever objects first appear.
    if (объекты.isEmpty()) return
    // The open flag survives recomposition but is local to this picker. It resets once the picker
    // leaves the composition.
    var expanded by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        // The label shows the cadastral number of the object whose id equals выбран. A null
        // selection, or an id missing from the list, falls back to the placeholder text. For
        // example, выбран = 7 with no object of id 7 shows the placeholder.
        val selectedName = объекты.firstOrNull { it.id == выбран }?.кадастровыйНомер ?: "Без объекта"
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .clickable { expanded = true }
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("$подпись:", style = текст(15), color = Цвета.чернилаМягкие)
            Text(text = selectedName, style = текст(15, FontWeight.SemiBold), color = Цвета.печать)
            Icon(Icons.Filled.ArrowDropDown, contentDescription = null, tint = Цвета.печать)
        }
        // The menu anchors to the Box's top-start corner, so it opens from under the label row.
        // Dismissing it only closes it and leaves the selection unchanged.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            containerColor = Цвета.лист,
        ) {
            // The first entry always reports null, which lets the user clear a previous choice.
            // Like the other entries, it closes the menu after reporting.
            DropdownMenuItem(
                text = { Text("Без объекта", style = текст(15)) },
                onClick = { наВыбор(null); expanded = false },
            )
            // Each object gets its own entry that reports its id. Entries follow list order, and
            // objects with equal cadastral numbers show up as separate, identical-looking rows.
            объекты.forEach { item ->
                DropdownMenuItem(
                    text = { Text(item.кадастровыйНомер, style = текст(15)) },
                    onClick = { наВыбор(item.id); expanded = false },
                )
            }
        }
    }
}

/**
 * Серверное время ISO → московская дата/время (GMT+3) «дд.ММ.гггг, ЧЧ:мм» или
 * только дата — так на телефоне не зависит от локали устройства.
 * Пустая/битая строка даёт пустоту.
 */
fun поМоскве(строка: String?, сВременем: Boolean = false): String {
    // Null, empty or whitespace-only input returns an empty string before any parsing is tried.
    if (строка.isNullOrBlank()) return ""
    // Only parse errors are caught. Input that fails to parse, including a timestamp written
    // without an offset, gives an empty string rather than an exception.
    return try {
        // The instant is shifted to a fixed +3 offset whatever zone it came with. For example,
        // 21:30 at +00:00 becomes 00:30 on the next day. The Russian locale keeps the output
        // independent of the device settings.
        OffsetDateTime.parse(строка).atZoneSameInstant(ZoneOffset.ofHours(3))
            .format(DateTimeFormatter.ofPattern(if (сВременем) "dd.MM.yyyy, HH:mm" else "dd.MM.yyyy", Locale.forLanguageTag("ru-RU")))
    } catch (_: DateTimeParseException) {
        ""
    }
}

/**
 * The extension and the top-level function would both compile to a static method taking a string
 * and a boolean in the same file class, so the JVM name keeps them from clashing. The two-argument
 * call inside resolves to the top-level function, not back to this one.
 */
@JvmName("поМосквеСтроки")
fun String?.поМоскве(сВременем: Boolean = false): String = поМоскве(this, сВременем)
