package ru.jalvemex.radar

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Налоговые сведения: перечень 700-ПП, кадастровая стоимость и прикидка налога. */
@Serializable
data class Налог(
    @SerialName("gotov") val готов: Boolean = false,
    @SerialName("v_perechne") val вПеречне: ВПеречне? = null,
    @SerialName("v_perechne_zdaniya") val вПеречнеЗдания: List<ВПеречне>? = null,
    @SerialName("provereno_zdanij") val провереноЗданий: Int? = null,
    @SerialName("stoimost") val стоимость: String? = null,
    @SerialName("stoimost_chego") val стоимостьЧего: String? = null,
    @SerialName("pochemu_net") val почемуНет: String? = null,
    @SerialName("nalog") val налог: String? = null,
    @SerialName("stavka") val ставка: String? = null,
    @SerialName("osnovanie") val основание: String? = null,
    @SerialName("zakon51") val закон51: String? = null,
    @SerialName("varianty") val варианты: List<ВариантНалога>? = null,
    @SerialName("zemelnyj") val земельный: ЗемельныйНалог? = null,
    @SerialName("grazhdanin") val гражданин: ВариантНалога? = null,
)

/** Прикидка земельного налога: варианты ставок, их основание и примечания. */
@Serializable
data class ЗемельныйНалог(
    @SerialName("varianty") val варианты: List<ВариантНалога>? = null,
    @SerialName("osnovanie") val основание: String? = null,
    @SerialName("primechaniya") val примечания: List<String>? = null,
)

/** Запись перечня 700-ПП. */
@Serializable
data class ВПеречне(
    @SerialName("prilozhenie") val приложение: Int? = null,
    @SerialName("nomer") val номер: Int? = null,
    @SerialName("vpervye") val впервые: Boolean? = null,
    @SerialName("akt") val акт: String? = null,
    @SerialName("kadastrovyj_nomer") val кадастровыйНомер: String? = null,
    @SerialName("vid_slovami") val видСловами: String = "",
)
