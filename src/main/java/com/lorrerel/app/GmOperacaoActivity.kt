/*
 * Hub of the GM's operation tools: the back button finishes, and every other button on
 * activity_gm_operacao opens one screen. Creating a game goes through an activity-result launcher,
 * so only a RESULT_OK answer from the creation screen opens the games list, and cancelling returns
 * here. The other sixteen buttons come from one table of view id to activity class. Adding a
 * screen means adding a pair to that table and a view with that id to the layout.
 */
package com.lorrerel.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import androidx.activity.result.contract.ActivityResultContracts

/**
 * GM operation hub, opened from GmHomeActivity and by the back button of the GM map.
 */
class GmOperacaoActivity : HavokBaseActivity() {

    // Jogo criado: abre a lista de jogos, onde ele aparece.
    private val criarJogo = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == Activity.RESULT_OK) startActivity(Intent(this, GmJogosActivity::class.java))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gm_operacao)
        findViewById<ImageButton>(R.id.gm_operacao_back).setOnClickListener { finish() }
        findViewById<View>(R.id.gm_operacao_criar_jogo).setOnClickListener {
            // This uses the registered launcher rather than startActivity, so the callback above
            // receives the result and opens GmJogosActivity only on RESULT_OK. The launcher must
            // be registered as a field, before the activity starts, which is why it is not created
            // here.
            criarJogo.launch(Intent(this, GmCriarJogoActivity::class.java))
        }
        // Every id listed must exist in activity_gm_operacao. For a missing id, findViewById
        // returns null and the click-listener call throws, which aborts onCreate.
        listOf(
            R.id.gm_operacao_mapa to MapaSelecionarActivity::class.java,
            R.id.gm_operacao_missoes to GmMissoesActivity::class.java,
            R.id.gm_operacao_mercenarios to GmMercenariosActivity::class.java,
            R.id.gm_operacao_operacoes to GmOperacoesActivity::class.java,
            R.id.gm_operacao_zonas to GmZonasActivity::class.java,
            R.id.gm_operacao_eventos to GmEventosActivity::class.java,
            R.id.gm_operacao_exercitos to GmCriarExercitoActivity::class.java,
            R.id.gm_operacao_checkpoints to GmCheckpointsRotasActivity::class.java,
            R.id.gm_operacao_clima to GmClimaGmActivity::class.java,
            R.id.gm_operacao_drones to GmDronesActivity::class.java,
            R.id.gm_operacao_props to GmPropsGmActivity::class.java,
            R.id.gm_operacao_pontuacao to GmPontuacaoActivity::class.java,
            R.id.gm_operacao_ranking to GmRankingActivity::class.java,
            R.id.gm_operacao_online to GmOperadoresOnlineActivity::class.java,
            R.id.gm_operacao_tokens to GmTokensEmergenciaisActivity::class.java,
            R.id.gm_operacao_visitantes to GmVisitantesActivity::class.java
        ).forEach { (id, cls) ->
            findViewById<View>(id).setOnClickListener { startActivity(Intent(this, cls)) }
        }
    }
}
