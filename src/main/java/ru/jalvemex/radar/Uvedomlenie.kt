package ru.jalvemex.radar

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Присланное уведомление Росреестра; срок ставит юрист практики. */
@Serializable
data class Уведомление(
    val id: Int,
    @SerialName("srok") val срок: String? = null,
)

/** Обращение к юристу: вопрос, присланный документ или заявка, и ответ, когда он есть. */
@Serializable
data class Обращение(
    val id: Int,
    @SerialName("tema") val тема: String? = null,
    @SerialName("tekst") val текст: String? = null,
    @SerialName("sozdano") val создано: String? = null,
    @SerialName("otvet") val ответ: String? = null,
)
