/*
 * Robolectric test of the command reports screen and its printable report, with
 * PrintSpoolerCapture put in place of PrintManager. The test stores a squad with one member and
 * checks the two summary rows. It then opens the printable report and waits until it is ready.
 * Printing hands one job to the capture, whose adapter is laid out by hand to read the document
 * name. Sharing sends an HTML file from the cache through the FileProvider, and the Telegram
 * button adds a comunicado on the stub.
 */
package com.lorrerel.app

import android.content.Intent
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The host's print spooler: records the jobs handed to it instead of printing. */
@Implements(PrintManager::class)
class PrintSpoolerCapture {
    /**
     * A static list shared by all tests in the JVM, so a test clears it before printing and then
     * reads its own job.
     */
    companion object { val jobs = mutableListOf<Pair<String, PrintDocumentAdapter>>() }

    /**
     * Replaces PrintManager.print: it records the job name and adapter and returns null, so no job
     * is ever run.
     */
    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        jobs.add(printJobName to documentAdapter)
        return null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrintSpoolerCapture::class])
class ComandoRelatoriosTest : ComandoBaseTest() {

    @Test
    fun resumoERelatorioImpressoPartilhadoEEnviado() {
        val g = jogoComComando()
        // The squad and its member are saved with the operator token for the report to include.
        post("/api/comando/squad_membro_salvar_app.php", JSONObject().put("token", opTok).put("id_jogo", g).put("nome_squad", "Alfa")
            .put("membros", JSONArray().put(JSONObject().put("nome_operador", "Op Um").put("especialidade", "Médico"))))
        val rel = abrirPeloMenu(abrirHome(), R.id.comando_btn_relatorios)
        val lista = rel.findViewById<LinearLayout>(R.id.operator_missoes_lista)
        // Two summary rows are expected: the game and the squad count.
        waitFor(what = "summary") { lista.childCount == 2 }
        assertEquals("Jogo #$g", (lista.getChildAt(0) as TextView).text.toString())
        assertEquals("Squads: 1", (lista.getChildAt(1) as TextView).text.toString())

        rel.findViewById<android.view.View>(R.id.comando_relatorio_btn_impressao).performClick()
        // The print button starts the printable-report activity, which open then builds.
        val imp = open(nextStarted())
        waitFor(what = "report loaded") { texto(imp, R.id.comando_rel_imp_status).startsWith("Relatório pronto") }

        // Print: the job goes to the host's spooler, which lays it out as one PDF document.
        PrintSpoolerCapture.jobs.clear()
        imp.findViewById<android.view.View>(R.id.comando_rel_imp_btn_print).performClick()
        assertEquals(listOf("Relatório do comando"), PrintSpoolerCapture.jobs.map { it.first })
        var info: PrintDocumentInfo? = null
        // Calls onLayout directly with no old attributes, cancel signal or extras; the callback
        // captures the PrintDocumentInfo it reports.
        PrintSpoolerCapture.jobs[0].second.onLayout(null, PrintAttributes.Builder().build(), null,
            object : PrintDocumentAdapter.LayoutResultCallback() {
                override fun onLayoutFinished(i: PrintDocumentInfo, changed: Boolean) { info = i }
            }, null)
        assertEquals("havok_relatorio.pdf", info!!.name)

        // Share: the HTML goes out through the app's FileProvider.
        imp.findViewById<android.view.View>(R.id.comando_rel_imp_btn_share).performClick()
        val chooser = nextStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The one-argument getParcelableExtra is deprecated but works on every API level.
        @Suppress("DEPRECATION")
        val envio = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/html", envio.type)
        @Suppress("DEPRECATION")
        val uri = envio.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared URI comes from the app's FileProvider authority, not from a file URI.
        assertEquals("com.lorrerel.app.fileprovider", uri.authority)
        // The HTML written to the cache contains the squad line with member and specialty.
        assertTrue(File(app.cacheDir, "havok_relatorio_comando.html").readText().contains("Alfa · Op Um (Médico)"))

        // Telegram: the group gets the report.
        imp.findViewById<android.view.View>(R.id.comando_rel_imp_btn_telegram).performClick()
        // Sending to Telegram is stored on the stub as a single comunicado.
        waitFor(what = "sent to the group") { stub.records(g, "comunicados").length() == 1 }
        waitFor(what = "toast") { ShadowToast.getTextOfLatestToast() == "Relatório enviado ao Telegram." }
    }
}
