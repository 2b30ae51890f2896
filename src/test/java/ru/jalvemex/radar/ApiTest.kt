/*
 * Instrumented tests run against the stand. One ends the session in the stand's state and checks
 * that the app drops the token and cached objects. The other removes the radar.adres property and
 * checks that a request to the default address fails as НетСвязи.
 */
package ru.jalvemex.radar

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Конец сессии на сервере и два контура без сети. */
@RunWith(AndroidJUnit4::class)
class ApiTest {
    @get:Rule val экран = createEmptyComposeRule()

    /**
     * Runs the suspend block to completion and returns the ОшибкаСети it threw, or null; any other
     * exception escapes and fails the test.
     */
    private fun ошибка(блок: suspend () -> Unit): ОшибкаСети? =
        try { runBlocking { блок() }; null } catch (e: ОшибкаСети) { e }

    @Test fun сессияКончиласьНаСервере() {
        свежийApi().войтиНаСтенде("konec@example.ru")
        // Сотрудник практики гасит сессии в файле состояния стенда.
        Стенд.записать(JsonObject(Стенд.прочитать() + ("tokeny" to JsonObject(emptyMap()))))
        val api = свежийApi()
        assertTrue(api.вошли)
        // Seeds cached objects so the test can see them wiped.
        Кладовая(ApplicationProvider.getApplicationContext()).сохранитьОбъекты(listOf(Объект(1, "77:01:0001001:1234")))
        ActivityScenario.launch(MainActivity::class.java)
        // Главная зовёт сервер: 401 стирает токен и кладовую и уводит ко входу.
        экран.ждать("Зарегистрироваться")
        assertFalse(api.вошли)
        assertNull(Ключница(ApplicationProvider.getApplicationContext()).прочитать())
        assertTrue(Кладовая(ApplicationProvider.getApplicationContext()).взятьОбъекты().isEmpty())
    }

    @Test fun безСетиОбаКонтураМолчат() {
        Стенд.запустить()
        val адрес = System.getProperty("radar.adres")
        System.clearProperty("radar.adres")
        try {
            val api = свежийApi()
            assertEquals("https://app.service.example", api.адрес)
            assertTrue(ошибка { api.объекты() } is ОшибкаСети.НетСвязи)
        } finally {
            // Restores the stand address so later tests reach the stand again.
            System.setProperty("radar.adres", адрес)
        }
    }
}
