package ru.jalvemex.radar

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Паспорт объекта. Пока он не готов, сервер отдаёт только gotov = false; остальные ключи
 * необязательны. Точки границ — пары (широта, долгота).
 */
@Serializable
data class Паспорт(
    @SerialName("gotov") val готов: Boolean = false,
    @SerialName("kadastrovyj_nomer") val кадастровыйНомер: String? = null,
    @SerialName("adres") val адрес: String? = null,
    @SerialName("sobran") val собран: String? = null,
    @SerialName("ogovorka") val оговорка: String? = null,
    @SerialName("razdely") val разделы: List<Раздел>? = null,
    @SerialName("granicy") val границы: List<List<Double>>? = null,
    @SerialName("vazhnoe") val важное: List<String>? = null,
)

/** Блок раздела: вид tekst, podzagolovok, spisok или tablica и его содержимое. */
@Serializable
data class Блок(
    @SerialName("vid") val вид: String,
    @SerialName("tekst") val текст: String? = null,
    @SerialName("punkty") val пункты: List<String>? = null,
    @SerialName("stroki") val строки: List<List<String>>? = null,
    @SerialName("shapka") val шапка: List<String>? = null,
)
