/*
 * Serializable section with code, title and blocks, read from Latin JSON keys; missing blocks
 * decode as empty.
 */
package ru.jalvemex.radar

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Раздел(
    @SerialName("kod") val код: String,
    @SerialName("zagolovok") val заголовок: String,
    @SerialName("bloki") val блоки: List<Блок> = emptyList(),
)
