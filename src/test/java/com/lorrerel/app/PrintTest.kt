/*
 * Checks that HavokNativePrint.printPlainText hands exactly one job to the captured spooler, named
 * by the given title. The test then drives that job's PrintDocumentAdapter by hand: an A4 layout
 * with no cancellation signal must finish, and one whose signal is already cancelled must report
 * that it was cancelled.
 */
package com.lorrerel.app

import android.os.CancellationSignal
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * HavokNativePrint hands a text to the host's print framework (PrintSpoolerCapture stands in for the spooler).
 * Writing the PDF pages (PdfDocument) is the device's: its native side does not run here.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrintSpoolerCapture::class])
class PrintTest {

    @Test
    fun theTextIsHandedToTheSpoolerAsOneA4DocumentAndACancelledLayoutStops() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // jobs is shared across tests, so it is emptied before printing; single() then fails
        // unless exactly one job was submitted.
        PrintSpoolerCapture.jobs.clear()
        HavokNativePrint.printPlainText(host, "Havok jogo #7", "Linha 1\nLinha 2")
        val (nome, adapter) = PrintSpoolerCapture.jobs.single()
        assertEquals("Havok jogo #7", nome)

        val resultado = mutableListOf<String>()
        val callback = object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
                resultado += "${info.name} ${info.contentType} ${info.pageCount} $changed"
            }
            override fun onLayoutCancelled() { resultado += "cancelado" }
        }
        val a4 = PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build()
        // With a null signal, layout must finish with name havok_relatorio.pdf, document content
        // type, unknown page count and changed true; with the cancelled signal, only
        // onLayoutCancelled may fire.
        adapter.onLayout(null, a4, null, callback, null)
        adapter.onLayout(null, a4, CancellationSignal().apply { cancel() }, callback, null)
        assertEquals(listOf("havok_relatorio.pdf ${PrintDocumentInfo.CONTENT_TYPE_DOCUMENT} ${PrintDocumentInfo.PAGE_COUNT_UNKNOWN} true", "cancelado"), resultado)
    }
}
