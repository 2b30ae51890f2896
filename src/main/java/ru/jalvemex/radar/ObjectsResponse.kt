/*
 * Serializable holder mapping an object whose obekty field lists Объект values.
 */
package ru.jalvemex.radar

import kotlinx.serialization.Serializable

@Serializable
internal data class ОтветОбъекты(val obekty: List<Объект>)
