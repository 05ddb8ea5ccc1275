/*
 * Holds a game's id, its name and an entradaComo value that defaults to "operador".
 */
package com.lorrerel.app

data class JogoItem(val id: Int, val nome: String, val entradaComo: String = "operador")
