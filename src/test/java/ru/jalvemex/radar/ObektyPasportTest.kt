/*
 * Drives MainActivity through the Compose test rule against the local Стенд server to check the
 * object list, a collected passport, offline display and the home counters. Each test first resets
 * the shared Api with свежийApi and logs in on Стенд, and only then launches the activity, so the
 * screen starts with a session. Data the screen should show is prepared through the Api before
 * launch, so the first load already sees it. собратьСИзменением edits the shared registry copy for
 * one rebuild, which gives the object a change signal, and then restores the file.
 */
package ru.jalvemex.radar

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Главная, объекты, паспорт и работа без связи — через MainActivity, против стенда сервера. */
@RunWith(AndroidJUnit4::class)
class ObektyPasportTest {
    /**
     * An empty rule attaches to whatever activity ActivityScenario launches, which lets each test
     * log in before the activity exists.
     */
    @get:Rule val экран = createEmptyComposeRule()
    /**
     * The passport and share assertions expect Стенд's registry to return, for this number, the
     * address, area and mortgage texts checked below.
     */
    private val тверская = "77:01:0001001:1234"

    /**
     * isSelectable limits the match to the tab item, so a heading with the same text elsewhere is
     * not clicked.
     */
    private fun вкладка(название: String) = экран.onNode(isSelectable() and hasText(название)).performClick()

    /**
     * Scrolls first, because the item may lie below the visible part of a scrolling list; this
     * fails if more than one node carries the text.
     */
    private fun нажать(текст: String) = экран.onNodeWithText(текст).performScrollTo().performClick()

    /** Реестр меняет зону участка, объект собирается заново — у него появляется сигнал. */
    private fun собратьСИзменением(api: Api, id: Int) {
        // Стенд.реестр is one file for the whole JVM, so the original text is kept to be written
        // back after the rebuild.
        val было = Стенд.реестр.readText()
        Стенд.реестр.writeText(было.replace("застройки Р-1", "застройки Р-2"))
        // The finally block restores the registry even when the rebuild throws, so later tests
        // read the unchanged zone.
        try { runBlocking { api.обновить(id) } } finally { Стенд.реестр.writeText(было) }
    }

    /**
     * Adding through the input field: the typed number is trimmed, the field empties after
     * success, and a malformed number shows the server's message.
     */
    @Test fun добавленныйОбъектВСпискеНеверныйНомерСТекстомСервера() {
        свежийApi().войтиНаСтенде("obekty@example.ru")
        // Экран закрывается в конце: без этого Compose следующего теста не приходит в покой (AppNotIdle).
        ActivityScenario.launch(MainActivity::class.java).use {
            вкладка("Объекты")
            экран.ждать("Мои объекты")
            // The leading and trailing spaces check that the app trims the number before sending
            // it.
            экран.onNode(hasSetTextAction()).performTextInput("  77:06:0002004:15 ")
            нажать("Собрать паспорт")
            // The address comes back from the server, so seeing it means the object reached the
            // list.
            экран.ждать("г. Москва, ул. Вавилова, вл. 57")
            экран.onNodeWithText("Паспорт собран", substring = true).assertExists()
            // After a successful add the field's editable text is reset to empty.
            assertEquals("", экран.onNode(hasSetTextAction()).fetchSemanticsNode().config[SemanticsProperties.EditableText].text)

            // A partial number that the server rejects.
            экран.onNode(hasSetTextAction()).performTextInput("77:06")
            нажать("Собрать паспорт")
            экран.ждать("Кадастровый номер выглядит как 77:01:0001001:1234")
        }
    }

