/*
 * Serializable record pairing a UUID, written through UUIDSerializer, with a scanned quantity.
 */
package com.belratro.translocation.data

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class ScannedPair(
    @Serializable(UUIDSerializer::class)
    val uuid: UUID,
    val scannedQuantity: Double
)
