/*
 * Covers the login sheet with a pasted link and the «Ещё» tab: the lock switch surviving a new
 * activity, the licence text, logout and account deletion. открытьЕщё logs in only when given a
 * value, so a second call reuses the session left by the first. The switch label ЗАМОК serves both
 * as the sign that the tab has loaded and as the node the lock tests click.
 */
package ru.jalvemex.radar

import android.content.Context
import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/**
 * Label of the lock switch on the «Ещё» tab.
 */
private const val ЗАМОК = "Открывать по отпечатку или лицу"

/** Листок входа по почте и вкладка «Ещё» — через MainActivity, против стенда. */
@RunWith(AndroidJUnit4::class)
class VhodEshchyoTest {
    @get:Rule val экран = createEmptyComposeRule()
    /**
     * The Robolectric application context, used for system services, preferences and raw
     * resources.
     */
    private val приложение: Context = ApplicationProvider.getApplicationContext()

    /**
     * Scrolls first because the item may be below the visible part of the tab.
     */
    private fun нажать(текст: String) = экран.onNodeWithText(текст).performScrollTo().performClick()

    /** Вход на стенде, новая активность и вкладка «Ещё». */
    private fun открытьЕщё(почта: String? = null): ActivityScenario<MainActivity> {
        // With no value the login is skipped, so the new activity keeps whatever session the
        // previous one had.
        if (почта != null) свежийApi().войтиНаСтенде(почта)
        // The scenario is returned so the caller can close it with use.
        val сценарий = ActivityScenario.launch(MainActivity::class.java)
        экран.onNode(isSelectable() and hasText("Ещё")).performClick()
        // The lock switch appears once the «Ещё» tab has opened.
        экран.ждать(ЗАМОК)
        return сценарий
    }

    @Test fun вставленнаяСсылкаИзПисьмаВходит() {
        // No login here, so the launch opens the login screen.
        свежийApi()
        ActivityScenario.launch(MainActivity::class.java)
        экран.onNodeWithText("Войти").performClick()
        // The sheet's only editable field takes the address for the link.
        экран.onNode(hasSetTextAction()).performTextInput("list@example.ru")
        экран.onNodeWithText("Прислать ссылку").performClick()
        // The sheet moves to the stage where the link is pasted.
        экран.ждать("Проверьте почту")
        // Plain text is entered first to reach the rejection message.
        экран.onNode(hasSetTextAction()).performTextInput("просто текст")
        // Кнопка листка лежит поверх кнопки «Войти» экрана входа.
        экран.onAllNodesWithText("Войти").onLast().performScrollTo().performClick()
        // Plain text gets this message, and no login happens.
        экран.onNodeWithText("Это не похоже на ссылку").assertExists()
        экран.onNode(hasSetTextAction()).performTextClearance()
        // A correct link is the vhod path with the last unused key that Стенд stored for this
        // address.
        экран.onNode(hasSetTextAction()).performTextInput("radarobekta://vhod/${Стенд.ключ("list@example.ru")}")
        экран.onAllNodesWithText("Войти").onLast().performScrollTo().performClick()
        экран.ждать("Ваши объекты")
        // The login screen's button is gone, so the app is past the login screen.
        экран.onNodeWithText("Зарегистрироваться").assertDoesNotExist()
    }

    @Test fun замокПереживаетПерезапуск() {
        // Без блокировки экрана замок открывает без запроса, а «Ещё» предупреждает.
        Shadow.extract<ShadowBiometricManager>(приложение.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        // The switch starts off and one click turns it on; use closes the activity so the next
        // launch is a fresh one.
        открытьЕщё("zamok@example.ru").use { экран.onNodeWithText(ЗАМОК).assertIsOff().performClick().assertIsOn() }
        // Новая активность — новый Замок, он читает настройку заново.
        открытьЕщё().use {
            // With no screen lock available the tab warns about it, and the next line checks that
            // the switch is still on.
            экран.onNodeWithText("не настроена блокировка экрана", substring = true).assertExists()
            экран.onNodeWithText(ЗАМОК).assertIsOn()
        }
    }

    /**
     * The licence screen must show the raw resource's full text as one node.
     */
    @Test fun лицензииИзRaw() {
        открытьЕщё("licenzii@example.ru")
        нажать("Лицензии")
        // Reads the same raw file the app ships, so the assertion does not depend on its wording.
        val текст = приложение.resources
            .openRawResource(R.raw.licenzii).bufferedReader().use { it.readText() }
        экран.onNodeWithText(текст).assertExists()
    }

    @Test fun выходВедётКоВходу() {
        открытьЕщё("vyhod@example.ru")
        нажать("Выйти из аккаунта")
        // Logging out returns to the login screen.
        экран.ждать("Зарегистрироваться")
    }

    /**
     * Deleting the account from «Ещё» removes it from Стенд's state.
     */
    @Test fun удалениеАккаунтаУбираетЕгоСоСтенда() {
        открытьЕщё("udalit@example.ru")
        // Accounts in the state file are an object keyed by the login address.
        assertTrue("udalit@example.ru" in Стенд.прочитать().getValue("akkaunty").jsonObject)
        нажать("Удалить аккаунт")
        // Confirms in the dialog that the previous click opened.
        экран.onNodeWithText("Удалить").performClick()
        экран.ждать("Зарегистрироваться")
        // After deletion the key is absent from the same object.
        assertFalse("udalit@example.ru" in Стенд.прочитать().getValue("akkaunty").jsonObject)
    }
}
