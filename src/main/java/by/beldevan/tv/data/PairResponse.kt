package by.beldevan.tv.data

import kotlinx.serialization.Serializable

/**
 * A pairing code: qr holds the rows of its QR matrix, expiresAt is ISO-8601 UTC.
 */
@Serializable
data class PairResponse(
    val pairId: String,
    val code: String,
    val qr: List<String>? = null,
    val expiresAt: String? = null,
    val pollSecret: String? = null,
)
