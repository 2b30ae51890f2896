/*
 * Opens the Услуги tab after a login on Стенд and checks how the price list is grouped into
 * directions, the order of services on a direction page, a submitted request landing in Стенд's
 * state, and the explanation shown instead of a form. открытьУслуги waits for both the heading and
 * the «Остальное» group, so every test starts after the price list has loaded. Each test uses its
 * own login, which lets the request test find its record by that value alone.
 */
package ru.jalvemex.radar

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Услуги: направления, страница направления, заявка — через MainActivity, против стенда. */
@RunWith(AndroidJUnit4::class)
class UslugiTest {
    @get:Rule val экран = createEmptyComposeRule()

    /** Вход на стенде и вкладка «Услуги» с загруженным прайсом. */
    private fun открытьУслуги(почта: String) {
        // Login comes before launch so the activity starts with a session.
        свежийApi().войтиНаСтенде(почта)
        ActivityScenario.launch(MainActivity::class.java)
        // isSelectable picks the bottom tab rather than any other text «Услуги».
        экран.onNode(isSelectable() and hasText("Услуги")).performClick()
        экран.ждать("С чем помогаем")
        // The «Остальное» group is drawn after the directions, so waiting for it means the list is
        // complete.
        экран.ждать("Остальное")
    }

    /**
     * Scrolls first because a direction or service may be below the visible part of the list.
     */
    private fun нажать(текст: String) = экран.onNodeWithText(текст).performScrollTo().performClick()

    @Test fun направленияСоСчётомИОстальное() {
        открытьУслуги("uslugi@example.ru")
        // Title and count are matched on one node, which checks both the number and its plural
        // form: 1 услуга, 2–4 услуги, 6 услуг.
        for ((направление, сколько) in listOf(
            "Проверка объекта" to "6 услуг", "Приостановка и отказ" to "4 услуги", "Земля и использование" to "4 услуги",
            "Налог и оценка" to "1 услуга", "Юридическая работа" to "1 услуга", "Наблюдение за объектом" to "2 услуги",
        )) экран.onNode(hasText(направление) and hasText(сколько)).assertExists()
        // Коды вне направлений (К1, Д1, С1) — под «Остальное».
        for (прочая in listOf("Консультация юриста, 30 минут", "Проверка договора", "Сопровождение сделки"))
            экран.onNodeWithText(прочая).assertExists()
        // A service that belongs to «Проверка объекта» is shown only on that direction's page, not
        // on the overview.
        экран.onNodeWithText("Проверка перед торгами").assertDoesNotExist()
    }

    @Test fun страницаНаправленияВПорядкеSku() {
        открытьУслуги("napravlenie@example.ru")
        нажать("Проверка объекта")
        // A fragment of the direction's description marks that its page has opened.
        экран.ждать("Перед покупкой, арендой")
        // Collects the vertical position of each service in the expected order.
        val верх = listOf(
            "Экспресс-проверка участка перед покупкой", "Полная проверка участка перед покупкой",
            "Проверка на изъятие и КРТ", "Проверка зон с особыми условиями", "Проверка перед арендой",
            "Проверка перед торгами",
        ).map { экран.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y }
        // The list equals its sorted copy only if the services go from top to bottom in that
        // order; equal positions would also pass.
        assertEquals(верх.sorted(), верх)
        // Г5 — в своём направлении, не здесь.
        экран.onNodeWithText("Ведение дела под ключ").assertDoesNotExist()
    }

    @Test fun заявкаПринятаИЛежитНаСтенде() {
        открытьУслуги("zayavka@example.ru")
        нажать("Проверка объекта")
        нажать("Экспресс-проверка участка перед покупкой")
        экран.ждать("Оставить заявку")
        // The comment field is the only editable field on the request form.
        экран.onNode(hasSetTextAction()).performTextInput("Покупаем участок в марте")
        // Ticks the consent before sending.
        нажать("Даю согласие на обработку персональных данных")
        нажать("Отправить")
        экран.ждать("Заявка принята")
        // Reads the requests from Стенд's state file; single fails if none or more than one record
        // has this test's login.
        val заявка = Стенд.прочитать().getValue("obrashcheniya").jsonArray.map { it.jsonObject }
            .single { it["pochta"]?.jsonPrimitive?.content == "zayavka@example.ru" }
        // The request must carry the code of the service it was sent from.
        assertEquals("Г1а", заявка["sku"]?.jsonPrimitive?.content)
        // The typed comment must appear somewhere in the stored record.
        assertTrue(заявка.toString().contains("Покупаем участок в марте"))
    }

    @Test fun безЗаявкиПояснениеВместоФормы() {
        открытьУслуги("poyasnenie@example.ru")
        нажать("Проверка договора")
        // Services without a form show an explanation, matched by substring, and the next lines
        // check that neither the form nor its button is present.
        экран.ждать("заявка оформляется в переписке с практикой")
        экран.onNodeWithText("Оставить заявку").assertDoesNotExist()
        экран.onNodeWithText("Отправить").assertDoesNotExist()
    }
}
