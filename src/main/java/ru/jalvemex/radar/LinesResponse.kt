/*
 * Serializable wrapper that decodes a list of Линия from the linii key.
 */
package ru.jalvemex.radar

import kotlinx.serialization.Serializable

@Serializable
internal data class ОтветЛинии(val linii: List<Линия>)
