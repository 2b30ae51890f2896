package ru.jalvemex.radar

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * Клиент RADAR API. Аутентификация — Bearer-токен сессии.
 *
 * Транспорт — [HttpURLConnection]. Вся сеть — на диспетчере IO корутин.
 *
 * Два контура, основной и запасной: рабочий выбирается пингом перед
 * запросами и кешируется на время.
 *
 * Ошибки отдаются исключениями [ОшибкаСети] с текстом для человека.
 */
class Api private constructor(private val ключница: Ключница) {

    /** Основной контур; системное свойство radar.adres направляет его на другой сервер. */
    val адрес: String =
        (System.getProperty("radar.adres") ?: "https://app.service.example").trimEnd('/')

    /** Запасной контур: есть только при штатном основном адресе. */
    private val запасной: String? =
        if (адрес == "https://app.service.example") "https://service.example/radar-api/index.php" else null

    /** Выбранный рабочий контур и момент выбора. */
    @Volatile private var дорога: String? = null
    /**
     * Written after дорога and read without the lock. A reader that sees the new road with the old
     * time treats it as stale and rechecks under the lock.
     */
    @Volatile private var дорогаВыбрана: Long = 0L
    private val выборДороги = Mutex()

    /** Активная сессия; null — пользователь не вошёл. */
    @Volatile
    private var токен: String? = ключница.прочитать()

    /**
     * This reflects only whether a token is held locally. It does not check that the server still
     * accepts it.
     */
    val вошли: Boolean get() = токен != null

    private fun запомнитьТокен(т: String) {
        токен = т
        ключница.записать(т)
    }

    /** Разлогин / истёкшая сессия */
    internal fun забытьТокен() {
        токен = null
        ключница.стереть()
    }

    /**
     * Рабочий контур. Выбор — по пингу `/api/v1/ya`: сначала основной, затем
     * запасной. Выбор кешируется на [ROAD_TTL_MS], затем проверяется заново.
     */
    internal suspend fun база(): String {
        // Without a fallback there is nothing to choose between, so the primary is returned
        // without a ping and without caching.
        val fallback = запасной ?: return адрес                   // запасного нет — сразу основной
        свежаяДорога()?.let { return it }                         // свежий кеш — берём сразу, без пингов
        return выборДороги.withLock {                             // параллельные запросы ждут одного выбора
            // Checked again under the lock: callers that queued behind the first one reuse its
            // choice instead of pinging again.
            свежаяДорога()?.let { return@withLock it }            // соседи уже выбрали
            // The pings block for up to 6 s of connect plus 6 s of read per road, so they run on
            // IO.
            val chosen = withContext(Dispatchers.IO) {
                when {
                    отвечает(адрес) -> адрес                      // основной отвечает
                    отвечает(fallback) -> fallback                // иначе — запасной
                    else -> null                                  // оба недоступны
                }
            } ?: throw ОшибкаСети.НетСвязи()
            дорога = chosen
            дорогаВыбрана = System.currentTimeMillis()
            chosen
        }
    }

    /** Выбранный контур, если выбор ещё не устарел. */
    private fun свежаяДорога(): String? {
        val дорога = this.дорога
        // For example, a road chosen at t = 1 000 000 ms stays fresh until just before t = 1 600
        // 000 ms.
        return if (дорога != null && System.currentTimeMillis() - дорогаВыбрана < ROAD_TTL_MS) дорога else null
    }

