/*
 * Serializable session response; its token comes from the field named token.
 */
package ru.jalvemex.radar

import kotlinx.serialization.Serializable

@Serializable
internal data class ОтветСессия(
    val token: String
)
