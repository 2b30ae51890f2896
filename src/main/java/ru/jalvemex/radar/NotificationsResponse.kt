/*
 * Serializable response wrapper whose notification list is read from the uvedomleniya field.
 */
package ru.jalvemex.radar

import kotlinx.serialization.Serializable

@Serializable
internal data class ОтветУведомления(
    val uvedomleniya: List<Уведомление>
)
