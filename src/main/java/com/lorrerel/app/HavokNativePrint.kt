/*
 * Prints a plain-text body through the Android print framework by drawing it into a multi-page
 * PDF. printPlainText hands PrintManager an adapter whose onLayout reports an unknown page count.
 * Its onWrite splits the body on newlines, wraps each line to the page width and draws it in
 * 9-point monospace. A new page opens whenever the next baseline would fall inside the bottom
 * margin. The finished PdfDocument is written to the descriptor the framework supplies, and the
 * callback is told whether the write finished, failed or was cancelled.
 */
package com.lorrerel.app

import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager

import androidx.appcompat.app.AppCompatActivity

import java.io.FileOutputStream
import java.io.IOException

/**
 * Gera PDF A4 (retrato) com quebra de página e envia ao spooler [PrintManager].
 */
object HavokNativePrint {

    fun printPlainText(activity: AppCompatActivity, jobName: String, body: String) {
        val printManager = activity.getSystemService(AppCompatActivity.PRINT_SERVICE) as PrintManager
        printManager.print(jobName, object : PrintDocumentAdapter() {
            override fun onLayout(
                oldAttributes: PrintAttributes?,
                newAttributes: PrintAttributes?,
                cancellationSignal: CancellationSignal?,
                callback: LayoutResultCallback,
                extras: Bundle?
            ) {
                if (cancellationSignal?.isCanceled == true) {
                    callback.onLayoutCancelled()
                    return
                }
                // The page count stays unknown because pages exist only after wrapping in onWrite.
                // Passing true as changed marks the content as new, so the framework goes on to
                // request a write.
                val info = PrintDocumentInfo.Builder("havok_relatorio.pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                    .build()
                callback.onLayoutFinished(info, true)
            }

            override fun onWrite(
                pages: Array<PageRange>?,
                destination: ParcelFileDescriptor,
                cancellationSignal: CancellationSignal?,
                callback: WriteResultCallback
            ) {
                val doc = PdfDocument()
                val margin = 40f
                // 595 by 842 PDF points is A4 portrait at 72 points per inch; with a 40-point
                // margin on each side, the text column is 515 points wide.
                val pw = 595
                val ph = 842
                val lineH = 13f
                val ts = 9f
                val paint = Paint().apply {
                    isAntiAlias = true
                    textSize = ts
                    typeface = Typeface.MONOSPACE
                }
                var pageNum = 1
                var page = doc.startPage(PdfDocument.PageInfo.Builder(pw, ph, pageNum).create())
                var canvas = page.canvas
                // Baselines start one line below the top margin, at 53, and each line adds 13. A
                // page holds baselines 53 to 794, which is 58 lines, because the next baseline,
                // 807, exceeds the 802 limit.
                var y = margin + lineH
                val lines = body.split("\n")
                val maxTextWidth = (pw - 2f * margin)

                // Abre nova página quando a linha atual passa da margem inferior.
                fun ensureSpace() {
                    if (y > ph - margin) {
                        doc.finishPage(page)
                        pageNum++
                        page = doc.startPage(PdfDocument.PageInfo.Builder(pw, ph, pageNum).create())
                        canvas = page.canvas
                        y = margin + lineH
                    }
                }

                for (line in lines) {
                    // Cancellation is polled once per source line; the partly built document is
                    // closed and nothing is written.
                    if (cancellationSignal?.isCanceled == true) {
                        callback.onWriteCancelled()
                        doc.close()
                        return
                    }
                    // A blank line only advances y, which keeps its vertical spacing.
                    if (line.isEmpty()) {
                        y += lineH
                        ensureSpace()
                        continue
                    }
                    var rest = line
                    while (rest.isNotEmpty()) {
                        // breakText counts how many leading characters fit in 515 points; that
                        // segment is drawn and the remainder wraps onto the next line.
                        val n = paint.breakText(rest, false, maxTextWidth, null)
                        // Stops if not even one character fits, so the loop cannot spin forever.
                        if (n <= 0) break
                        val seg = rest.substring(0, n)
                        rest = rest.substring(n)
                        // Checking before drawing as well as after keeps every baseline above the
                        // bottom margin.
                        ensureSpace()
                        canvas.drawText(seg, margin, y, paint)
                        y += lineH
                        ensureSpace()
                    }
                }
                // The page in progress is always finished before writing, because PdfDocument does
                // not allow writing while a page is still open.
                doc.finishPage(page)
                try {
                    FileOutputStream(destination.fileDescriptor).use { out ->
                        doc.writeTo(out)
                    }
                } catch (e: IOException) {
                    callback.onWriteFailed(e.message)
                    doc.close()
                    return
                }
                doc.close()
                // The requested page ranges are not used; the whole document is written and
                // reported as ALL_PAGES.
                callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            }
        }, null)
    }
}
