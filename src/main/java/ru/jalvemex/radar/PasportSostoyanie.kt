/*
 * Keeps the Compose-observed state of one object's passport screen and loads it from the api, with
 * кладовая as an offline copy. загрузить shows a stored passport first, replaces it with the
 * server reply, and, only when that reply is ready, saves it and fetches signals and tax one after
 * the other. A login-required error at any step sets нужноВойти instead of an error text. обновить
 * only asks the server to rebuild and reports the outcome through сообщение or ошибка.
 */
package ru.jalvemex.radar

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

// Состояние экрана паспорта объекта. Сигналы и налог грузятся отдельно от паспорта:
// их сбой не роняет экран, а перечисляется в ошибкаДополнений.
class ПаспортСостояние(
    private val api: Api,
    private val кладовая: Кладовая,
    val объект: Объект,
) : ViewModel() {
    var паспорт by mutableStateOf<Паспорт?>(null)
        private set
    var сигналы by mutableStateOf<Сигналы?>(null)
        private set
    var налог by mutableStateOf<Налог?>(null)
        private set
    var ошибка by mutableStateOf<String?>(null)
        private set
    var ошибкаДополнений by mutableStateOf<String?>(null)
        private set
    /**
     * True while the passport on screen came from кладовая rather than a server reply.
     */
    var изКладовой by mutableStateOf(false)
        private set
    var сообщение by mutableStateOf<String?>(null)
        private set
    var грузим by mutableStateOf(false)
        private set
    var нужноВойти by mutableStateOf(false)
        private set

    /**
     * Builds plain text for sending: a header, the address if present, the assembly time, then
     * each section after a blank line. Blocks of an unknown вид are skipped, and a table row ["A",
     * "B"] becomes "A · B".
     */
    fun текстомДляОтправки(п: Паспорт): String = buildList {
        // Falls back to the object's own cadastral number when the passport has none.
        add("Паспорт объекта ${п.кадастровыйНомер ?: объект.кадастровыйНомер}")
        п.адрес?.let { add(it) }
        add("Собран ${поМоскве(п.собран)}")
        for (раздел in п.разделы ?: emptyList()) {
            add("")
            add(раздел.заголовок)
            for (блок in раздел.блоки) {
                when (блок.вид) {
                    "tekst", "podzagolovok" -> блок.текст?.let { add(it.безРазметки()) }
                    "spisok" -> for (пункт in блок.пункты ?: emptyList()) add("— ${пункт.безРазметки()}")
                    "tablica" -> for (строка in блок.строки ?: emptyList()) {
                        add(строка.joinToString(" · ") { it.безРазметки() })
                    }
                }
            }
        }
        п.оговорка?.let { add(""); add(it) }
    }.joinToString("\n")

    fun загрузить() {
        if (грузим) return // не запускать вторую загрузку, пока идёт первая
        viewModelScope.launch {
            грузим = true
            try {
                // Сначала показываем сохранённый паспорт, пока идёт запрос к серверу.
                if (паспорт == null) кладовая.взять(объект.id)?.let {
                    паспорт = it; изКладовой = true
                }
                val полученный = api.паспорт(объект.id)
                паспорт = полученный; изКладовой = false; ошибка = null
                // Дополнения и сохранение — только для готового паспорта.
                if (полученный.готов) {
                    кладовая.сохранить(полученный, объект.id)
                    val неВышло = mutableListOf<String>()
                    // НужноВойти is rethrown to the outer handler so it sets нужноВойти instead of
                    // being listed as a failed addition.
                    try { сигналы = api.сигналы(объект.id) } catch (e: ОшибкаСети.НужноВойти) {
                        throw e
                    } catch (_: ОшибкаСети) {
                        неВышло.add("сигналы об изменениях")
                    }
                    try { налог = api.налог(объект.id) } catch (e: ОшибкаСети.НужноВойти) {
                        throw e
                    } catch (_: ОшибкаСети) {
                        неВышло.add("налог и перечень")
                    }
                    // If both fetches fail, the text names both parts, joined by a comma. If
                    // neither fails, it becomes null, clearing an earlier message.
                    ошибкаДополнений = неВышло.takeIf { it.isNotEmpty() }
                        ?.let { "Не загрузились: ${it.joinToString(", ")}. Потяните вниз, чтобы повторить." }
                }
            } catch (_: ОшибкаСети.НужноВойти) {
                нужноВойти = true
            } catch (_: ОшибкаСети.НетСвязи) {
                // Without a connection, any passport still shown counts as offline. An error
                // appears only when there is nothing to show.
                изКладовой = паспорт != null
                if (паспорт == null) ошибка = "Нет связи, а сохранённого паспорта по этому объекту ещё нет."
            } catch (e: ОшибкаСети) {
                ошибка = e.message
            } finally { грузим = false }
        }
    }

    /**
     * Does not check грузим and does not reload the passport itself.
     */
    fun обновить() {
        viewModelScope.launch {
            try {
                api.обновить(объект.id)
                сообщение =
                    "Обновление запрошено: паспорт соберётся заново по свежим сведениям реестра."
            } catch (_: ОшибкаСети.НужноВойти) {
                нужноВойти = true
            } catch (e: ОшибкаСети) {
                // Clears сообщение so an earlier success note is not shown next to the error.
                сообщение = null; ошибка = e.message
            }
        }
    }
}
