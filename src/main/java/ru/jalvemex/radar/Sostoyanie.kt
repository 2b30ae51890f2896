/*
 * Holds the signed-in user's objects, notifications and summary signals as Compose state, and
 * fills them from Api in viewModelScope coroutines, with Кладовая as a local copy of the object
 * list. Each successful list load is saved to Кладовая, and a lost connection reads it back only
 * if the list is empty. A НужноВойти error from the list, notification, add or delete call leads
 * to сессияКончилась, which wipes the local copy and all state. The summary and add actions each
 * use a flag to skip a call while an earlier run is still going.
 */
package ru.jalvemex.radar

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class Состояние(приложение: Application) : AndroidViewModel(приложение) {

    private val api = Api.общий(приложение)
    private val кладовая = Кладовая(приложение)

    var вошли by mutableStateOf(api.вошли)
        private set

    var объекты by mutableStateOf(emptyList<Объект>())
        private set
    /**
     * Unlike the other state fields, this one can also be set from outside.
     */
    var ошибка by mutableStateOf<String?>(null)
    var безСвязи by mutableStateOf(false)
        private set
    var занято by mutableStateOf(false)
        private set
    var добавляем by mutableStateOf(false)
        private set
    var ошибкаДобавления by mutableStateOf<String?>(null)
        private set

    val сигналыГлавной = mutableStateMapOf<Int, Сигналы>()
    var уведомления by mutableStateOf(emptyList<Уведомление>())
        private set

    /**
     * A plain field, not Compose state, so the UI never sees it; it is reset in finally, so a
     * failed run does not block later ones.
     */
    private var обновляемСводку = false

    init {
        проверитьВход()
    }

    fun проверитьВход() {
        вошли = api.вошли
        if (вошли) {
            // Shows the saved list at once, before the network refresh below replaces it.
            if (объекты.isEmpty()) объекты = кладовая.взятьОбъекты()
            обновитьОбъекты()
        }
    }

    fun войтиПоСсылке(ссылка: Uri) {
        // Returns without any change when no key can be taken from the link.
        val key = ключИзСсылки(ссылка) ?: return
        viewModelScope.launch {
            try {
                api.войти(key)
                вошли = true
                ошибка = null
                обновитьОбъектыОжидая()
            } catch (e: ОшибкаСети) {
                ошибка = e.message
            }
        }
    }

    fun обновитьОбъекты() {
        viewModelScope.launch { обновитьОбъектыОжидая() }
    }

    /**
     * Suspends until the load ends, so callers can run steps after the list is fresh; занято stays
     * true for the whole call.
     */
    suspend fun обновитьОбъектыОжидая() {
        занято = true
        try {
            объекты = api.объекты()
            кладовая.сохранитьОбъекты(объекты)
            безСвязи = false
            ошибка = null
        } catch (e: ОшибкаСети.НужноВойти) {
            сессияКончилась()
        } catch (e: ОшибкаСети.НетСвязи) {
            безСвязи = true
            // The local copy is read only when nothing is shown, so a list already in memory is
            // kept as it is.
            if (объекты.isEmpty()) объекты = кладовая.взятьОбъекты()
        } catch (e: ОшибкаСети) {
            ошибка = e.message
        } finally {
            занято = false
        }
    }

    /** Сводка для главной: уведомления и сигналы первых трёх объектов с готовым паспортом. */
    fun обновитьСводку() {
        if (обновляемСводку) return
        обновляемСводку = true
        viewModelScope.launch {
            try {
                обновитьОбъектыОжидая()
                try {
                    уведомления = api.уведомления()
                } catch (e: ОшибкаСети.НужноВойти) {
                    сессияКончилась()
                    уведомления = emptyList()
                } catch (e: ОшибкаСети) {
                    уведомления = emptyList()
                }
                // Only the first three objects are checked, and those without a ready passport are
                // skipped. For example, if the second of three is not ready, only two requests are
                // made. Signals with no changes are not stored, and older entries are never
                // removed here.
                for (obj in объекты.take(3)) {
                    if (!obj.паспортГотов) continue
                    try {
                        val sig = api.сигналы(obj.id)
                        if (sig.изменения.isNotEmpty()) сигналыГлавной[obj.id] = sig
                    } catch (e: ОшибкаСети) {
                        // ошибка по одному объекту не прерывает сводку
                    }
                }
            } finally {
                обновляемСводку = false
            }
        }
    }

    fun добавить(номер: String, приУспехе: () -> Unit = {}) {
        if (добавляем) return
        viewModelScope.launch {
            добавляем = true
            try {
                api.добавить(номер.trim())
                ошибкаДобавления = null
                // The callback runs before the list refresh, as soon as the server accepts the
                // number.
                приУспехе()
                обновитьОбъектыОжидая()
            } catch (e: ОшибкаСети.НужноВойти) {
                сессияКончилась()
            } catch (e: ОшибкаСети) {
                ошибкаДобавления = e.message
            } finally {
                добавляем = false
            }
        }
    }

    fun сессияКончилась() {
        кладовая.забытьВсё()
        объекты = emptyList()
        сигналыГлавной.clear()
        уведомления = emptyList()
        вошли = false
    }

    fun выйти() {
        viewModelScope.launch {
            api.выйти()
            // Local state is cleared only after the server call returns.
            сессияКончилась()
        }
    }

    fun удалитьАккаунт(приОшибке: (String) -> Unit) {
        viewModelScope.launch {
            try {
                api.удалитьАккаунт()
                сессияКончилась()
            } catch (e: ОшибкаСети.НужноВойти) {
                сессияКончилась()
            } catch (e: ОшибкаСети) {
                // Falls back to fixed text when the error has no message.
                приОшибке(e.message ?: "Сервис не ответил")
            }
        }
    }
}
