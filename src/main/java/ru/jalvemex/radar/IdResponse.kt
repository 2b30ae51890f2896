/*
 * Serializable holder for a body carrying one integer id field.
 */
package ru.jalvemex.radar

import kotlinx.serialization.Serializable

@Serializable
internal data class ОтветНомер(val id: Int)
