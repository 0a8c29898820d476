package top.mirovo.app.ui.print

import android.content.Context
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.security.SecureRandom
import kotlin.io.use
import top.mirovo.security.session.SessionManager

/**
 * Builds the emergency kit and sends it to the Android print spooler via
 * [PrintManager].
 *
 *  - [renderPdf] uses [PdfDocument] to lay out the kit text lines onto a
 *    single A4 page, which [print] writes to the app's cache directory.
 *  - [PdfAdapter], a tiny [PrintDocumentAdapter], streams that cached file
 *    to the print system.
 */
object KitPrinter {

    private const val JOB_NAME = "MiroVo-Emergency-Kit"

    /**
     * Print [items] (label, value) under [titleLine] and [warningLine].
     * A non-blank [vaultAddress] is stored in a sibling .meta file that
     * [cachedPdfFor] can later check.
     */
    fun print(
        context: Context,
        titleLine: String,
        warningLine: String,
        items: List<Pair<String, String>>,
        vaultAddress: String = "",
    ) {
        val pdf = renderPdf(titleLine, warningLine, items)
        // The fixed name means each print replaces the previous kit. cachedPdfFile, cachedPdfFor
        // and reprintCachedPdf all rely on this same path.
        val file = File(context.cacheDir, "$JOB_NAME.pdf").also {
            try {
                FileOutputStream(it).use { out -> pdf.writeTo(out) }
            } catch (e: Exception) { pdf.close(); return }
        }
        // The PDF is on disk now. On a write failure it was closed in the catch and print returned
        // before the print hold started.
        pdf.close()
        val pm = context.getSystemService(Context.PRINT_SERVICE) as? PrintManager
            ?: return
        val adapter = PdfAdapter(file)
        // Suppress the auto-log-off while the system print dialog is shown.
        SessionManager.startSystemPrintHold()
        // Bind the cached PDF to the vault it was rendered for; failures are ignored.
        runCatching {
            val metaFile = File(context.cacheDir, "$JOB_NAME.pdf.meta")
            // "—" is treated like blank, as in cachedPdfFor. Then the .meta file of an earlier call
            // is removed, so the new PDF belongs to no vault.
            if (vaultAddress.isNotBlank() && vaultAddress != "—") {
                metaFile.writeText(vaultAddress.trim())
            } else metaFile.delete()
        }
        pm.print(JOB_NAME, adapter, PrintAttributes.Builder().build())
    }

    /** Path to the most-recently-rendered PDF artefact (for "show paper copy"). */
    fun cachedPdfFile(context: Context): File = File(context.cacheDir, "$JOB_NAME.pdf")

    /**
     * Returns the cached PDF if it exists, is non-empty, and the vault
     * address stored in its .meta sidecar matches [vaultAddress];
     * otherwise null.
     */
    fun cachedPdfFor(
        context: Context,
        vaultAddress: String,          // blank or "—" = no kit returned
    ): File? {
        if (vaultAddress.isBlank() || vaultAddress == "—") return null
        val f = cachedPdfFile(context)
        if (!f.exists() || f.length() == 0L) return null
        // Bind to the vault by reading the address stamped onto the
        // metadata sidecar file next to the PDF.
        val meta = File(context.cacheDir, "$JOB_NAME.pdf.meta")
        if (!meta.exists()) return null
        return try {
            // Both sides are trimmed, so surrounding whitespace never breaks the match. A read
            // failure yields null.
            if (meta.readText().trim() == vaultAddress.trim()) f else null
        } catch (e: Exception) { null }
    }

    /**
     * Erase the cached PDF artefact securely (overwrite-then-delete
     * best-effort; on flash storage and modern filesystems true
     * single-pass overwrite is not guaranteed — we fall back to delete()).
     *
     * Returns true if the file no longer exists after the call.
     */
    fun secureEraseCachedPdf(context: Context): Boolean {
        val f = cachedPdfFile(context)
        // A missing file already counts as erased.
        if (!f.exists()) return true
        return try {
            val len = f.length()
            if (len > 0) {
                val rng = SecureRandom()
                val zeros = ByteArray(8 * 1024)
                val rand = ByteArray(8 * 1024)
                RandomAccessFile(f, "rw").use { raf ->
                    var remaining = len
                    while (remaining > 0) {
                        // Chunks are sized from zeros.size, which equals rand.size (8 KiB), so
                        // both passes cut the file at the same points. For example, 20,000 bytes
                        // are written as 8192, 8192 and 3616.
                        val chunk = minOf(zeros.size.toLong(), remaining).toInt()
                        rng.nextBytes(rand)
                        raf.write(rand, 0, chunk)
                        remaining -= chunk
                    }
                    // Flush the random pass to storage before the zero pass overwrites the same
                    // bytes.
                    raf.fd.sync()
                    // The first pass left the pointer at len, so rewind before writing zeros over
                    // the same range.
                    raf.seek(0)
                    remaining = len
                    while (remaining > 0) {
                        val chunk = minOf(zeros.size.toLong(), remaining).toInt()
                        raf.write(zeros, 0, chunk)
                        remaining -= chunk
                    }
                    raf.fd.sync()
                }
            }
            f.delete()
            !f.exists()
        } catch (e: Exception) {
            // Whatever failed, still try to delete. The result only reports whether the file is
            // gone.
            try { f.delete() } catch (e: Exception) {}
            !f.exists()
        }
    }

