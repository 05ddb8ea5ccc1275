package com.lorrerel.app

import android.os.Bundle

/**
 * QR codes of a game's missions, for the QRCOLD reader of the map. Extras: id_jogo, nome_jogo.
 */
class GmMissoesQrActivity : HavokBaseActivity() {

    private var idJogo = 0
    private var nomeJogo = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        idJogo = intent.getIntExtra("id_jogo", 0)
        nomeJogo = intent.getStringExtra("nome_jogo").orEmpty()
        title = nomeJogo
    }
}