    /** Лёгкий пинг контура: HTTP-ответ с кодом ниже 500 — контур жив;
     *  сетевой сбой — мёртв. Короткие таймауты. */
    private fun отвечает(url: String): Boolean = try {
        val conn = URL("$url/api/v1/ya").openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 6_000
            conn.readTimeout = 6_000
            conn.useCaches = false
            val code = conn.responseCode
            // Any 1xx–4xx answer, including 401 or 404, counts as alive because the server
            // answered. Only 5xx and IOException count as dead.
            code in 100..499        // 5xx — контур не считается живым
        } finally { conn.disconnect() }
    } catch (_: IOException) { false }

    /** Сбросить выбор контура, если выбран именно этот — следующий запрос
     *  выберет заново. */
    internal fun сброситьДорогу(road: String) {
        // Clears only if this is the road that failed, so a late failure on an old road does not
        // discard a newer choice.
        if (дорога == road) { дорога = null }
    }

    /** Подпись сессии: Authorization на каждый запрос, X-Radar-Token —
     *  дополнительно на любом контуре, кроме основного. */
    internal fun подписать(conn: HttpURLConnection, road: String) {
        токен?.let {
            conn.setRequestProperty("Authorization", "Bearer $it")
            // The primary gets only Authorization. Every other road also gets the token in
            // X-Radar-Token.
            if (road != адрес) conn.setRequestProperty("X-Radar-Token", it)
        }
    }

    /** При сетевом сбое — сбросить выбор контура и один раз повторить
        (только GET). */
    private suspend fun запрос(
        метод: String,
        путь: String,
        тело: JsonObject? = null,
        повтор: Boolean = true,
    ): String = withContext(Dispatchers.IO) {
        val road = база()
        val conn = try {
            URL("$road/$путь").openConnection() as HttpURLConnection
        } catch (_: IOException) {
            throw ОшибкаСети.НетСвязи()
        }
        // null here means an IOException. A GET is then repeated once with повтор = false, so
        // there are at most two attempts. The repeat calls база() again, which pings anew because
        // the road was reset.
        val результат: String? = try {
            conn.requestMethod = метод
            conn.connectTimeout = 30_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("Accept", "application/json")
            подписать(conn, road)
            тело?.let {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { out ->
                    out.write(it.toString().toByteArray(Charsets.UTF_8))
                }
            }
            val code = conn.responseCode
            // errorStream can be null. orEmpty turns a missing body into "".
            val ответ = (if (code >= 400) conn.errorStream else conn.inputStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                .orEmpty()
            // Checked before the general 4xx branch, so an expired session is cleared locally and
            // reported as НужноВойти, not as a server message.
            if (code == 401) {
                забытьТокен()
                throw ОшибкаСети.НужноВойти()
            }
            if (code >= 400) {
                // Текст ошибки берём из { "oshibka": текст }
                throw ОшибкаСети.Сервер(текстОшибки(ответ) ?: "Сервис не ответил")
            }
            ответ
        } catch (e: IOException) {
            // сеть/DNS/TLS: контур перестал отвечать посреди запроса
            сброситьДорогу(road)
            null
        } finally {
            conn.disconnect()
        }
        // Один повтор — только для GET
        результат ?: if (повтор && метод == "GET") запрос(метод, путь, тело, false)
        else throw ОшибкаСети.НетСвязи()
    }

    /** Текст ошибки из тела ответа { "oshibka": текст }; null, если его нет. */
    internal fun текстОшибки(ответ: String): String? = try {
        // Invalid JSON, a non-object body, a missing key or a JSON null all give null.
        json.parseToJsonElement(ответ).jsonObject["oshibka"]?.jsonPrimitive?.contentOrNull
    } catch (e: Exception) {
        null
    }

    private inline fun <reified T> разобрать(ответ: String): T = try {
        json.decodeFromString<T>(ответ)
    } catch (e: Exception) {
        throw ОшибкаСети.Сервер("Сервис ответил непонятно")
    }

    // ---- вход ----

    /** Просит прислать письмо со ссылкой входа */
    suspend fun прислатьСсылку(почта: String) {
        val тело = buildJsonObject { put("pochta", почта) }
        запрос("POST", "api/v1/vhod", тело)
    }

    /** Гасит ключ из ссылки из письма, открывает сессию. После успеха
     *  [вошли] = true и остальные вызовы проходят с токеном сессии */
    suspend fun войти(ключ: String) {
        val тело = buildJsonObject { put("klyuch", ключ) }
        val ответ = запрос("POST", "api/v1/sessiya", тело)
        val сессия = try {
            json.decodeFromString<ОтветСессия>(ответ)
        } catch (e: Exception) {
            throw ОшибкаСети.Сервер("Сервис ответил непонятно")
        }
        // The token is kept in memory and persisted through ключница. After a restart it is read
        // back in the constructor.
        запомнитьТокен(сессия.token)
    }

    /** Удаляет аккаунт; после успешного удаления сессия гасится локально. */
    suspend fun удалитьАккаунт() {
        запрос("DELETE", "api/v1/akkaunt")
        // Reached only if the DELETE succeeded. On any ОшибкаСети the local session stays.
        забытьТокен()
    }

    /** Гасит текущую сессию на сервере, затем чистит локально */
    suspend fun выйти() {
        try {
            запрос("POST", "api/v1/vyhod")
        } catch (_: ОшибкаСети) {
            // сеть/просроченная сессия — разлогиниваемся в любом случае
        }
        // Runs whether or not the server call failed, so logout always clears local state.
        забытьТокен()
    }

    // ---- объекты ----

    /** Список отслеживаемых объектов */
    suspend fun объекты(): List<Объект> {
        val ответ = запрос("GET", "api/v1/obekty")
        return try {
            json.decodeFromString<ОтветОбъекты>(ответ).obekty
        } catch (e: Exception) {
            throw ОшибкаСети.Сервер("Сервис ответил непонятно")
        }
    }

    suspend fun добавить(номер: String): Объект {
        val тело = buildJsonObject { put("kadastrovyj_nomer", номер) }
        val ответ = запрос("POST", "api/v1/obekty", тело)
        return try {
            json.decodeFromString<Объект>(ответ)
        } catch (e: Exception) {
            throw ОшибкаСети.Сервер("Сервис ответил непонятно")
        }
    }

    suspend fun убрать(объект: Int) {
        запрос("DELETE", "api/v1/obekty/$объект")
    }

    /** Паспорт объекта */
    suspend fun паспорт(объект: Int): Паспорт {
        val ответ = запрос("GET", "api/v1/obekty/$объект/pasport")
        return try {
            json.decodeFromString<Паспорт>(ответ)
        } catch (e: Exception) {
            throw ОшибкаСети.Сервер("Сервис ответил непонятно")
        }
    }

    /** Просит сервер обновить данные объекта */
    suspend fun обновить(объект: Int) {
        запрос("POST", "api/v1/obekty/$объект/obnovit")
    }

    /** Сигналы по объекту */
    suspend fun сигналы(объект: Int): Сигналы {
        val ответ = запрос("GET", "api/v1/obekty/$объект/signaly")
        return try {
            json.decodeFromString<Сигналы>(ответ)
        } catch (e: Exception) {
            throw ОшибкаСети.Сервер("Сервис ответил непонятно")
        }
    }

    /** Налоговые сведения по объекту */
    suspend fun налог(объект: Int): Налог {
        val ответ = запрос("GET", "api/v1/obekty/$объект/nalog")
        return try {
            json.decodeFromString<Налог>(ответ)
        } catch (e: Exception) {
            throw ОшибкаСети.Сервер("Сервис ответил непонятно")
        }
    }

    // ---- услуги ----

    /** Справочник линий услуг */
    suspend fun услуги(): List<Линия> {
        val ответ = запрос("GET", "api/v1/uslugi")
        return try {
            json.decodeFromString<ОтветЛинии>(ответ).linii
        } catch (e: Exception) {
            throw ОшибкаСети.Сервер("Сервис ответил непонятно")
        }
    }

    /** Заявка на услугу по линии [sku], с необязательной привязкой к объекту
     *  и уведомлению */
    suspend fun заявка(sku: String, вопрос: String, объект: Int?, уведомление: Int?) {
        val тело = buildJsonObject {
            put("vopros", вопрос)
            // Consent is always sent as true. The caller has no way to send false.
            put("soglasie", true)
            if (объект != null) put("obekt_id", объект)
            if (уведомление != null) put("uvedomlenie_id", уведомление)
        }
        // sku URL-кодируем в пути
        запрос("POST", "api/v1/uslugi/${Uri.encode(sku)}", тело)
    }

    // ---- вопросы юристу ----

    /** Отправить вопрос юристу. объект — контекст объекта; null — общий.
     *  Возвращает номер обращения */
    suspend fun вопросЮристу(текст: String, объект: Int?): Int {
        val тело = buildJsonObject {
            put("vopros", текст)
            put("soglasie", true)           // явное согласие
            if (объект != null) put("obekt_id", объект)
        }
        val ответ = запрос("POST", "api/v1/vopros", тело)
        return try {
            json.decodeFromString<ОтветНомер>(ответ).id
        } catch (e: Exception) {
            throw ОшибкаСети.Сервер("Сервис ответил непонятно")
        }
    }

    /** Список обращений сессии */
    suspend fun обращения(): List<Обращение> {
        val ответ = запрос("GET", "api/v1/obrashcheniya")
        return try {
            json.decodeFromString<ОтветОбращения>(ответ).obrashcheniya
        } catch (e: Exception) {
            throw ОшибкаСети.Сервер("Сервис ответил непонятно")
        }
    }

    // ---- уведомления ----

    /** Список своих уведомлений */
    suspend fun уведомления(): List<Уведомление> {
        val ответ = запрос("GET", "api/v1/uvedomleniya")
        return try {
            json.decodeFromString<ОтветУведомления>(ответ).uvedomleniya
        } catch (e: Exception) {
            throw ОшибкаСети.Сервер("Сервис ответил непонятно")
        }
    }

    /** Отправить вложения уведомления как multipart/form-data через
     *  HttpURLConnection напрямую. Возвращает id созданного уведомления. */
    suspend fun прислатьУведомление(
        вложения: List<Вложение>,
        объект: Int?,
        согласие: Boolean,
        права: Boolean,
    ): Int = withContext(Dispatchers.IO) {
        // A random boundary, so it is unlikely to occur inside the file bytes.
        val boundary = "radar-" + UUID.randomUUID().toString()
        val части = mutableListOf<ByteArray>()
        fun строка(s: String) { части += s.toByteArray(Charsets.UTF_8) }
        fun поле(имя: String, значение: String) =
            строка("--$boundary\r\nContent-Disposition: form-data; name=\"$имя\"\r\n\r\n$значение\r\n")

        // Flags are sent as "1" only when true. A false flag is left out entirely.
        if (согласие) поле("soglasie", "1")
        if (права) поле("prava", "1")
        if (объект != null) поле("obekt", объект.toString())
        // File names are numbered from 1. The first attachment is uvedomlenie-1 plus its
        // extension.
        вложения.forEachIndexed { i, a ->
            val filename = "uvedomlenie-${i + 1}.${a.расширение}"
            строка("--$boundary\r\nContent-Disposition: form-data; name=\"fajly\"; filename=\"$filename\"\r\n")
            строка("Content-Type: ${a.тип}\r\n\r\n")
            части += a.данные
            строка("\r\n")
        }
        строка("--$boundary--\r\n")

        // The body is fully assembled before connecting because fixed-length mode needs the exact
        // byte count. For example, parts of 120, 4000 and 60 bytes give 4180.
        val длина = части.sumOf { it.size.toLong() }
        val road = база()
        val conn = try {
            URL("$road/api/v1/uvedomleniya").openConnection() as HttpURLConnection
        } catch (_: IOException) { throw ОшибкаСети.НетСвязи() }
        // An IOException anywhere in here resets the road and throws НетСвязи. Unlike GET in
        // запрос, the POST upload is never repeated.
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 30_000
            // длинный таймаут чтения на загрузку файлов
            conn.readTimeout = 120_000
            conn.doOutput = true
            // The declared length must equal the bytes written below. A mismatch makes the upload
            // fail.
            conn.setFixedLengthStreamingMode(длина)
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            подписать(conn, road)
            // Parts are written in the order they were added, which is what forms a valid
            // multipart body.
            conn.outputStream.use { out -> части.forEach { out.write(it) } }

            val code = conn.responseCode
            val ответ = (if (code >= 400) conn.errorStream else conn.inputStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code == 401) { забытьТокен(); throw ОшибкаСети.НужноВойти() }
            if (code >= 400) {
                throw ОшибкаСети.Сервер(текстОшибки(ответ) ?: "Уведомление не принято")
            }
            try { json.decodeFromString<ОтветНомер>(ответ).id }
            catch (e: Exception) { throw ОшибкаСети.Сервер("Сервис ответил непонятно") }
        } catch (e: IOException) {
            // загрузка прервалась — сбрасываем выбор контура, без повтора
            сброситьДорогу(road); throw ОшибкаСети.НетСвязи()
        } finally { conn.disconnect() }
    }

    companion object {
        // Один экземпляр на приложение
        @Volatile private var экземпляр: Api? = null
        /**
         * Double-checked creation gives one instance per process. Only the application context is
         * kept, not the passed one.
         */
        fun общий(context: Context): Api =
            экземпляр ?: synchronized(this) {
                экземпляр ?: Api(Ключница(context.applicationContext)).also { экземпляр = it }
            }

        /**
         * ignoreUnknownKeys tolerates new server fields. coerceInputValues replaces a null or
         * unknown enum value with the property default where one exists. isLenient accepts relaxed
         * JSON syntax.
         */
        val json = Json {
            ignoreUnknownKeys = true
            explicitNulls = false
            coerceInputValues = true
            isLenient = true
        }

        // Время жизни выбора контура: по истечении контур выбирается заново,
        // чтобы вернуться на основной.
        private const val ROAD_TTL_MS = 600_000L
    }
}
