/*
 * Checks what MainActivity opens at launch with and without a session, login through the email
 * link and through a used or keyless link, and the biometric lock. Each test resets the shared Api
 * with свежийApi before launching, so the app reads only what Стенд and the device storage hold.
 * Links are launched as ACTION_VIEW intents aimed at MainActivity, and the lock test drives the
 * Robolectric biometric prompt by hand after changing lifecycle states.
 */
package ru.jalvemex.radar

import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.view.WindowManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** Запуск, вход по ссылке из письма и замок — через MainActivity, против стенда сервера. */
@RunWith(AndroidJUnit4::class)
class ZapuskTest {
    @get:Rule val экран = createEmptyComposeRule()
    /**
     * The Robolectric application context, used for the package manager, system services and
     * preferences.
     */
    private val приложение: Context = ApplicationProvider.getApplicationContext()

    /**
     * With no session the launch shows the login screen.
     */
    @Test fun безСессииОткрываетсяВход() {
        свежийApi()
        ActivityScenario.launch(MainActivity::class.java)
        экран.onNodeWithText("Зарегистрироваться").assertExists()
    }

    /**
     * Logs in, then resets the Api again so that the launch must take the token from what was
     * stored on the device.
     */
    @Test fun сСессиейОткрываетсяГлавныйИТокенПереживаетПерезапуск() {
        свежийApi().войтиНаСтенде("start@example.ru")
        свежийApi()
        ActivityScenario.launch(MainActivity::class.java)
        экран.ждать("Ваши объекты")
        экран.onNodeWithText("Зарегистрироваться").assertDoesNotExist()
    }

    @Test fun ссылкаИзПисьмаВходит() {
        val api = свежийApi()
        // Stores a login key for the address on Стенд.
        kotlinx.coroutines.runBlocking { api.прислатьСсылку("link@example.ru") }
        // Builds the same link the email would carry, from the last unused key.
        val ссылка = Intent(Intent.ACTION_VIEW, Uri.parse("radarobekta://vhod/${Стенд.ключ("link@example.ru")}"))
        // Ссылку принимает MainActivity по фильтру манифеста.
        assertEquals(MainActivity::class.java.name, приложение.packageManager.resolveActivity(ссылка, 0)?.activityInfo?.name)
        // The class is set explicitly after the resolve check above has confirmed MainActivity
        // handles the link.
        ActivityScenario.launch<MainActivity>(ссылка.setClass(приложение, MainActivity::class.java))
        экран.ждать("Ваши объекты")
    }

    @Test fun использованнаяСсылкаПоказываетОтветСервера() {
        val api = свежийApi()
        // Ключ гасится первым входом; выход оставляет приложение без сессии.
        val ключ = kotlinx.coroutines.runBlocking { api.прислатьСсылку("dvazhdy@example.ru"); Стенд.ключ("dvazhdy@example.ru")!!.also { api.войти(it); api.выйти() } }
        // The same key, already used and with the session ended.
        val ссылка = Intent(Intent.ACTION_VIEW, Uri.parse("radarobekta://vhod/$ключ"))
        ActivityScenario.launch<MainActivity>(ссылка.setClass(приложение, MainActivity::class.java))
        // Shows the server's message about the used link, and the next line checks the login
        // screen stays.
        экран.ждать("Ссылка уже использована")
        экран.onNodeWithText("Зарегистрироваться").assertExists()
    }

    /**
     * A link with an empty key must leave the app on the login screen.
     */
    @Test fun ссылкаБезКлючаНеВходит() {
        свежийApi()
        ActivityScenario.launch<MainActivity>(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://app.service.example/vhod/")).setClass(приложение, MainActivity::class.java))
        // No network answer is awaited; waitForIdle is enough before checking the login screen.
        экран.waitForIdle()
        экран.onNodeWithText("Зарегистрироваться").assertExists()
    }

    /**
     * The lock asks for a fingerprint on launch, locks again after the background, keeps a reason
     * after a failure and opens on retry.
     */
    @Test fun замокЗапираетПослеФонаИОткрываетсяОтпечатком() {
        свежийApi()
        // Clears the prompt shadow's state so nothing from another test remains.
        ShadowBiometricPrompt.reset()
        // Reports that biometric authentication is available.
        Shadow.extract<ShadowBiometricManager>(приложение.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        // commit writes the setting at once, so the activity reads the lock as enabled when it
        // starts.
        приложение.getSharedPreferences("radar", Context.MODE_PRIVATE).edit().putBoolean("zamok_vklyuchen", true).commit()
        val сценарий = ActivityScenario.launch(MainActivity::class.java)
        // Succeeds the prompt the lock opened at launch, so the unlock button is absent.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        экран.onNodeWithText("Разблокировать").assertDoesNotExist()
        // The window has FLAG_SECURE while the lock is enabled.
        сценарий.onActivity { assertTrue(shadowOf(it.window).getFlag(WindowManager.LayoutParams.FLAG_SECURE)) }

        // Фон и возвращение запирают; отказ отпечатка оставляет замок с причиной.
        сценарий.moveToState(Lifecycle.State.CREATED)
        // Moving to CREATED and back to RESUMED counts as leaving and returning, which locks the
        // screen again.
        сценарий.moveToState(Lifecycle.State.RESUMED)
        // A failed prompt leaves the lock showing its reason.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE, "нет")
        экран.onNodeWithText("Не удалось подтвердить личность").assertExists()
        // The unlock button starts a new prompt, which then succeeds.
        экран.onNodeWithText("Разблокировать").performClick()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        экран.onNodeWithText("Разблокировать").assertDoesNotExist()
        // Behind the lock there is no session, so the login screen shows.
        экран.onNodeWithText("Зарегистрироваться").assertExists()
    }
}
