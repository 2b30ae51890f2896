/*
 * Shows the lawyer tab and the question form on top of ЮristСостояние, whose Compose state drives
 * every recomposition here. ЮристВид starts a load each time it enters composition, then renders
 * the intro with two buttons, a pending count, an error strip, a spinner or empty note, and one
 * card per request. ВопросЛист keeps the draft text, object and consent in rememberSaveable and
 * hands them to спросить only on tap. Both report an expired session through
 * Состояние.сессияКончилась.
 */
package ru.jalvemex.radar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Вкладка «Ваш юрист»: вступление, пути к вопросу и документу, список обращений с ответами.
@Composable
fun ЮристВид(
    состояние: Состояние,
    юрист: ЮристСостояние,
    наВопрос: () -> Unit,
    наДокумент: () -> Unit,
) {
    // Список обращений перечитывается при каждом входе на вкладку.
    LaunchedEffect(Unit) { юрист.загрузить { состояние.сессияКончилась() } }

    // With zero content insets the Scaffold adds no system-bar padding, so отступы carries only
    // the top bar's height.
    Scaffold(
        topBar = ComposableSingletonsYuristVidKt.header,
        containerColor = Цвета.бумага,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { отступы ->
        Column(
            Modifier
                .padding(отступы)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Лист {
                ComposableSingletonsYuristVidKt.lawyerIntro(this)
                КнопкаПечать("Задать вопрос", нажатие = наВопрос)
                КнопкаТихая("Прислать документ", нажатие = наДокумент)
            }
            // ждутОтвета counts requests whose answer is null or empty; with three requests and
            // one answered, the strip reads 2, and at zero it is hidden.
            if (юрист.ждутОтвета > 0) Полоска("Ждут ответа юриста: ${юрист.ждутОтвета}")
            // A failed load keeps the old list and adds this strip above it; a load with no
            // connection clears ошибка, so no strip shows then.
            юрист.ошибка?.let { Полоска(it, Цвета.отказ.copy(alpha = 0.12f), Цвета.отказ) }

            // Крутилка — только пока обращений ещё нет; пустой список без ошибки — пояснение.
            if (юрист.обращения.isEmpty()) {
                // When a reload runs while cards are already present, the old cards stay and no
                // spinner appears.
                if (юрист.грузим) {
                    Box(Modifier.fillMaxWidth().heightIn(min = 120.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = Цвета.печать)
                    }
                } else if (юрист.ошибка == null) {
                    // Reached only when nothing is loading and there is no error, so a failed
                    // first load shows the error strip alone rather than this note.
                    Лист { ComposableSingletonsYuristVidKt.noRequests(this) }
                }
            }

            юрист.обращения.forEach { о ->
                Лист {
                    // A request without a topic is titled «Обращение».
                    Text(о.тема ?: "Обращение", color = Цвета.чернила, style = витрина(18))
                    Text(поМоскве(о.создано, сВременем = true), color = Цвета.чернилаМягкие, style = текст(13))
                    о.текст?.let { Text(it, color = Цвета.чернила, style = текст(15)) }
                    HorizontalDivider(color = Цвета.линия)
                    // Пустой ответ считается отсутствующим, как в ждутОтвета.
                    val ответ = о.ответ
                    if (ответ.isNullOrEmpty()) {
                        Text("Ждёт ответа юриста", color = Цвета.чернилаМягкие, style = текст(14))
                    } else {
                        Text("Ответ юриста", color = Цвета.чернилаМягкие, style = текст(14, FontWeight.SemiBold))
                        Text(ответ, color = Цвета.чернила, style = текст(15))
                    }
                }
            }
        }
    }
}

// Вопрос юристу: текст, объект и согласие; после отправки список перечитан и экран закрыт.
@Composable
fun ВопросЛист(
    состояние: Состояние,
    юрист: ЮристСостояние,
    назад: () -> Unit,
) {
    // Ошибка прошлого вопроса не показывается заново.
    LaunchedEffect(Unit) { юрист.сброситьВопрос() }

    // The draft fields survive rotation and activity recreation; they live only in this screen,
    // not in the view model.
    var вопрос by rememberSaveable { mutableStateOf("") }
    var объект by rememberSaveable { mutableStateOf<Int?>(null) }
    var согласие by rememberSaveable { mutableStateOf(false) }

    Scaffold(
        topBar = { ШапкаСтраницы("Вопрос юристу", назад) },
        containerColor = Цвета.бумага,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { отступы ->
        Column(
            Modifier
                .padding(отступы)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
                .imePadding(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Лист {
                Text("Опишите ситуацию", color = Цвета.чернила, style = витрина(18))
                ПолеТекста(вопрос, { вопрос = it }, "Что случилось и что хотите узнать")
                ВыборОбъекта("К объекту", состояние.объекты, объект) { объект = it }
                // Cleared on entry by the LaunchedEffect above, so only an error from this visit
                // shows.
                юрист.вопросОшибка?.let { Text(it, color = Цвета.отказ, style = текст(14)) }
                // Api.вопросЮристу передаёт согласие, поэтому без него вопрос не отправить.
                СогласиеПереключатель("Даю согласие на обработку персональных данных", согласие) { согласие = it }
                // Enabled only with consent, non-blank text and no send running; спросить also
                // drops a repeat tap. The text is trimmed, and назад is passed as готово, so the
                // screen closes only after the question is sent and the list reloaded.
                КнопкаПечать(
                    if (юрист.вопросИдёт) "Отправляем…" else "Отправить юристу",
                    включена = согласие && вопрос.isNotBlank() && !юрист.вопросИдёт,
                ) { юрист.спросить(вопрос.trim(), объект, { состояние.сессияКончилась() }, назад) }
            }
        }
    }
}
