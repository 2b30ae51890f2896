/*
 * Renders the sign-in screen in Compose: a scrollable list of what the service offers, a
 * disclaimer, any error held by Состояние, and two buttons that each open an email sign-in bottom
 * sheet. The screen keeps which form is open in saveable state and passes it, with Состояние, to
 * ПочтаЛист. Closing the sheet resets that choice to null. The sheet first asks Api to send a
 * sign-in link by email. It then switches to a field where the user can paste that link or a bare
 * key, which goes to Api.войти before Состояние is asked to recheck sign-in.
 */
package ru.jalvemex.radar

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Feature lines shown with a check mark on the sign-in screen, one row each, in this order.
 */
private val умеет = listOf(
    "Паспорт объекта по кадастровому номеру",
    "Сигналы об изменениях: зоны, стоимость, ограничения",
    "Налог по кадастровой стоимости и перечень 700-ПП",
    "Ответ юриста на уведомление Росреестра — бесплатно",
)

/** Экран входа: что умеет сервис — и кнопки «Войти» и «Зарегистрироваться». */
@Composable
fun ВходВид(состояние: Состояние) {
    // Which form's sheet is open, or null for none. rememberSaveable keeps the choice across
    // configuration changes, so an open sheet reopens after rotation.
    var какая by rememberSaveable { mutableStateOf<Форма?>(null) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Цвета.бумага)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 24.dp),
    ) {
        // Weight 1 lets this column take whatever height the disclaimer and buttons below leave,
        // and scroll when the features don't fit, so the buttons stay pinned at the bottom.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
        ) {
            Row(
                modifier = Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ЗнакПрактики(40.dp)
                Text(
                    "EXAMPLE PRACTICE", color = Цвета.печать,
                    style = текст(13, FontWeight.SemiBold).copy(letterSpacing = 1.6.sp),
                )
            }
            Text("Радар объекта", style = витрина(34), modifier = Modifier.padding(top = 10.dp))
            Text(
                "Юридическая и кадастровая практика по Москве и Московской области.",
                style = текст(16), color = Цвета.чернилаМягкие,
                modifier = Modifier.padding(top = 8.dp),
            )

            Column(
                modifier = Modifier.padding(top = 28.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                for (пункт in умеет) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Icon(
                            Icons.Filled.Check, null,
                            tint = Цвета.печать,
                            modifier = Modifier
                                .padding(top = 2.dp)
                                .size(18.dp),
                        )
                        Text(пункт, style = текст(16))
                    }
                }
            }

            Spacer(Modifier.height(24.dp))
        }

        Text(
            "Сервис информационный: мы проверяем опубликованные акты и открытые сведения реестра и не гарантируем полноту. Юридическую оценку по объекту даёт юрист в рамках услуги.",
            style = текст(12), color = Цвета.чернилаМягкие,
            modifier = Modifier.padding(bottom = 16.dp),
        )
        // Shows an error from the shared Состояние, if any, just above the sign-in button. It is
        // separate from the sheet's own error fields.
        состояние.ошибка?.let { Text(it, style = текст(14), color = Цвета.отказ, modifier = Modifier.padding(bottom = 12.dp)) }
        КнопкаПечать("Войти") { какая = Форма.Вход }

        Spacer(Modifier.height(10.dp))
        КнопкаТихая("Зарегистрироваться") { какая = Форма.Регистрация }

        Spacer(Modifier.height(24.dp))
    }

    // Copied to a local val so the null check smart-casts; a delegated var can't be smart-cast.
    val форма = какая
    if (форма != null) {
        ПочтаЛист(
            какая = форма,
            состояние = состояние,
            закрыть = { какая = null },
        )
    }
}

