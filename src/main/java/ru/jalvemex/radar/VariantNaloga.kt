package ru.jalvemex.radar

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Вариант налога: ставка, сумма и условие, при котором он применяется.
@Serializable
data class ВариантНалога(
    @SerialName("stavka") val ставка: String? = null,
    @SerialName("summa") val сумма: String? = null,
    @SerialName("uslovie") val условие: String? = null,
    @SerialName("osnovnaya") val основная: Boolean? = null,
    @SerialName("osnovanie") val основание: String? = null,
)
