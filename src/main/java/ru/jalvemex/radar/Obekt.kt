/*
 * Serializable record whose Cyrillic properties map to transliterated JSON keys through
 * SerialName.
 */
package ru.jalvemex.radar

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs only id and кадастровыйНомер, and any missing field takes its default.
 */
@Serializable
data class Объект(
    val id: Int,
    @SerialName("kadastrovyj_nomer") val кадастровыйНомер: String,
    @SerialName("pasport_gotov") val паспортГотов: Boolean = false,
    @SerialName("adres") val адрес: String? = null,
    @SerialName("sobran") val собран: String? = null,
    @SerialName("oshibka") val ошибка: String? = null,
)
