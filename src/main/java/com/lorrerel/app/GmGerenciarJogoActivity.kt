package com.lorrerel.app

import android.os.Bundle

/**
 * Per-game GM panel. Extras: id_jogo, nome_jogo and e_dono (GmJogosActivity only; owner of the game).
 */
class GmGerenciarJogoActivity : HavokBaseActivity() {

    private var idJogo = 0
    private var nomeJogo = ""
    private var eDono = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        idJogo = intent.getIntExtra("id_jogo", 0)
        nomeJogo = intent.getStringExtra("nome_jogo").orEmpty()
        eDono = intent.getBooleanExtra("e_dono", false)
        title = nomeJogo
    }
}
