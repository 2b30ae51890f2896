package ru.jalvemex.radar

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Одно изменение между двумя последними паспортами: раздел, вид и что появилось или исчезло. */
@Serializable
data class Изменение(
    @SerialName("razdel") val раздел: String,
    @SerialName("zagolovok") val заголовок: String? = null,
    @SerialName("vid") val вид: String? = null,
    @SerialName("tekst") val текст: String? = null,
    @SerialName("poyavilos") val появилось: List<String>? = null,
    @SerialName("ischezlo") val исчезло: List<String>? = null,
)

/** Строка карточки сигналов: появилась она или исчезла. */
data class СтрокаСигнала(val появилось: Boolean, val текст: String)
