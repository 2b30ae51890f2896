package ru.jalvemex.radar

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Стенд сервера практики (stubs/radar_server.py) для тестов: один на JVM, поднимается при первом
 * обращении и направляет Api на себя. Обратиться к нему нужно до первого Api.общий.
 */
object Стенд {
    val порт = ServerSocket(0).use { it.localPort }
    val папка: File = Files.createTempDirectory("radar-stend").toFile()
    val состояние = File(папка, "state.json")
    /** Копия реестра: тест правит её и зовёт obnovit. */
    val реестр: File = File("stubs/reestr.json").copyTo(File(папка, "reestr.json"))
    val вывод = File(папка, "stend.log")
    private var процесс: Process? = null

    init {
        запустить()
        System.setProperty("radar.adres", "http://127.0.0.1:$порт")
        Runtime.getRuntime().addShutdownHook(Thread { остановить(); папка.deleteRecursively() })
    }

    /** Поднимает стенд (и снова — после остановить()) и ждёт, пока он ответит. */
    fun запустить() {
        if (процесс?.isAlive == true) return
        val п = ProcessBuilder("python3", "stubs/radar_server.py", "--port", "$порт",
            "--state", состояние.path, "--reestr", реестр.path)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(вывод)).start()
        процесс = п
        val до = System.currentTimeMillis() + 15_000
        while (!отвечает()) {
            check(п.isAlive && System.currentTimeMillis() < до) { "Стенд не поднялся: ${вывод.readText()}" }
            Thread.sleep(100)
        }
    }

    fun остановить() {
        процесс?.run { destroy(); waitFor() }
    }

    private fun отвечает() = try {
        val conn = URL("http://127.0.0.1:$порт/api/v1/ya").openConnection() as HttpURLConnection
        conn.connectTimeout = 500
        conn.responseCode == 200
    } catch (_: Exception) { false }

    fun прочитать(): JsonObject =
        if (состояние.length() == 0L) JsonObject(emptyMap()) else Json.parseToJsonElement(состояние.readText()).jsonObject

    fun записать(с: JsonObject) {
        val врем = File(папка, "state.tmp").apply { writeText(с.toString()) }
        Files.move(врем.toPath(), состояние.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /** Последний непогашенный ключ входа, отправленный на почту. */
    fun ключ(почта: String): String? = прочитать()["klyuchi"]?.jsonObject?.entries?.lastOrNull { (_, з) ->
        з.jsonObject["pochta"]?.jsonPrimitive?.content == почта && !з.jsonObject.getValue("ispolzovan").jsonPrimitive.boolean
    }?.key

    /** Ставит поле записи с этим id в списке состояния (obrashcheniya, uvedomleniya, obekty). */
    fun править(список: String, id: Int, поле: String, значение: String?) {
        val с = прочитать()
        val записи = с.getValue(список).jsonArray.map { з ->
            if (з.jsonObject["id"]?.jsonPrimitive?.int == id) JsonObject(з.jsonObject + (поле to JsonPrimitive(значение))) else з
        }
        записать(JsonObject(с + (список to JsonArray(записи))))
    }

    /** Юрист практики отвечает на обращение. */
    fun ответить(обращение: Int, текст: String) = править("obrashcheniya", обращение, "otvet", текст)

    /** Юрист ставит уведомлению срок, например "2026-12-16T18:05:00+03:00". */
    fun поставитьСрок(уведомление: Int, срок: String) = править("uvedomleniya", уведомление, "srok", срок)
}
