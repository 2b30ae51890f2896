package ru.jalvemex.radar

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Линия прайса: группа услуг. */
@Serializable
data class Линия(
    @SerialName("uslugi") val услуги: List<Услуга> = emptyList(),
)

/** Строка прайса; по строкам с zayavka = true можно оставить заявку. */
@Serializable
data class Услуга(
    val sku: String,
    @SerialName("nazvanie") val название: String,
    @SerialName("cena") val цена: String? = null,
    @SerialName("srok") val срок: String? = null,
    @SerialName("sostav") val состав: String? = null,
    @SerialName("zayavka") val заявка: Boolean? = null,
)
