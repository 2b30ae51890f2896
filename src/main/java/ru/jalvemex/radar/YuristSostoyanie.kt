/*
 * Holds the state of the lawyer screen. It loads the user's requests, sends a question to the
 * lawyer, and builds a document draft from camera shots, picked images and PDFs before sending it.
 * Picked files are read one at a time on the IO dispatcher, and the results are applied back in
 * the view-model scope, where the limits are checked. Every network action catches a login error
 * and hands it to the caller's сессияКончилась callback. After a successful send the code reloads
 * the list and then calls готово.
 */
package ru.jalvemex.radar

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Состояние экрана юриста: список обращений, вопрос юристу и приём документа
 * с вложениями (снимки и PDF).
 */
class ЮристСостояние(приложение: Application) : AndroidViewModel(приложение) {
    /**
     * Uri of the file set up for the camera, kept until снимокГотов or снимокОтменён consumes it;
     * it lives only in this instance's memory.
     */
    private var ждёмСнимок: Uri? = null
    private val api = Api.общий(приложение)
    private val контекст: Context get() = getApplication<Application>()

    var обращения by mutableStateOf<List<Обращение>>(emptyList())
        private set
    var ошибка by mutableStateOf<String?>(null)
        private set
    var грузим by mutableStateOf(false)
        private set
    var вопросИдёт by mutableStateOf(false)
        private set
    var вопросОшибка by mutableStateOf<String?>(null)
        private set

    val вложения = mutableStateListOf<Вложение>()

    var объектДокумента by mutableStateOf<Int?>(null)

    var согласиеДокумента by mutableStateOf(false)
    var праваДокумента by mutableStateOf(false)
    var документОшибка by mutableStateOf<String?>(null)
        private set
    var готовим by mutableStateOf(false)   // идёт чтение файлов с диска
        private set
    var отправляем by mutableStateOf(false)
        private set

    /**
     * Counts requests whose answer is null or empty, so a request with an empty answer still
     * counts as waiting.
     */
    val ждутОтвета: Int get() = обращения.count { it.ответ.isNullOrEmpty() }

    fun загрузить(сессияКончилась: () -> Unit) {
        viewModelScope.launch { загрузитьОжидая(сессияКончилась) }
    }

    private suspend fun загрузитьОжидая(сессияКончилась: () -> Unit) {
        // Skips the call if a load is already running, so a refresh requested after a question or
        // a document send is dropped while another load is in flight.
        if (грузим) return
        грузим = true
        try {
            обращения = api.обращения()
            ошибка = null
        } catch (e: ОшибкаСети.НетСвязи) {
            ошибка = null
        } catch (e: ОшибкаСети.НужноВойти) {
            сессияКончилась()
        } catch (e: ОшибкаСети) {
            ошибка = e.message
        } finally {
            грузим = false
        }
    }

    fun сброситьВопрос() {
        вопросОшибка = null
    }

    fun спросить(текст: String, объект: Int?, сессияКончилась: () -> Unit, готово: () -> Unit) {
        if (вопросИдёт) return
        viewModelScope.launch {
            вопросИдёт = true
            try {
                api.вопросЮристу(текст, объект)
                вопросОшибка = null
                загрузитьОжидая(сессияКончилась)
                готово()
            } catch (e: ОшибкаСети.НужноВойти) {
                сессияКончилась()
            } catch (e: ОшибкаСети) {
                вопросОшибка = e.message
            } finally {
                вопросИдёт = false
            }
        }
    }

    fun сброситьОшибкуДокумента() {
        документОшибка = null
    }

    /** Заводит файл под снимок и запоминает его до возврата из камеры. */
    fun файлДляКамеры(): Uri = Снимки.файлДляКамеры(контекст).also { ждёмСнимок = it }

    fun снимокОтменён() {
        ждёмСнимок?.let { Снимки.стереть(контекст, it) }
        ждёмСнимок = null
    }

    fun снимокГотов(удалось: Boolean) {
        // Если запомненного файла нет, берём последний заведённый под снимок.
        val uri = ждёмСнимок ?: Снимки.последний(контекст)
        ждёмСнимок = null
        if (uri == null) return
        // Не вышло (отмена или ошибка камеры) — заведённый под фото файл не нужен.
        if (!удалось) {
            Снимки.стереть(контекст, uri)
            return
        }
        // The source shot is deleted whether or not the JPEG conversion worked, so the temporary
        // camera file is never kept.
        принять(listOf(uri)) { один ->
            val jpeg = Снимки.вJpeg(контекст, один)
            Снимки.стереть(контекст, один)
            jpeg?.let { Прочитанное(Вложение.снимок(it)) } ?: Прочитанное(null, ошибка = "Снимок не прочитался")
        }
    }

