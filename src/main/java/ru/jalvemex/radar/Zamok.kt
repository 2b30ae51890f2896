/*
 * Gates the app behind a biometric or device-credential prompt, holding Compose-observable state
 * for whether the lock is enabled and unlocked and whether the app is visible. Only the enabled
 * flag is stored in shared preferences, while unlock state lives in memory. Lifecycle hooks drive
 * it: вернулись shows the prompt at most once per foreground period, ушлиВФон locks again, and the
 * prompt callbacks set the result.
 */
package ru.jalvemex.radar

import android.app.Application
import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel

// Биометрический замок приложения: включён ли он, открыт ли, и видно ли приложение сейчас.
// Включённость хранится в настройках.
class Замок(приложение: Application) : AndroidViewModel(приложение) {

    private val настройки = приложение.getSharedPreferences("radar", Context.MODE_PRIVATE)

    /**
     * Read once at construction, and включить keeps it in step with preferences.
     */
    var включён by mutableStateOf(настройки.getBoolean(ВКЛЮЧЁН_КЛЮЧ, false))
        private set
    var открыт by mutableStateOf(false)
        private set
    var причинаОтказа by mutableStateOf<String?>(null)
        private set
    // Видно ли приложение сейчас.
    var активно by mutableStateOf(false)
        private set
    /**
     * Blocks a second prompt while one is showing and stops ушлиВФон from locking again
     * mid-prompt.
     */
    private var идётПроверка = false
    /**
     * Set when вернулись shows the prompt, so a cancelled prompt is not shown again until ушлиВФон
     * clears it.
     */
    private var спрашивали = false

    val заперто get() = включён && !открыт

    /**
     * Checks the same authenticator set the prompt uses, so if nothing usable is set up, открыть
     * unlocks instead of prompting.
     */
    fun доступен(): Boolean =
        BiometricManager.from(getApplication()).canAuthenticate(РАЗРЕШЁННЫЕ) ==
            BiometricManager.BIOMETRIC_SUCCESS

    fun включить(значение: Boolean) {
        включён = значение
        настройки.edit().putBoolean(ВКЛЮЧЁН_КЛЮЧ, значение).apply()
    }

    // Вернулись в приложение: если замок включён, спрашиваем его один раз до следующего ухода в фон.
    fun вернулись(activity: FragmentActivity) {
        активно = true
        if (!включён) {
            открыт = true
        } else if (!открыт && !спрашивали && !идётПроверка) {
            спрашивали = true
            открыть(activity)
        }
    }

    fun свернулись() {
        активно = false
    }

    // Ушли в фон — сбрасываем открытие: при возвращении спросим снова.
    fun ушлиВФон() {
        if (включён && !идётПроверка) {
            открыт = false
            спрашивали = false
        }
    }

    fun открыть(activity: FragmentActivity) {
        // A disabled lock or a device with no usable authenticator never blocks access.
        if (!включён || !доступен()) {
            открыт = true
            причинаОтказа = null
            return
        }
        if (идётПроверка) return
        идётПроверка = true
        val prompt =
            BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    идётПроверка = false
                    открыт = true
                    причинаОтказа = null
                }
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    идётПроверка = false
                    открыт = false
                    причинаОтказа = "Не удалось подтвердить личность"
                }
                // A single rejected attempt leaves the prompt open, so state changes only on
                // success or on a final error.
                override fun onAuthenticationFailed() {}
            })
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("Радар объекта")
                .setSubtitle("Чтобы открыть объекты и паспорта")
                .setAllowedAuthenticators(РАЗРЕШЁННЫЕ)
                .setConfirmationRequired(false)
                .build()
        )
    }

    private companion object {
        const val ВКЛЮЧЁН_КЛЮЧ = "zamok_vklyuchen"
        /**
         * Accepts weak biometrics or the device PIN, pattern or password.
         */
        const val РАЗРЕШЁННЫЕ =
            BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL
    }
}
