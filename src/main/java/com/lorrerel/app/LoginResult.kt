/*
 * Bundles a login outcome: status, message, token, user id, games and tipo.
 */
package com.lorrerel.app

data class LoginResult(
    val ok: Boolean,
    val msg: String,
    val token: String,
    val usuarioId: Int,
    val jogos: List<JogoItem>,
    val tipo: String = "operador"
)
