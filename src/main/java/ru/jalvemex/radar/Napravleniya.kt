/*
 * Holds a fixed catalogue of six work directions and matches services from lines to them by
 * service code. Each direction carries an id, a title, an explanation, an icon, a colour and an
 * ordered list of sku codes. `поId` looks a direction up by id. `услуги` turns a direction's codes
 * into services found in the lines. `прочие` returns the services that no direction claims. The
 * list is built once, and no code here changes it.
 */
package ru.jalvemex.radar

/**
 * Направления работы: у каждого свой значок, цвет и перечень кодов услуг (sku),
 * по которым из линий подбираются услуги.
 */
object Napravleniya {

    /**
     * List order is the order callers see. No sku code appears in more than one entry, so each
     * code belongs to at most one direction. Every objektId here is null.
     */
    val все: List<Napravlenie> = listOf(
        Napravlenie(
            id = "proverka",
            название = "Проверка объекта",
            пояснение = "Перед покупкой, арендой или торгами: изъятие, КРТ, зоны, ограничения",
            значок = R.drawable.znak_lupa,
            цвет = Цвета.проверка,
            sku = listOf("Г1а", "Г1б", "Г2", "Г3", "Г4", "Г6"),
            objektId = null,
        ),
        Napravlenie(
            id = "priostanovka",
            название = "Приостановка и отказ",
            пояснение = "Росреестр приостановил учёт или отказал — разбор, экспертиза, сопровождение",
            значок = R.drawable.znak_trevoga,
            цвет = Цвета.тревога,
            sku = listOf("Р1", "Р2", "Р3", "Р4"),
            objektId = null,
        ),
        Napravlenie(
            id = "zemlya",
            название = "Земля и использование",
            пояснение = "Вид разрешённого использования, аренда участка с торгами и без",
            значок = R.drawable.znak_karta,
            цвет = Цвета.земля,
            sku = listOf("Р5", "Р7", "Р8", "Р9"),
            objektId = null,
        ),
        Napravlenie(
            id = "nalog",
            название = "Налог и оценка",
            пояснение = "Перечень 700-ПП и подготовка к переоценке 2027 года",
            значок = R.drawable.znak_rubl,
            цвет = Цвета.налог,
            sku = listOf("Р6"),
            objektId = null,
        ),
        Napravlenie(
            id = "rabota",
            название = "Юридическая работа",
            пояснение = "Ведение дела целиком: переговоры, документы, суд",
            значок = R.drawable.znak_portfel,
            цвет = Цвета.работа,
            sku = listOf("Г5"),
            objektId = null,
        ),
        Napravlenie(
            id = "nablyudenie",
            название = "Наблюдение за объектом",
            пояснение = "Сигналы об изменениях по вашим объектам — без вашего участия",
            значок = R.drawable.znak_antenna,
            цвет = Цвета.наблюдение,
            sku = listOf("П1", "П2"),
            objektId = null,
        ),
    )

    /**
     * Ids in the list are distinct, so at most one entry matches. An unknown id gives null.
     */
    fun поId(id: String): Napravlenie? = все.firstOrNull { it.id == id }

    /** Услуги линий с кодами из направления, в порядке его sku; отсутствующие коды пропускаются. */
    fun услуги(направление: Napravlenie, линии: List<Линия>): List<Услуга> =
        направление.sku.mapNotNull { code ->
            линии.flatMap { it.услуги }.firstOrNull { it.sku == code }
        }

    /** Услуги линий, чьи коды не входят ни в одно направление. */
    fun прочие(линии: List<Линия>): List<Услуга> {
        // Every code claimed by any direction, 18 in all with the current entries.
        val заСлужбами = все.flatMap { it.sku }.toSet()
        // Keeps the lines' order and keeps every match, duplicates included. For example, a
        // service with sku "Р6" is dropped (it is in "nalog"), and one with a code no direction
        // lists is kept.
        return линии.flatMap { it.услуги }.filter { it.sku !in заСлужбами }
    }
}
