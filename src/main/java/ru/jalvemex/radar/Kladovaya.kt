package ru.jalvemex.radar

import android.content.Context
import kotlinx.serialization.encodeToString
import java.io.File

/**
 * Хранит на телефоне последний список объектов и готовые паспорта — JSON-файлами
 * в личной папке приложения. Нечитаемый или отсутствующий файл даёт пустоту.
 */
class Кладовая(контекст: Context) {
    private val папка = File(контекст.filesDir, "kladovaya")

    fun взятьОбъекты(): List<Объект> = прочитать("obekty.json") ?: emptyList()

    fun сохранитьОбъекты(объекты: List<Объект>) = записать("obekty.json", Api.json.encodeToString(объекты))

    fun взять(id: Int): Паспорт? = прочитать("pasport-$id.json")

    fun сохранить(паспорт: Паспорт, id: Int) = записать("pasport-$id.json", Api.json.encodeToString(паспорт))

    fun забытьВсё() {
        папка.deleteRecursively()
    }

    // A missing file throws FileNotFoundException and a broken one a SerializationException; both give null.
    private inline fun <reified T> прочитать(имя: String): T? =
        try { Api.json.decodeFromString<T>(File(папка, имя).readText()) } catch (_: Exception) { null }

    private fun записать(имя: String, текст: String) {
        папка.mkdirs()
        File(папка, имя).writeText(текст)
    }
}
