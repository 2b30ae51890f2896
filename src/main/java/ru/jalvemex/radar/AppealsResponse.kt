/*
 * Serializable holder mapping an object whose obrashcheniya field lists Обращение values.
 */
package ru.jalvemex.radar

import kotlinx.serialization.Serializable

@Serializable
internal data class ОтветОбращения(val obrashcheniya: List<Обращение>)