/**
 * Листок входа по почте: присылаем ссылку на почту, а если она не открыла
 * приложение, принимаем вставленную ссылку или ключ входа.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ПочтаЛист(
    какая: Форма,
    состояние: Состояние,
    закрыть: () -> Unit,
) {
    val context = LocalContext.current
    // remember keeps one Api reference for the sheet's lifetime instead of calling Api.общий on
    // every recomposition.
    val api = remember { Api.общий(context) }
    val scope = rememberCoroutineScope()
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // The email, the sent flag and the pasted link survive configuration changes, while the error
    // texts and the busy flag use plain remember and reset then.
    var почта by rememberSaveable { mutableStateOf("") }
    var отправлено by rememberSaveable { mutableStateOf(false) }
    var ошибка by remember { mutableStateOf<String?>(null) }
    var идёт by remember { mutableStateOf(false) }

    var ссылка by rememberSaveable { mutableStateOf("") }
    var ошибкаСсылки by remember { mutableStateOf<String?>(null) }

    // Animates the sheet closed first and only then tells the caller to drop it.
    // invokeOnCompletion runs the callback even if the hide coroutine is cancelled, so the
    // caller's state is still cleared.
    fun спрятать() { scope.launch { sheetState.hide() }.invokeOnCompletion { закрыть() } }

    // A swipe or scrim tap already hides the sheet itself, so onDismissRequest calls закрыть
    // directly without the animation in спрятать.
    ModalBottomSheet(
        onDismissRequest = закрыть,
        sheetState = sheetState,
        containerColor = Цвета.бумага,
        contentColor = Цвета.чернила,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp)
                .imePadding(),
        ) {
            // Шапка: кнопка закрытия, заголовок по центру и знак практики.
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(
                    onClick = { спрятать() },
                    contentPadding = PaddingValues(0.dp),
                    content = ComposableSingletonsVhodVidKt.closeLabel,
                )
                // Equal weights on both sides keep the title centred between the close button and
                // the mark.
                Spacer(Modifier.weight(1f))
                Text(какая.заголовок, style = витрина(20))
                Spacer(Modifier.weight(1f))
                ЗнакПрактики()
            }
            Spacer(Modifier.height(12.dp))
            Text(какая.пояснение, style = текст(16), color = Цвета.чернилаМягкие)
            Spacer(Modifier.height(16.dp))

            // Two steps: until a link has been sent the sheet asks for email, and afterwards it
            // offers resend and manual entry of the link or key.
            if (!отправлено) {
                Лист {
                    ПолеВвода(
                        значение = почта, наИзменение = { почта = it },
                        подсказка = "почта@пример.ру", клавиатура = KeyboardType.Email,
                    )
                    ошибка?.let { Text(it, style = текст(14), color = Цвета.отказ) }
                    // The button is off while the address is blank or a request is running, which
                    // stops double submission.
                    КнопкаПечать(
                        if (идёт) "Отправляем…" else "Прислать ссылку",
                        включена = почта.isNotBlank() && !идёт,
                        нажатие = {
                            scope.launch {
                                идёт = true
                                try {
                                    // The address is trimmed before sending. On success the sheet
                                    // moves to the second step and clears any old error.
                                    api.прислатьСсылку(почта.trim())
                                    отправлено = true
                                    ошибка = null
                                } catch (e: ОшибкаСети) {
                                    // Only ОшибкаСети is caught here, and its message replaces the
                                    // error text under the field.
                                    ошибка = e.message
                                } finally {
                                    // finally re-enables the button whether the request succeeded
                                    // or threw.
                                    идёт = false
                                }
                            }
                        },
                    )
                }
            } else {
                Лист {
                    Text("Проверьте почту", style = витрина(19))
                    Text(
                        "Отправили ссылку на $почта. Откройте её на этом телефоне.",
                        style = текст(15), color = Цвета.чернилаМягкие,
                    )
                    TextButton(
                        onClick = { отправлено = false },
                        contentPadding = PaddingValues(0.dp),
                        content = ComposableSingletonsVhodVidKt.resendLabel,
                    )
                    HorizontalDivider(color = Цвета.линия)
                    Text("Ссылка не открыла приложение? Вставьте её или ключ входа",
                        style = текст(14, FontWeight.SemiBold))
                    ПолеВвода(
                        значение = ссылка, наИзменение = { ссылка = it },
                        подсказка = "Ссылка из письма или ключ", клавиатура = KeyboardType.Uri,
                        размер = 14,
                    )
                    ошибкаСсылки?.let { Text(it, style = текст(13), color = Цвета.отказ) }
                    КнопкаПечать("Войти", включена = ссылка.isNotBlank()) {
                        val text = ссылка.trim()
                        val ключ: String
                        // Input of 16 or more letters, digits, underscores or hyphens is taken as
                        // a bare key. A 16-character token of those characters passes as is. A
                        // pasted link fails the match because of characters such as ':' and '/',
                        // and goes on to URI parsing.
                        if (text.matches(Regex("^[A-Za-z0-9_-]{16,}$"))) {
                            ключ = text
                        } else {
                            val uri = Uri.parse(text)
                            // Text that is neither a key nor has a URI scheme, such as a short
                            // word like abc, stops here with an error and no request.
                            if (uri.scheme.isNullOrEmpty()) {
                                ошибкаСсылки = "Это не похоже на ссылку"
                                return@КнопкаПечать
                            }
                            // When ключИзСсылки returns null, the error is shown and the click
                            // handler returns without calling the API.
                            ключ = ключИзСсылки(uri) ?: run {
                                ошибкаСсылки = "В ссылке нет ключа входа — скопируйте её из письма целиком"
                                return@КнопкаПечать
                            }
                        }
                        scope.launch {
                            try {
                                // On success the link error is cleared, Состояние rechecks sign-in
                                // and the sheet is hidden. On ОшибкаСети the sheet stays open with
                                // the message.
                                api.войти(ключ)
                                ошибкаСсылки = null
                                состояние.проверитьВход()
                                спрятать()
                            } catch (e: ОшибкаСети) {
                                ошибкаСсылки = e.message
                            }
                        }
                    }
                }
            }
        }
    }
}
