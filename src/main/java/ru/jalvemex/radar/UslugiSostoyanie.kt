package ru.jalvemex.radar

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/*
 * Состояние экрана услуг: линии услуг, приходящие с сервера, и отправка заявки.
 * Ответ «нужно войти» не показывается как ошибка, а уводит через сессияКончилась.
 */
class УслугиСостояние(приложение: Application) : AndroidViewModel(приложение) {
    private val api = Api.общий(приложение)

    var линии by mutableStateOf<List<Линия>>(emptyList())
        private set
    var ошибка by mutableStateOf<String?>(null)
        private set
    var загружаем by mutableStateOf(false)
        private set

    // Отправка заявки по услуге: свои флаги, отдельно от загрузки списка.
    var заявкаИдёт by mutableStateOf(false)
        private set
    var заявкаОшибка by mutableStateOf<String?>(null)
        private set
    // Результат последней отправки: true — заявка принята. Сбрасывается в сброситьЗаявку().
    var заявкаОтправлена by mutableStateOf(false)
        private set

    fun загрузить(сессияКончилась: () -> Unit) {
        // A call made while a load is running is ignored, and its сессияКончилась is never
        // invoked.
        if (загружаем) return
        viewModelScope.launch {
            загружаем = true
            try {
                линии = api.услуги()
                // The error is cleared only on success, so a failed reload keeps the previous
                // lines on screen.
                ошибка = null
            } catch (e: ОшибкаСети.НужноВойти) {
                // Session expiry leaves ошибка untouched and hands control to the caller instead.
                сессияКончилась()
            } catch (e: ОшибкаСети) {
                ошибка = e.message
            } finally {
                // This runs on cancellation and on exceptions other than ОшибкаСети too, so the
                // guard is never left stuck.
                загружаем = false
            }
        }
    }

    // Сброс результата последней заявки.
    fun сброситьЗаявку() {
        заявкаОшибка = null
        заявкаОтправлена = false
    }

    fun заявка(sku: String, вопрос: String, объект: Int?, сессияКончилась: () -> Unit) {
        // Repeated taps during a submission are dropped.
        if (заявкаИдёт) return
        viewModelScope.launch {
            заявкаИдёт = true
            try {
                // Дополнительные поля заявки не передаются.
                api.заявка(sku, вопрос, объект, null)
                // This stays true until сброситьЗаявку(); a later failed submission sets
                // заявкаОшибка without clearing it.
                заявкаОтправлена = true
                заявкаОшибка = null
            } catch (e: ОшибкаСети.НужноВойти) {
                сессияКончилась()
            } catch (e: ОшибкаСети) {
                заявкаОшибка = e.message
            } finally {
                заявкаИдёт = false
            }
        }
    }

    /** Стереть список услуг, ошибку и состояние заявки. */
    fun забыть() {
        линии = emptyList()
        ошибка = null
        сброситьЗаявку()
    }
}