    fun принятьКартинки(uris: List<Uri>) = принять(uris) { один ->
        Снимки.вJpeg(контекст, один)?.let { Прочитанное(Вложение.снимок(it)) }
            ?: Прочитанное(null, ошибка = "Снимок не прочитался")
    }

    fun принятьPDF(uris: List<Uri>) = принять(uris) { один ->
        val имя = Снимки.имяФайла(контекст, один)
        // The same 10 MB limit that добавить checks.
        Снимки.прочитать(контекст, один, ПРЕДЕЛ_БАЙТ)?.let { Прочитанное(Вложение.pdf(it), имя) }
            ?: Прочитанное(null, имя, "Файл ${имя.orEmpty()} не прочитался")
    }

    fun убрать(номер: Int) {
        // Out-of-range indices are ignored rather than thrown.
        if (номер in вложения.indices) вложения.removeAt(номер)
    }

    /**
     * A failed read records its error and moves on to the next Uri. A false result from добавить
     * stops the whole batch, so files after it are never read. For example, with one slot left and
     * three files picked, the first is added, the second hits the count limit and breaks, and the
     * third is skipped. The готовим flag covers the whole loop and is reset in finally.
     */
    private fun принять(uris: List<Uri>, прочитать: (Uri) -> Прочитанное) {
        if (uris.isEmpty()) return
        viewModelScope.launch {
            готовим = true
            try {
                for (uri in uris) {
                    val result = withContext(Dispatchers.IO) { прочитать(uri) }
                    val вложение = result.вложение
                    if (вложение == null) {
                        документОшибка = result.ошибка
                        continue
                    }
                    if (!добавить(вложение, result.имя)) break
                }
            } finally {
                готовим = false
            }
        }
    }

    /** Вкладывает файл, проверяя лимиты. true — можно переходить к следующему файлу. */
    private fun добавить(вложение: Вложение, имя: String?): Boolean {
        val что = if (имя.isNullOrEmpty()) "Файл" else "Файл $имя"
        // The count is checked first, so once the list is full even an oversized or non-PDF file
        // stops the batch.
        if (вложения.size >= ПРЕДЕЛ_ФАЙЛОВ) {
            документОшибка = "Не больше 5 файлов за раз"
            return false
        }
        if (вложение.данные.size > ПРЕДЕЛ_БАЙТ) {
            // Слишком большой файл пропускаем, остальные файлы пакета принимаем дальше.
            документОшибка = "$что больше 10 МБ — сервер его не примет"
            return true
        }
        // Compares the leading bytes with ПОДПИСЬ_PDF, so a renamed non-PDF file is rejected while
        // the rest of the batch continues.
        if (вложение.этоPDF && !вложение.данные.начинаетсяС(ПОДПИСЬ_PDF)) {
            документОшибка = "$что не похож на PDF"
            return true
        }
        вложения.add(вложение)
        // A successful add clears an error left by an earlier file in the same batch.
        документОшибка = null
        return true
    }

    fun отправитьДокумент(сессияКончилась: () -> Unit, готово: () -> Unit) {
        // Sends only with at least one attachment and both checkboxes set, and never while a send
        // is in progress.
        if (отправляем || вложения.isEmpty() || !согласиеДокумента || !праваДокумента) return
        viewModelScope.launch {
            отправляем = true
            try {
                // toList passes a snapshot, so the clear that follows does not touch the data
                // being sent.
                api.прислатьУведомление(вложения.toList(), объектДокумента, согласиеДокумента, праваДокумента)
                // The draft is cleared only after the server accepts it; on failure the
                // attachments and checkboxes stay for a retry.
                вложения.clear()
                объектДокумента = null
                согласиеДокумента = false
                праваДокумента = false
                документОшибка = null
                загрузитьОжидая(сессияКончилась)
                готово()
            } catch (e: ОшибкаСети.НужноВойти) {
                сессияКончилась()
            } catch (e: ОшибкаСети) {
                документОшибка = e.message
            } finally {
                отправляем = false
            }
        }
    }

    /** Сбрасывает обращения, ошибки и черновик документа. */
    fun забыть() {
        обращения = emptyList()
        ошибка = null
        вопросОшибка = null
        вложения.clear()
        объектДокумента = null
        согласиеДокумента = false
        праваДокумента = false
        документОшибка = null
        // Also deletes a camera file that is still pending, so nothing is left on disk.
        снимокОтменён()
    }

    /** Результат чтения одного файла: готовое вложение либо причина отказа. */
    private class Прочитанное(
        val вложение: Вложение?,
        val имя: String? = null,
        val ошибка: String? = null,
    )
}
