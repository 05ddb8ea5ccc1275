/*
 * Holds a login outcome: success flag, error text, token and ids.
 */
package com.lorrerel.app

data class EmergencyResult(
    val ok: Boolean,
    val msg: String,
    val codigoErro: String,
    val token: String,
    val usuarioId: Int,
    val jogoId: Int
)