    /** Re-dispatch the cached PDF to the print spooler (no re-rendering). */
    fun reprintCachedPdf(context: Context): Boolean {
        val f = cachedPdfFile(context)
        // An empty file is treated as absent.
        if (!f.exists() || f.length() == 0L) return false
        val pm = context.getSystemService(Context.PRINT_SERVICE) as? PrintManager
            ?: return false
        SessionManager.startSystemPrintHold()
        pm.print(JOB_NAME, PdfAdapter(f), PrintAttributes.Builder().build())
        return true
    }

    private fun renderPdf(title: String, warning: String, items: List<Pair<String, String>>): PdfDocument {
        val doc = PdfDocument()
        // A4 portrait in points at 72 dpi.
        val pageInfo = PdfDocument.PageInfo.Builder(595, 842, 1).create()
        val page = doc.startPage(pageInfo)
        val canvas: Canvas = page.canvas
        val titlePaint = TextPaint().apply {
            color = android.graphics.Color.BLACK; textSize = 16f
            typeface = android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD)
        }
        val labelPaint = TextPaint().apply {
            color = android.graphics.Color.BLACK; textSize = 11f
        }
        val addrPaint = TextPaint().apply {
            color = android.graphics.Color.DKGRAY; textSize = 10f
            typeface = android.graphics.Typeface.MONOSPACE
        }
        val danger = TextPaint().apply {
            color = android.graphics.Color.rgb(140, 20, 20); textSize = 10f
        }
        val footerPaint = TextPaint().apply {
            color = android.graphics.Color.GRAY; textSize = 8f
        }
        // y is the top of the next block in points, starting 50 pt below the page top.
        var y = 50f

        fun drawLayout(text: String, paint: TextPaint, spacing: Float) {
            // Width 515 is the 595 pt page minus the 40 pt left margin and a matching 40 pt right
            // margin.
            val sl = StaticLayout.Builder.obtain(text, 0, text.length, paint, 515)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(2f, 1f)
                .build()
            val save = canvas.save()
            canvas.translate(40f, y)
            try {
                sl.draw(canvas)
            } finally {
                canvas.restoreToCount(save)
            }
            // Each block moves y down by its laid-out height plus the gap given for it.
            y += sl.height + spacing
        }
        drawLayout(title, titlePaint, 10f)
        drawLayout(warning, danger, 18f)
        for ((k, v) in items) {
            drawLayout(k, labelPaint, 4f)
            drawLayout(v, addrPaint, 14f)
        }
        // Extra 12 pt gap between the last item and the footer.
        y += 12f
        drawLayout("MiroVo — https://vault-app.example", footerPaint, 0f)
        // The caller owns the returned document and must close it.
        doc.finishPage(page)
        return doc
    }

    /**
     * Streams an already-rendered PDF file to the system print spooler.
     * onLayout returns a single-page document info; onWrite copies bytes
     * from the cached PDF (written to disk by [print]) to the spooler's
     * destination descriptor.
     */
    private class PdfAdapter(private val file: File) : PrintDocumentAdapter() {
        override fun onLayout(
            oldAttributes: PrintAttributes?,
            newAttributes: PrintAttributes?,
            cancellationSignal: android.os.CancellationSignal?,
            callback: LayoutResultCallback?,
            extras: android.os.Bundle?,
        ) {
            // A cancelled layout is reported and no document info is produced.
            if (cancellationSignal != null && cancellationSignal.isCanceled) {
                callback?.onLayoutCancelled(); return
            }
            val info = PrintDocumentInfo.Builder("$JOB_NAME.pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(1).build()
            // The page count is always 1. Layout is reported as changed only when the attributes
            // differ.
            callback?.onLayoutFinished(info, newAttributes != oldAttributes)
        }

        override fun onWrite(
            pages: Array<out PageRange>?,
            destination: ParcelFileDescriptor?, cancellationSignal: android.os.CancellationSignal?,
            callback: WriteResultCallback?,
        ) {
            try {
                FileInputStream(file).use { inStream ->
                    if (destination != null) {
                        FileOutputStream(destination.fileDescriptor).use { outStream ->
                            inStream.copyTo(outStream)
                        }
                    }
                }
                // The whole file is copied, so all pages are reported whatever ranges were
                // requested.
                callback?.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            } catch (e: Exception) {
                callback?.onWriteFailed(e.message)
            }
        }
    }
}