    @Test fun паспортСРазделамиСигналамиНалогомИОтправкой() {
        val api = свежийApi()
        api.войтиНаСтенде("pasport@example.ru")
        // Adding and then rebuilding with the changed zone makes the passport carry both an
        // appeared and a disappeared zone, which the loop below expects.
        собратьСИзменением(api, runBlocking { api.добавить(тверская) }.id)
        ActivityScenario.launch(MainActivity::class.java)
        экран.ждать(тверская)
        нажать(тверская)
        // The tax section is used as the sign that the passport has loaded before the other texts
        // are checked.
        экран.ждать("Налог и перечень 700-ПП")
        // Each text is awaited as a substring; their order on screen is not checked.
        for (текст in listOf("Контур участка, без карты", "Главное", "Права и обременения", "Ипотека в пользу банка до 2031 года",
            "Что изменилось", "появилось: Зона регулирования застройки Р-2", "исчезло: Зона регулирования застройки Р-1",
            "Объект в перечне: приложение 1, строка 1487, впервые на 2026 год")) экран.ждать(текст)

        экран.onNodeWithContentDescription("Поделиться").performClick()
        // Robolectric records started activities instead of running them, so the next one recorded
        // is the chooser opened by the share button.
        val выбор = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, выбор.action)
        // The actual send intent is carried inside the chooser's EXTRA_INTENT.
        val отправка = выбор.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, отправка.action)
        val текст = отправка.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared text is passed as the failure message so a mismatch prints it; it must open
        // with a heading line holding the number, followed by the address.
        assertTrue(текст, текст.startsWith("Паспорт объекта $тверская\nг. Москва, ул. Тверская, вл. 12"))
        // The text must include the area with grouped digits and the encumbrance as a dash-led
        // line.
        assertTrue(текст, "Площадь · 3 120 м²" in текст && "— Ипотека в пользу банка до 2031 года" in текст)
    }

    @Test fun безСвязиСохранённыеСписокИПаспортСПолосками() {
        val api = свежийApi()
        api.войтиНаСтенде("offline@example.ru")
        // The object is added through the Api so the first online launch has something to store.
        runBlocking { api.добавить(тверская) }
        // The first launch runs while the server is up and opens the passport so the app keeps the
        // list and the passport on the device; use closes the activity afterwards.
        ActivityScenario.launch(MainActivity::class.java).use {
            экран.ждать(тверская)
            нажать(тверская)
            экран.ждать("Права и обременения")
        }
        // Stops the server process, so the following launch gets no answer.
        Стенд.остановить()
        // The finally block brings the server back for later tests in the same JVM.
        try {
            ActivityScenario.launch(MainActivity::class.java)
            // Home shows its offline banner with saved data.
            экран.ждать("Нет связи. Показано последнее, что сохранено на телефоне.")
            вкладка("Объекты")
            // The objects tab has its own offline banner.
            экран.ждать("Нет связи. Паспорта показаны такими, какими были в последний раз.")
            нажать(тверская)
            // The passport banner is matched by its beginning only.
            экран.ждать("Нет связи. Паспорт показан таким, каким был")
            // A section from the stored passport is still shown without the server.
            экран.onNodeWithText("Права и обременения").assertExists()
        } finally { Стенд.запустить() }
    }

    /**
     * Home counters, a change card and a deadline card built from Стенд state.
     */
    @Test fun главнаяСчитаетОбъектыПаспортаИзмененияИПоказываетСрок() {
        val api = свежийApi()
        api.войтиНаСтенде("glavnaya@example.ru")
        val первый = runBlocking { api.добавить(тверская) }.id
        // Three objects are added in total; the expected counts 3, 2 and 1 below come from what
        // Стенд returns for these three numbers plus the single rebuild with a change.
        runBlocking { api.добавить("77:03:0005012:48"); api.добавить("77:09:0009999:1") }
        собратьСИзменением(api, первый)
        // One minimal PDF is sent as a notification so Стенд has a record to which a deadline can
        // be attached; the call returns its id.
        val уведомление = runBlocking { api.прислатьУведомление(listOf(Вложение.pdf("%PDF-1.4\n".toByteArray())), null, true, true) }
        // The deadline is written straight into Стенд's state file, not through the app.
        Стенд.поставитьСрок(уведомление, "2026-12-16T18:05:00+03:00")
        ActivityScenario.launch(MainActivity::class.java)
        // The last counter label is awaited as the sign that home has loaded.
        экран.ждать("изменений")
        // Число стоит над своей подписью.
        for ((число, подпись) in listOf("3" to "под наблюдением", "2" to "с паспортом", "1" to "изменений")) assertEquals(
            экран.onNodeWithText(подпись).fetchSemanticsNode().boundsInRoot.left,
            экран.onNodeWithText(число).fetchSemanticsNode().boundsInRoot.left)
        // The change card names the passport section that changed.
        экран.onNodeWithText("Изменилось: Зоны и ограничения").assertExists()
        экран.onNodeWithText("г. Москва, Сокольническая пл., вл. 4").assertExists()
        // The deadline card carries the notification's number, and the next line expects the
        // deadline string exactly as stored.
        экран.ждать("Срок по уведомлению № $уведомление")
        экран.onNodeWithText("2026-12-16T18:05:00+03:00").assertExists()
    }
}
