/*
 * Serializable signals record whose missing JSON keys decode to no changes, an empty string and
 * null.
 */
package ru.jalvemex.radar

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Сигналы(
    @SerialName("izmeneniya") val изменения: List<Изменение> = emptyList(),
    @SerialName("kratko") val кратко: String = "",
    @SerialName("sverka_s") val сверкаС: String? = null,
)
