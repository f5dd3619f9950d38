/*
 * Turns sale, repair, quotation, label, tax, customer statement, shift and delivery data into
 * Arabic right-to-left HTML pages, plain-text WhatsApp messages and one e-invoice JSON string.
 * Most builders format numbers with the shared fmt pattern, and the HTML builders pass caller text
 * through esc before it goes into the markup. HTML from any builder can be handed to
 * printViaAndroidPrintManager, which renders it in an off-screen WebView and starts a system print
 * job once the page finishes loading; printingWebView holds that WebView in the meantime. Thermal
 * printing takes its own path: printThermalBluetooth draws a short text receipt onto a
 * 384-pixel-wide bitmap, bitmapToEscPosRaster packs it into 1-bit rows, and the bytes go over an
 * RFCOMM socket to a device address such as one returned by listPairedPrinters.
 */
package com.fenlalor.storesystem.print

import android.bluetooth.BluetoothManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient
import com.fenlalor.storesystem.data.model.CartLine
import com.fenlalor.storesystem.data.model.CustomerStatementData
import com.fenlalor.storesystem.data.model.DeliveryOrderItem
import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.data.model.SaleDetailItem
import com.fenlalor.storesystem.data.model.SaleItem
import com.fenlalor.storesystem.data.model.ShiftItem
import java.io.ByteArrayOutputStream
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds printable documents (HTML / plain text) and prints them via the Android Print Manager
 * or as raster data over Bluetooth SPP to thermal printers.
 */
object ReceiptPrinter {

    /**
     * Service UUID passed to createRfcommSocketToServiceRecord when opening the thermal printer
     * socket.
     */
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    /**
     * Shared formatter for every amount and quantity: grouping separators and at most two
     * decimals, so 1234.567 prints as 1,234.57 and 12.0 prints as 12. No locale is passed, so the
     * separator and digit symbols follow the device's default locale.
     */
    private val fmt = DecimalFormat("#,##0.##")

    /**
     * Returns a complete HTML receipt for one sale, ready for printViaAndroidPrintManager. A blank
     * shop name or footer is replaced by an Arabic default text, while a blank address or phone
     * drops its line entirely instead of leaving an empty div.
     */
    fun buildReceiptHtml(
        shopName: String,
        shopPhone: String,
        shopAddress: String,
        footerNote: String,
        sale: SaleItem,
        lines: List<SaleDetailItem>,
    ): String {
        // Each detail line becomes one table row; with no detail lines the sale record itself
        // supplies a single row, so the item table always has at least one row.
        val rows = if (lines.isNotEmpty()) {
            lines.joinToString("") { ln ->
                "<tr><td>${esc(ln.productName)}</td><td>${fmt.format(ln.quantity)}</td><td>${fmt.format(ln.price)}</td><td>${fmt.format(ln.totalPrice)}</td></tr>"
            }
        } else {
            // In the fallback row both the price and the line-total columns show sale.total,
            // because the sale record carries no separate unit price; a blank product name is
            // replaced by a cash-sale label.
            val itemName = esc(sale.productName.ifBlank { "بيع نقدي" })
            "<tr><td>$itemName</td><td>${fmt.format(sale.quantity)}</td><td>${fmt.format(sale.total)}</td><td>${fmt.format(sale.total)}</td></tr>"
        }
        val name = esc(shopName.ifBlank { "منظومة المتجر للمبيعات والصيانة" })
        val addr = if (shopAddress.isNotBlank()) "<div>${esc(shopAddress)}</div>" else ""
        val phone = if (shopPhone.isNotBlank()) "<div>${esc(shopPhone)}</div>" else ""
        val billNo = sale.id
        val date = esc(sale.saleDate)
        val method = esc(sale.paymentMethod)
        val cashier = sale.createdBy.ifBlank { "" }.let { esc(it) }
        // The discount line is emitted only for a positive discount; zero or negative discounts
        // print nothing.
        val discountRow = if (sale.discount > 0) "<div>الخصم: ${fmt.format(sale.discount)} ج.م</div>" else ""
        val total = fmt.format(sale.total)
        // Received cash and change are printed as stored on the sale; nothing here recomputes them
        // from the total.
        val received = fmt.format(sale.cashReceived)
        val change = fmt.format(sale.cashChange)
        val footer = esc(footerNote.ifBlank { "شكراً لتعاملكم معنا" })

        return """
            <!DOCTYPE html><html lang="ar" dir="rtl"><head><meta charset="UTF-8">
            <style>
              body{font-family:sans-serif;padding:18px;color:#111;max-width:440px;margin:auto}
              .hdr{text-align:center;border-bottom:2px dashed #222;padding-bottom:10px;margin-bottom:12px}
              .hdr h2{margin:0 0 4px;font-size:20px}
              .meta{font-size:12px;color:#444;margin-bottom:10px;line-height:1.7}
              table{width:100%;border-collapse:collapse;font-size:12.5px}
              th,td{border-bottom:1px solid #ddd;padding:6px 4px;text-align:right}
              th{background:#f3f4f6}
              .tot{margin-top:12px;border-top:2px solid #111;padding-top:8px;font-size:14px;line-height:1.8}
              .ft{text-align:center;margin-top:16px;font-size:12px;color:#555;border-top:1px dashed #999;padding-top:8px}
            </style></head><body>
            <div class="hdr">
              <h2>$name</h2>$addr$phone
            </div>
            <div class="meta">
              <b>فاتورة رقم:</b> #$billNo<br/><b>التاريخ:</b> $date<br/><b>طريقة الدفع:</b> $method<br/><b>الكاشير:</b> $cashier
            </div>
            <table><thead><tr><th>الصنف</th><th>الكمية</th><th>السعر</th><th>الإجمالي</th></tr></thead><tbody>$rows</tbody></table>
            <div class="tot">
              $discountRow
              <div><b>الإجمالي الصافي: $total ج.م</b></div>
              <div>المدفوع: $received ج.م • الباقي: $change ج.م</div>
            </div>
            <div class="ft">$footer</div>
            </body></html>
        """.trimIndent()
    }

    /** The WebView being loaded for printing, held until its page is handed to the print service. */
    private var printingWebView: WebView? = null

    /** Prints via Print Manager. User can pick a printer or "Save as PDF". */
    fun printViaAndroidPrintManager(context: Context, jobName: String, htmlContent: String) {
        // A fresh WebView is created for every job; it is never attached to a layout and exists
        // only to render the HTML for the print adapter.
        val wv = WebView(context)
        // Keeping a reference in this singleton stops the WebView from being garbage collected
        // while the page is still loading, before onPageFinished can run.
        printingWebView = wv
        wv.webViewClient = object : WebViewClient() {
            // The print job starts only after loading completes, so the adapter receives the fully
            // laid-out document; default print attributes leave printer or PDF choice to the
            // system dialog.
            override fun onPageFinished(view: WebView, url: String?) {
                val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
                val adapter = view.createPrintDocumentAdapter(jobName)
                printManager.print(jobName, adapter, PrintAttributes.Builder().build())
                // Cleared only if it still points at this view; when a second print call has
                // already replaced printingWebView, that newer view keeps its reference until its
                // own page finishes.
                if (printingWebView === view) printingWebView = null
            }
        }
        // The HTML is loaded from a string with no base URL and UTF-8 encoding, matching the meta
        // charset in the documents so the Arabic text decodes correctly.
        wv.loadDataWithBaseURL(null, htmlContent, "text/HTML", "UTF-8", null)
    }

    /**
     * Returns (name, MAC address) pairs for bonded devices, using an empty string for a device
     * whose name is null. A missing Bluetooth service or adapter gives an empty list, and any
     * exception raised while reading the bonded devices is also turned into an empty list.
     */
    @Suppress("MissingPermission")
    fun listPairedPrinters(context: Context): List<Pair<String, String>> {
        return try {
            // The safe cast means a missing or unexpected service object yields null rather than
            // throwing.
            val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            adapter?.bondedDevices?.map { (it.name ?: "") to it.address } ?: emptyList()
        } catch (e: Exception) { emptyList() }
    }

    /**
     * Renders the receipt to a bitmap and sends it as raster data to a Bluetooth thermal printer.
     * Returns a failure when Bluetooth is unavailable or printing fails.
     */
    @Suppress("MissingPermission")
    fun printThermalBluetooth(
        context: Context,
        macAddress: String,
        shopName: String,
        sale: SaleItem,
        lines: List<SaleDetailItem>,
    ): Result<String> {
        // Every exception, including connection and write errors and an invalid MAC address
        // rejected by getRemoteDevice, is caught and returned as Result.failure instead of
        // propagating.
        return try {
            // The early returns inside the try produce a failure carrying an Arabic "Bluetooth
            // unavailable" message when no adapter can be obtained.
            val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
                ?: return Result.failure(IllegalStateException("البلوتوث غير متاح"))
            val device = adapter.getRemoteDevice(macAddress)
                ?: return Result.failure(IllegalStateException("البلوتوث غير متاح"))

            // The thermal receipt is laid out as one string per printed row; the bitmap height is
            // derived from this list's size, so every row added here also lengthens the image.
            val rasterLines = mutableListOf<String>()
            rasterLines += shopName.ifBlank { "منظومة المتجر" }
            rasterLines += "--------------------------------"
            rasterLines += "فاتورة #${sale.id} | ${sale.saleDate}"
            rasterLines += "${sale.paymentMethod}"
            rasterLines += "--------------------------------"

            // Same fallback as the HTML receipt: without detail lines the sale's product name and
            // total form the only item row.
            if (lines.isNotEmpty()) {
                lines.forEach { ln ->
                    rasterLines += "${ln.productName} × ${fmt.format(ln.quantity)} = ${fmt.format(ln.totalPrice)}"
                }
            } else {
                rasterLines += "${sale.productName} = ${fmt.format(sale.total)}"
            }

            rasterLines += "--------------------------------"
            rasterLines += "الإجمالي: ${fmt.format(sale.total)}"
            rasterLines += "المدفوع: ${fmt.format(sale.cashReceived)} | الباقي: ${fmt.format(sale.cashChange)}"
            rasterLines += "شكراً لتعاملكم معنا"

            // Fixed 384-pixel width with 32 pixels per row plus a 32-pixel margin; a one-item
            // receipt has 10 rows (5 header, 1 item, 4 footer), giving 10*32+32 = 352 pixels of
            // height.
            val widthPx = 384
            val lineHeightPx = 32
            val heightPx = (rasterLines.size * lineHeightPx) + 32

            val bmp = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            // A new ARGB_8888 bitmap starts fully transparent with zero colour channels, which the
            // converter would read as dark; painting it white first makes only the drawn text
            // become printed dots.
            canvas.drawColor(Color.WHITE)

            // Right alignment suits the Arabic text: the x coordinate passed to drawText is
            // treated as each row's right edge.
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK
                textSize = 21f
                textAlign = Paint.Align.RIGHT
            }

            // Row i has its baseline at i*32+28, e.g. row 0 at 28 and row 2 at 92, and every row
            // is anchored 10 pixels from the right border.
            rasterLines.forEachIndexed { index, text ->
                val y = (index * lineHeightPx) + 28f
                canvas.drawText(text, widthPx - 10f, y, paint)
            }

            // The whole image is converted in memory before any connection is opened, so a drawing
            // or conversion error never leaves a half-sent job.
            val escposCommands = bitmapToEscPosRaster(bmp)

            // The socket targets the service UUID above; use closes it whether connect or any
            // write throws.
            val socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
            socket.use { sock ->
                sock.connect()
                sock.outputStream.use { os ->
                    os.write(byteArrayOf(0x1B, 0x40))
                    os.write(escposCommands)
                    os.write(byteArrayOf(0x1B, 0x64, 0x04, 0x1D, 0x56, 0x42, 0x00))
                    os.flush()
                }
            }
            // Reaching this point means every write and flush returned without error.
            Result.success("تمت الطباعة الحرارية بنجاح")
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Converts a Bitmap to 1-bit raster data (dark pixels set), preceded by GS v 0, the row width in bytes and the height. */
    private fun bitmapToEscPosRaster(bmp: Bitmap): ByteArray {
        val w = bmp.width
        val h = bmp.height
        // Each byte holds 8 horizontal pixels, rounded up: 384 pixels give 48 bytes per row, while
        // 385 pixels would give 49 with the final byte padded by zero bits.
        val bytesPerRow = (w + 7) / 8
        val out = ByteArrayOutputStream()
        // The raster command bytes come first; width in bytes and height in dots follow as 16-bit
        // values.
        out.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00))
        // Both sizes are written low byte first: width 48 gives 48 then 0, and a height of 448
        // gives 192 (448 and 0xFF) then 1 (448 shr 8). Values above 65535 would lose their upper
        // bits.
        out.write(bytesPerRow and 0xFF)
        out.write((bytesPerRow shr 8) and 0xFF)
        out.write(h and 0xFF)
        out.write((h shr 8) and 0xFF)
        for (y in 0 until h) {
            for (b in 0 until bytesPerRow) {
                var byte = 0
                // Bit 0 of each group is the leftmost pixel and lands in the high bit (1 shl 7),
                // so a dark pixel at x = 8 alone makes byte 1 of the row equal 0x80.
                for (bit in 0..7) {
                    val x = b * 8 + bit
                    // Positions past the bitmap width stay as zero bits, i.e. no dot, in the last
                    // byte of each row.
                    if (x < w) {
                        val px = bmp.getPixel(x, y)
                        // Integer brightness weighted 3, 6 and 1 tenths for red, green and blue,
                        // with alpha ignored: white gives (765+1530+255)/10 = 255, black gives 0,
                        // and grey 128 gives 128.
                        val luminance = (Color.red(px) * 3 + Color.green(px) * 6 + Color.blue(px)) / 10
                        // Pixels below 140 become dots, so grey 128 prints dark while grey 150
                        // stays blank.
                        if (luminance < 140) byte = byte or (1 shl (7 - bit))
                    }
                }
                out.write(byte)
            }
        }
        return out.toByteArray()
    }

    /**
     * Builds the repair-intake receipt for one ticket. IMEI, initial checklist and technician
     * lines appear only when not blank, while customer, fault, priority, status and received date
     * are always printed even if empty; the cost is formatted with fmt and labelled as an
     * estimate.
     */
    fun buildMaintenanceReceiptHtml(
        shopName: String,
        shopPhone: String,
        shopAddress: String,
        footerNote: String,
        ticketId: Long,
        customerName: String,
        customerPhone: String,
        deviceModel: String,
        imei: String,
        fault: String,
        cost: Double,
        status: String,
        priority: String,
        technicianName: String,
        checklist: String,
        receivedDate: String,
    ): String {
        // Header handling matches the sale receipt: an Arabic default name for a blank shop name
        // and omitted divs for a blank address or phone.
        val name = esc(shopName.ifBlank { "منظومة المتجر للمبيعات والصيانة" })
        val addr = if (shopAddress.isNotBlank()) "<div>${esc(shopAddress)}</div>" else ""
        val phone = if (shopPhone.isNotBlank()) "<div>${esc(shopPhone)}</div>" else ""
        return """
        <!DOCTYPE html><html lang="ar" dir="rtl"><head><meta charset="UTF-8">
        <style>
          body{font-family:sans-serif;padding:18px;color:#111;max-width:440px;margin:auto}
          .hdr{text-align:center;border-bottom:2px solid #d4af37;padding-bottom:10px;margin-bottom:12px}
          .hdr h2{margin:0 0 4px;font-size:19px}
          .box{border:1px solid #d1d5db;border-radius:8px;padding:10px;margin-bottom:10px;font-size:12.5px;line-height:1.8}
          .badge{display:inline-block;padding:2px 8px;border-radius:6px;background:#fef3c7;font-weight:bold}
          .ft{text-align:center;margin-top:14px;font-size:11.5px;color:#555;border-top:1px dashed #999;padding-top:8px}
        </style></head><body>
        <div class="hdr">
          <h2>$name</h2>$addr
          $phone
          <div style="margin-top:4px;font-weight:bold">إيصال استلام جهاز صيانة #$ticketId</div>
        </div>
        <div class="box">
          <b>العميل:</b> ${esc(customerName)} (${esc(customerPhone)})<br/><b>الجهاز:</b> ${esc(deviceModel)} ${if (imei.isNotBlank()) " • <b>IMEI:</b> ${esc(imei)}" else ""}<br/>
          <b>تاريخ الاستلام:</b> ${esc(receivedDate)} • <b>الأولوية:</b> ${esc(priority)}<br/>
          <b>الحالة:</b> <span class="badge">${esc(status)}</span>
        </div>
        <div class="box">
          <b>العطل / المطلوب:</b> ${esc(fault)}${if (checklist.isNotBlank()) "<br/><b>الفحص المبدئي:</b> ${esc(checklist)}" else ""}
          ${if (technicianName.isNotBlank()) "<br/><b>الفني:</b> ${esc(technicianName)}" else ""}<br/><b>التكلفة التقديرية: ${fmt.format(cost)} ج.م</b>
        </div>
        <div class="ft">${esc(footerNote.ifBlank { "الضمان ساري على الإصلاح فقط • شكراً لتعاملكم معنا" })}</div>
        </body></html>
    """.trimIndent()
    }

    /**
     * Barcode label sheet: the same label repeated [copies] times (1..24), with the code
     * shown between asterisks for barcode fonts. Falls back to the product name when no barcode is set.
     */
    fun buildBarcodeLabelHtml(
        shopName: String,
        productName: String,
        barcode: String,
        sellPrice: Double,
        copies: Int = 1,
    ): String {
        // Without a barcode the first 12 characters of the product name are printed as the code; a
        // shorter name is used whole.
        val code = barcode.ifBlank { productName.take(12) }
        val single = """
          <div class="stk">
            <div class="sh">${esc(shopName.ifBlank { "SAMPLE STORE" })}</div>
            <div class="nm">${esc(productName)}</div>
            <div class="bc">*${esc(code)}*</div>
            <div class="cd">${esc(code)}</div>
            <div class="pr">${fmt.format(sellPrice)} ج.م</div>
          </div>
        """.trimIndent()
        // copies is clamped into 1..24, so 0 or a negative value gives one label and 30 gives 24;
        // the identical fragment is repeated and joined with newlines inside the flex grid.
        val sheetCopies = List(copies.coerceIn(1, 24)) { single }.joinToString("\n")
        return """
          <!DOCTYPE html><html lang="ar" dir="rtl"><head><meta charset="UTF-8">
          <style>
            body{font-family:sans-serif;padding:12px}
            .grid{display:flex;flex-wrap:wrap;gap:10px}
            .stk{width:190px;border:1.5px solid #111;border-radius:6px;padding:8px;text-align:center;page-break-inside:avoid}
            .sh{font-size:10px;color:#555;font-weight:bold}
            .nm{font-size:12px;font-weight:bold;margin:3px 0}
            .bc{font-family:monospace;font-size:18px;letter-spacing:2px;border-top:1px dashed #ccc;border-bottom:1px dashed #ccc;padding:3px 0}
            .cd{font-size:10px;color:#333;margin-top:2px}
            .pr{font-size:15px;font-weight:900;margin-top:3px}
          </style></head><body><div class="grid">$sheetCopies</div></body></html>
        """.trimIndent()
    }

    /**
     * Printable quotation / price-offer document (عرض سعر رسمي) with the validity period
     * and the net amount after discount.
     */
    fun buildQuotationHtml(
        shopName: String,
        shopPhone: String,
        shopAddress: String,
        customerName: String,
        priceTier: String,
        lines: List<CartLine>,
        discount: Double,
        validDays: Int = 7,
    ): String {
        // Subtotal is the sum of quantity times customPrice, e.g. 2 × 50 + 1 × 30 = 130.
        var subtotal = 0.0
        lines.forEach { subtotal += it.quantity * it.customPrice }
        // The net never goes negative: with subtotal 130, a discount of 20 gives 110 while a
        // discount of 150 gives 0.
        val net = (subtotal - discount).coerceAtLeast(0.0)
        // Rows are numbered from 1, and each row's total is recomputed from quantity and
        // customPrice rather than read from the line.
        val rows = lines.mapIndexed { i, ln ->
            "<tr><td>${i + 1}</td><td>${esc(ln.product.name)}</td><td>${fmt.format(ln.quantity)}</td><td>${fmt.format(ln.customPrice)}</td><td>${fmt.format(ln.quantity * ln.customPrice)}</td></tr>"
        }.joinToString("")
        // The quotation date is the moment the document is built, formatted with Locale.US so the
        // digits stay Western whatever the device locale.
        val nowStr = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(Date())
        val shop = esc(shopName.ifBlank { "منظومة المتجر للمبيعات والصيانة" })
        val addr = esc(shopAddress)
        val phone = if (shopPhone.isNotBlank()) "${shopPhone}" else ""
        // A blank customer name is replaced by a cash-customer label.
        val cust = esc(customerName.ifBlank { "عميل نقدي" })
        return """
          <!DOCTYPE html><html lang="ar" dir="rtl"><head><meta charset="UTF-8">
          <style>
            body{font-family:sans-serif;padding:24px;color:#0f172a;max-width:740px;margin:auto}
            .hdr{display:flex;justify-content:space-between;align-items:center;border-bottom:3px solid #d4af37;padding-bottom:12px;margin-bottom:16px}
            .badge{background:#fef3c7;color:#92400e;padding:5px 12px;border-radius:8px;font-weight:bold;font-size:13px}
            table{width:100%;border-collapse:collapse;margin-top:12px;font-size:13px}
            th{background:#0f172a;color:#fde68a;padding:9px 8px;text-align:right}
            td{border-bottom:1px solid #cbd5e1;padding:8px}
            .sum{margin-top:16px;padding:12px;background:#f8fafc;border:1px solid #cbd5e1;border-radius:8px;line-height:1.9;font-size:14px}
            .ft{margin-top:18px;font-size:12px;color:#475569;text-align:center;border-top:1px dashed #94a3b8;padding-top:10px}
          </style></head><body>
          <div class="hdr">
            <div><h2 style="margin:0">$shop</h2>
            <div style="font-size:12px;color:#475569">$addr $phone</div></div>
            <div class="badge">عرض سعر رسمي ($priceTier)</div>
          </div>
          <div style="font-size:13px;line-height:1.8">
            <b>مُقدّم إلى:</b> $cust<br/><b>التاريخ:</b> $nowStr<br/><b>صلاحية العرض:</b> $validDays يوم
          </div>
          <table><thead><tr><th>#</th><th>الصنف</th><th>الكمية</th><th>السعر</th><th>الإجمالي</th></tr></thead><tbody>$rows</tbody></table>
          <div class="sum">
            <div>الإجمالي قبل الخصم: <b>${fmt.format(subtotal)} ج.م</b></div>
            ${if (discount > 0) "<div>الخصم: <b>${fmt.format(discount)} ج.م</b></div>" else ""}
            <div style="font-size:17px;color:#059669"><b>صافي عرض السعر: ${fmt.format(net)} ج.م</b></div>
          </div>
          <div class="ft">هذا المستند عرض سعر استرشادي فقط ولا يُعد فاتورة بيع أو خصماً من المخزن.</div>
          </body></html>
        """.trimIndent()
    }

    /**
     * Builds the e-invoice JSON document; each line total is split into a net amount and VAT
     * using [vatRate]. A sale without detail lines becomes a single line.
     */
    fun buildEtaJsonDocument(
        issuerRin: String,
        issuerName: String,
        activityCode: String,
        sale: SaleItem,
        lines: List<SaleDetailItem>,
        vatRate: Double = 0.14
    ): String {
        // Amounts are treated as VAT-inclusive: dividing by 1 + rate gives the net, e.g. a total
        // of 114 at rate 0.14 splits into 100 net and 14 VAT.
        val dec = vatRate + 1.0
        val totalSalesAmountBeforeVat = sale.total / dec
        val totalVatAmount = sale.total - totalSalesAmountBeforeVat

        val invoiceLinesArray = JSONArray()
        // With no detail lines the sale becomes one line whose price and total are sale.total and
        // whose quantity is at least 1, so 0 becomes 1 while 2.5 stays 2.5.
        val effectiveLines = if (lines.isNotEmpty()) lines else listOf(
            SaleDetailItem(
                productName = sale.productName.ifBlank { "صنف عام" },
                quantity = sale.quantity.coerceAtLeast(1.0), price = sale.total, totalPrice = sale.total
            )
        )

        // Each line is split the same way and rounded to two decimals with round(x*100)/100, which
        // rounds halves to even; a line total of 10 gives 8.77 net and 1.23 VAT. salesTotal and
        // netTotal always carry the same value.
        effectiveLines.forEachIndexed { idx, line ->
            val lineTotalExclVat = line.totalPrice / dec
            val lineVatValue = line.totalPrice - lineTotalExclVat
            
            invoiceLinesArray.put(
                JSONObject()
                    .put("description", line.productName)
                    .put("itemType", "EGS")
                    .put("itemCode", "${issuerRin.ifBlank { "000000000" }}-${idx + 1}")
                    .put("unitType", "EA")
                    .put("quantity", line.quantity)
                    .put("salesTotal", kotlin.math.round(lineTotalExclVat * 100.0) / 100.0)
                    .put("netTotal", kotlin.math.round(lineTotalExclVat * 100.0) / 100.0)
                    .put("vatAmount", kotlin.math.round(lineVatValue * 100.0) / 100.0)
                    .put("total", kotlin.math.round(line.totalPrice * 100.0) / 100.0)
            )
        }

        // Header totals are computed from sale.total on its own, not by summing the rounded line
        // values, so they can differ slightly from the sum of the lines.
        val payload = JSONObject()
            .put("documentType", "I")
            .put("documentTypeVersion", "1.0")
            .put("dateTimeIssued", "${sale.saleDate.replace(" ", "T")}")
            .put("taxpayerActivityCode", activityCode.ifBlank { "4741" })
            .put("internalID", "INV-${sale.id}")
            .put("issuer", JSONObject()
                .put("id", issuerRin.ifBlank { "" })
                .put("name", issuerName.ifBlank { "منظومة المتجر" })
                .put("type", "B")
            )
            .put("invoiceLines", invoiceLinesArray)
            .put("totalSalesAmount", kotlin.math.round(totalSalesAmountBeforeVat * 100.0) / 100.0)
            .put("netAmount", kotlin.math.round(totalSalesAmountBeforeVat * 100.0) / 100.0)
            .put("totalVatAmount", kotlin.math.round(totalVatAmount * 100.0) / 100.0)
            .put("totalAmount", kotlin.math.round(sale.total * 100.0) / 100.0)

        // Serialized with two-space indentation.
        return payload.toString(2)
    }

    /**
     * Arabic HTML tax invoice with net amount and VAT per line and in total.
     */
    fun buildEtaTaxInvoiceHtml(
        shopName: String,
        rin: String,
        activityCode: String,
        sale: SaleItem,
        lines: List<SaleDetailItem>,
        vatRate: Double = 0.14
    ): String {
        // Same inclusive-VAT split as the JSON document, but values are not pre-rounded; fmt
        // rounds them to two decimals only when displayed.
        val dec = vatRate + 1.0
        val totalSalesAmountBeforeVat = sale.total / dec
        val totalVatAmount = sale.total - totalSalesAmountBeforeVat

        // Per-line net and VAT come from each line's totalPrice; without lines a single row spans
        // the name and quantity columns with colspan 2, so the five columns still line up.
        val rows = if (lines.isNotEmpty()) {
            lines.joinToString("") { ln ->
                val itemExcl = ln.totalPrice / dec
                val itemVat = ln.totalPrice - itemExcl
                "<tr><td>${esc(ln.productName)}</td><td>${fmt.format(ln.quantity)}</td><td>${fmt.format(itemExcl)}</td><td>${fmt.format(itemVat)}</td><td>${fmt.format(ln.totalPrice)}</td></tr>"
            }
        } else {
            "<tr><td colspan=\"2\">${esc(sale.productName.ifBlank { "" })}</td><td>${fmt.format(totalSalesAmountBeforeVat)}</td><td>${fmt.format(totalVatAmount)}</td><td>${fmt.format(sale.total)}</td></tr>"
        }

        val shop = esc(shopName.ifBlank { "منظومة المتجر" })
        val regRin = esc(rin.ifBlank { "غير محدد" })
        // Blank RIN and activity code fall back to a "not set" label and 4741 respectively.
        val actCode = esc(activityCode.ifBlank { "4741" })
        val invNo = sale.id
        val issuedDate = esc(sale.saleDate)

        return """
          <!DOCTYPE html><html lang="ar" dir="rtl"><head><meta charset="UTF-8">
          <style>
            body{font-family:sans-serif;padding:24px;color:#0f172a;max-width:740px;margin:auto}
            .hdr{border-bottom:3px solid #1d4ed8;padding-bottom:10px;margin-bottom:14px}
            table{width:100%;border-collapse:collapse;font-size:13px;margin-top:10px}
            th{background:#1e3a8a;color:#fff;padding:8px;text-align:right}
            td{border-bottom:1px solid #cbd5e1;padding:7px}
            .box{margin-top:14px;padding:12px;background:#eff6ff;border:1px solid #93c5fd;border-radius:8px;line-height:1.9}
          </style></head><body>
          <div class="hdr">
            <h2 style="margin:0">$shop — فاتورة ضريبية إلكترونية (ETA)</h2>
            <div style="font-size:12.5px;color:#334155">رقم التسجيل الضريبي (RIN): <b>$regRin</b> • كود النشاط: <b>$actCode</b></div>
            <div style="font-size:12.5px;color:#334155">رقم الفاتورة: <b>INV-${invNo}</b> • التاريخ: $issuedDate</div>
          </div>
          <table><thead><tr><th>الصنف</th><th>الكمية</th><th>الصافي قبل الضريبة</th><th>الضريبة</th><th>الإجمالي</th></tr></thead><tbody>$rows</tbody></table>
          <div class="box">
            <div>الإجمالي قبل الضريبة: <b>${fmt.format(totalSalesAmountBeforeVat)} ج.م</b></div>
            <div>ضريبة القيمة المضافة (14%): <b>${fmt.format(totalVatAmount)} ج.م</b></div>
            <div style="font-size:17px;color:#1d4ed8"><b>الإجمالي النهائي المستحق: ${fmt.format(sale.total)} ج.م</b></div>
          </div>
          </body></html>
        """.trimIndent()
    }

    /**
     * HTML barcode sheet for several products, each repeated 1..60 times.
     */
    fun buildBatchBarcodeSheetHtml(
        shopName: String,
        items: List<Pair<ProductItem, Int>>, // Product and number of labels/copies
        showShop: Boolean = true,
        showPrice: Boolean = true,
        labelWidthPx: Int = 190
    ): String {
        // Labels for all items are appended in input order into one flex grid.
        val blocks = StringBuilder()
        items.forEach { (p, qty) ->
            val code = p.barcode.ifBlank { p.id.toString() }
            // Each item's label count is clamped into 1..60, so 0 gives one label and 100 gives
            // 60.
            repeat(qty.coerceIn(1, 60)) {
                // Turning showShop or showPrice off drops that div from the label entirely rather
                // than leaving an empty block.
                val shopDiv = if (showShop) "<div class='sh'>${esc(shopName.ifBlank { "SAMPLE STORE" })}</div>" else ""
                val priceDiv = if (showPrice) "<div class='pr'>${fmt.format(p.sellPrice)} ج.م</div>" else ""
                blocks.append("""<div class="stk">
                    $shopDiv
                    <div class="nm">${esc(p.name)}</div>
                    <div class="bc">*${esc(code)}*</div>
                    <div class="cd">${esc(code)}</div>
                    $priceDiv
                    </div>""")
            }
        }

        // labelWidthPx is written into the .stk rule in pixels, so every label on the sheet shares
        // one width.
        return """
          <!DOCTYPE html><html lang="ar" dir="rtl"><head><meta charset="UTF-8">
          <style>
            body{font-family:sans-serif;padding:10px}
            .grid{display:flex;flex-wrap:wrap;gap:8px}
            .stk{width:${labelWidthPx}px;border:1.5px solid #111;border-radius:6px;padding:7px;text-align:center;page-break-inside:avoid}
            .sh{font-size:10px;color:#555;font-weight:bold}
            .nm{font-size:11.5px;font-weight:bold;margin:2px 0}
            .bc{font-family:monospace;font-size:17px;letter-spacing:2px;border-top:1px dashed #ccc;border-bottom:1px dashed #ccc;padding:2px 0}
            .cd{font-size:10px;color:#333;margin-top:2px}
            .pr{font-size:14px;font-weight:900;margin-top:2px}
          </style></head><body><div class="grid">$blocks</div></body></html>
        """.trimIndent()
    }

    /**
     * Customer account statement: totals, debts and invoices.
     */
    fun buildCustomerStatementHtml(
        shopName: String,
        shopPhone: String,
        data: CustomerStatementData
    ): String {
        // Summary figures below come from the totals already held in data, not from sums of the
        // rows built here.
        val cust = data.customer
        
        // One invoice row per sale, kept in the order the list provides.
        val invRows = data.sales.joinToString("") { s ->
            "<tr><td>${s.id}</td><td>${esc(s.saleDate)}</td><td>${esc(s.productName)}</td><td>${esc(s.paymentMethod)}</td><td>${fmt.format(s.total)}</td></tr>"
        }
        
        // The remaining amount is floored at zero: amount 500 with 200 paid shows 300, while 500
        // with 600 paid shows 0.
        val debtRows = data.debts.joinToString("") { d ->
            val rem = (d.amount - d.paid).coerceAtLeast(0.0)
            "<tr><td>${esc(d.debtDate)}</td><td>${esc(d.notes.ifBlank { "" })}</td><td>${fmt.format(d.amount)}</td><td>${fmt.format(d.paid)}</td><td>${fmt.format(rem)}</td></tr>"
        }
        
        // Statement date is the build moment, with Western digits via Locale.US.
        val dateNow = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(Date())
        val shop = esc(shopName.ifBlank { "منظومة المتجر" })
        val customerName = esc(cust.name)
        val phone = esc(cust.phone)
        val shopPh = if (shopPhone.isNotBlank()) "${shopPhone}" else ""

        // Each table is left out when its list is empty, since every row string is non-blank; the
        // section heading and its count of zero are still shown.
        return """
          <!DOCTYPE html><html lang="ar" dir="rtl"><head><meta charset="UTF-8">
          <style>
            body{font-family:sans-serif;padding:22px;color:#0f172a;max-width:740px;margin:auto}
            .hdr{border-bottom:3px solid #d4af37;padding-bottom:10px;margin-bottom:14px}
            .kpi{display:flex;gap:12px;margin-bottom:14px}
            .kbox{flex:1;padding:10px;border:1px solid #cbd5e1;border-radius:8px;background:#f8fafc;text-align:center}
            table{width:100%;border-collapse:collapse;font-size:12.5px;margin:8px 0 16px}
            th{background:#0f172a;color:#fde68a;padding:7px;text-align:right}
            td{border-bottom:1px solid #cbd5e1;padding:6px}
          </style></head><body>
          <div class="hdr">
            <h2 style="margin:0">$shop — كشف حساب عميل</h2>
            <div style="font-size:12.5px;color:#475569">العميل: <b>$customerName</b> • $phone • تاريخ الكشف: $dateNow $shopPh</div>
          </div>
          <div class="kpi">
            <div class="kbox"><div>إجمالي المشتريات</div><b>${fmt.format(data.totalSalesVolume)} ج.م</b></div>
            <div class="kbox"><div>متبقي الديون</div><b style="color:#b45309">${fmt.format(data.totalDebtsRemain)} ج.م</b></div>
            <div class="kbox"><div>متبقي الأقساط</div><b style="color:#0284c7">${fmt.format(data.totalInstallmentsRemain)} ج.م</b></div>
            <div class="kbox"><div>نقاط الولاء</div><b style="color:#059669">${cust.points} نقطة</b></div>
          </div>
          <h3>المديونيات (${data.debts.size})</h3>${if (debtRows.isBlank()) "" else "<table><thead><tr><th>التاريخ</th><th>البيان</th><th>المبلغ</th><th>المدفوع</th><th>المتبقي</th></tr></thead><tbody>$debtRows</tbody></table>"}
          <h3>الفواتير (${data.sales.size})</h3>${if (invRows.isBlank()) "" else "<table><thead><tr><th>رقم</th><th>التاريخ</th><th>البيان</th><th>الدفع</th><th>الإجمالي</th></tr></thead><tbody>$invRows</tbody></table>"}
          </body></html>
        """.trimIndent()
    }

    /**
     * Plain-text receipt for sharing via WhatsApp.
     */
    fun buildWhatsAppReceiptText(
        shopName: String,
        sale: SaleItem,
        lines: List<SaleDetailItem>
    ): String {
        // Plain text, so nothing is HTML-escaped; text between single asterisks is WhatsApp's bold
        // markup.
        val sb = StringBuilder()
        sb.append("*${shopName.ifBlank { "منظومة المتجر" }}*\n")
        sb.append("فاتورة رقم: #${sale.id} | ${sale.saleDate}\n")
        sb.append("طريقة الدفع: ${sale.paymentMethod}\n")
        
        // The payment breakdown line is added only when splitDetails holds text.
        if (sale.splitDetails.isNotBlank()) {
            sb.append("تفاصيل الدفع: ${sale.splitDetails}\n")
        }
        
        sb.append("--------------------------------\n")
        // Same fallback as the receipts: without detail lines the sale's product name and total
        // form the only item line.
        if (lines.isNotEmpty()) {
            lines.forEach { ln ->
                sb.append("${ln.productName} × ${fmt.format(ln.quantity)} = ${fmt.format(ln.totalPrice)}\n")
            }
        } else {
            sb.append("${sale.productName} = ${fmt.format(sale.total)}\n")
        }
        sb.append("--------------------------------\n")
        
        val disc = sale.discount
        // The discount line appears only for a strictly positive discount.
        if (disc > 0.0) {
            sb.append("الخصم: ${fmt.format(disc)}\n")
        }
        
        // The total has no trailing newline of its own; the thanks line starts with one and ends
        // the message with another.
        sb.append("*الإجمالي الصافي: ${fmt.format(sale.total)}*")
        sb.append("\nشكراً لتعاملكم معنا 🌹\n")
        return sb.toString()
    }

    /** Z-Report (shift summary) printing layout. */
    fun buildZReportHtml(shopName: String, shift: ShiftItem): String = """
        <!DOCTYPE html><html lang="ar" dir="rtl"><head><meta charset="UTF-8">
        <style>
          body{font-family:sans-serif;padding:20px;color:#111;max-width:440px;margin:auto}
          .hdr{text-align:center;border-bottom:2px solid #111;padding-bottom:8px;margin-bottom:12px}
          .row{display:flex;justify-content:space-between;padding:5px 0;border-bottom:1px dashed #ccc;font-size:13px}
          .tot{font-weight:bold;font-size:15px;padding-top:8px}
        </style></head><body>
        <div class="hdr">
          <h2 style="margin:0">${esc(shopName.ifBlank { "منظومة المتجر" })}</h2>
          <div><b>تقرير إغلاق وردية (Z-Report) #${shift.id}</b></div>
        </div>
        <div class="row"><span>فتح الوردية</span><span>${esc(shift.startTime)}</span></div>
        <div class="row"><span>إغلاق الوردية</span><span>${esc(shift.endTime)}</span></div>
        <div class="row"><span>عهدة البداية</span><span>${fmt.format(shift.startCash)} ج.م</span></div>
        <div class="row"><span>مبيعات الكاش</span><span>${fmt.format(shift.cashSales)} ج.م</span></div>
        <div class="row"><span>مبيعات المحافظ</span><span>${fmt.format(shift.vodafoneSales)} ج.م</span></div>
        <div class="row"><span>مبيعات الفيزا</span><span>${fmt.format(shift.visaSales)} ج.م</span></div>
        <div class="row"><span>مبيعات الآجل</span><span>${fmt.format(shift.creditSales)} ج.م</span></div>
        <div class="row tot"><span>إجمالي المبيعات</span><span>${fmt.format(shift.totalSales)} ج.م</span></div>
        <div class="row"><span>النقدية عند الإغلاق</span><span>${fmt.format(shift.endCash)} ج.م</span></div>
        <div class="row tot"><span>العجز / الزيادة</span><span>${fmt.format(shift.difference)} ج.م</span></div>
        </body></html>
    """.trimIndent()

    /**
     * Printable HTML shipping waybill (بوليصة شحن): tracking code block, recipient,
     * courier details, amounts and the cash-on-delivery total.
     */
    fun buildShippingWaybillHtml(
        shopName: String,
        shopPhone: String,
        order: DeliveryOrderItem,
        trackingUrl: String,
    ): String {
        // When no tracking number is set, the order number is shown as the tracking code.
        val effectiveTrackingNo = order.trackingNo.ifBlank { order.orderNo }
        val shop = esc(shopName.ifBlank { "Sample Online" })
        val orderNo = esc(order.orderNo)
        // The shop phone div is emitted only when a phone is given.
        val shopPh = if (shopPhone.isNotBlank()) """<div class='sub'>هاتف المتجر: ${esc(shopPhone)}</div>""" else ""

        val custName = esc(order.customerName)
        val custPhone = esc(order.phone.ifBlank { "" })
        val custCity = esc(order.city.ifBlank { "" })
        val custAddr = esc(order.address.ifBlank { "" })

        val items = esc(order.itemsSummary.ifBlank { "طلب أونلاين" })
        val courier = esc(order.courierName.ifBlank { "شحن المتجر السريع" })
        // Courier phone, current location, ETA and notes are optional fragments; location, ETA and
        // notes begin with their own line break, so an absent value adds neither text nor an empty
        // line.
        val courierPhone = if (order.courierPhone.isNotBlank()) " (${esc(order.courierPhone)})" else ""
        val location = if (order.currentLocation.isNotBlank()) "<br/><b>الموقع الحالي:</b> ${esc(order.currentLocation)}" else ""
        val eta = if (order.etaDate.isNotBlank()) "<br/><b>الوصول المتوقع:</b> ${esc(order.etaDate)}" else ""
        val orderDate = esc(order.orderDate)
        val notes = if (order.notes.isNotBlank()) "<br/><b>ملاحظات:</b> ${esc(order.notes)}" else ""
        val trackingNoE = esc(effectiveTrackingNo)
        val statusE = esc(order.status)
        val trackUrlE = esc(trackingUrl)

        // Subtotal, shipping fee and cash-on-delivery total are printed as stored on the order;
        // the total is not recomputed from the other two.
        val subtotal = fmt.format(order.subtotal)
        val shipFee = fmt.format(order.shippingFee)
        val total = fmt.format(order.total)

        // The tracking code is wrapped in asterisks inside a monospace block, and the tracking URL
        // is shown as escaped text rather than a link.
        return """
          <!DOCTYPE html><html lang="ar" dir="rtl"><head><meta charset="UTF-8">
          <style>
            body{font-family:sans-serif;padding:18px;color:#0f172a;max-width:460px;margin:auto;background:#fff}
            .hdr{text-align:center;border-bottom:2.5px solid #0f172a;padding-bottom:10px;margin-bottom:12px}
            .hdr h2{margin:0 0 3px;font-size:19px}
            .sub{font-size:11.5px;color:#475569}
            .track{border:2px dashed #0f172a;border-radius:10px;padding:10px;text-align:center;background:#f8fafc;margin-bottom:12px}
            .track .code{font-family:monospace;font-size:20px;font-weight:900;letter-spacing:1.5px;color:#0f172a}
            .track .url{font-family:monospace;font-size:10.5px;color:#0284c7;margin-top:4px;word-break:break-all}
            .box{border:1px solid #cbd5e1;border-radius:8px;padding:10px;margin-bottom:10px;font-size:12.5px;line-height:1.8}
            .box h4{margin:0 0 5px;font-size:12px;color:#b45309;border-bottom:1px solid #e2e8f0;padding-bottom:3px}
            .cod{background:#0f172a;color:#fff;border-radius:10px;padding:12px;display:flex;justify-content:space-between;align-items:center;margin-top:10px}
            .cod .amt{font-size:20px;font-weight:900;color:#f5c451}
            .ft{text-align:center;margin-top:14px;font-size:11px;color:#64748b;border-top:1px dashed #94a3b8;padding-top:8px}
          </style></head><body>
          <div class="hdr">
            <h2>$shop</h2>
            <div class="sub">بوليصة شحن وتوصيل (Shipping Waybill) • طلب #$orderNo</div>
            $shopPh
          </div>
          <div class="track">
            <div style="font-size:11px;color:#475569;font-weight:bold">كود التتبع المباشر</div>
            <div class="code">*$trackingNoE*</div>
            <div style="font-size:11.5px;font-weight:bold;margin-top:3px">الحالة: $statusE</div>
            <div class="url">$trackUrlE</div>
          </div>
          <div class="box">
            <h4>بيانات المستلم</h4>
            <b>الاسم:</b> $custName<br/><b>الهاتف:</b> $custPhone<br/><b>المدينة:</b> $custCity<br/><b>العنوان:</b> $custAddr
          </div>
          <div class="box">
            <h4>تفاصيل الشحنة والمندوب</h4>
            <b>المحتويات:</b> $items<br/><b>المندوب / الشحن:</b> $courier$courierPhone$location$eta<br/><b>تاريخ الطلب:</b> $orderDate$notes
          </div>
          <div class="box">
            <div>قيمة الأصناف: <b>${subtotal} ج.م</b></div>
            <div>مصاريف الشحن: <b>${shipFee} ج.م</b></div>
          </div>
          <div class="cod">
            <div>
              <div style="font-size:11px;color:#cbd5e1">المبلغ المطلوب عند الاستلام (COD)</div>
              <div style="font-size:11px;color:#94a3b8">$orderNo</div>
            </div>
            <div class="amt">$total ج.م</div>
          </div>
          <div class="ft">تتبع شحنتك لحظياً عبر https://shop.example</div>
          </body></html>
        """.trimIndent()
    }

    /**
     * Plain-text waybill summary for WhatsApp, ending with the tracking URL.
     */
    fun buildShippingWaybillText(
        shopName: String,
        order: DeliveryOrderItem,
        trackingUrl: String,
    ): String {
        // Same tracking-number fallback as the HTML waybill.
        val effectiveTrackingNo = order.trackingNo.ifBlank { order.orderNo }
        val sb = StringBuilder()
        sb.append("📦 *بوليصة شحن — ${shopName.ifBlank { "Sample Online" }}*").append("\n")
        sb.append("🔖 *رقم الطلب:* ${order.orderNo}\n")
        sb.append("🛰️ *كود التتبع:* `$effectiveTrackingNo`\n")
        sb.append("🚚 *الحالة:* ${order.status}\n")
        sb.append("👤 *العميل:* ${order.customerName}\n")
        if (order.phone.isNotBlank()) sb.append("📞 *الهاتف:* ${order.phone}\n")
        // The address line combines only the non-blank parts with an Arabic comma, so a blank city
        // leaves just the address; with both blank the line is skipped.
        if (order.city.isNotBlank() || order.address.isNotBlank()) {
            sb.append("📍 *العنوان:* ${listOf(order.city, order.address).filter { it.isNotBlank() }.joinToString("، ")}\n")
        }
        if (order.itemsSummary.isNotBlank()) sb.append("🛍️ *الأصناف:* ${order.itemsSummary}\n")
        // The courier line needs a courier name; the courier phone is then added in parentheses
        // when present.
        if (order.courierName.isNotBlank()) {
            val cp = if (order.courierPhone.isNotBlank()) " (${order.courierPhone})" else ""
            sb.append("🏢 *المندوب / الشحن:* ${order.courierName}$cp\n")
        }
        if (order.currentLocation.isNotBlank()) sb.append("📌 *الموقع الحالي:* ${order.currentLocation}\n")
        if (order.etaDate.isNotBlank()) sb.append("⏱️ *الوصول المتوقع:* ${order.etaDate}\n")
        sb.append("--------------------------------\n")
        sb.append("💵 *قيمة الأصناف:* ${fmt.format(order.subtotal)}\n")
        sb.append("🚛 *مصاريف الشحن:* ${fmt.format(order.shippingFee)}\n")
        sb.append("💰 *الإجمالي المطلوب (COD):* ${fmt.format(order.total)}\n")
        if (order.notes.isNotBlank()) sb.append("📝 *ملاحظات:* ${order.notes}\n")
        sb.append("\n🌐 *رابط التتبع المباشر:*\n")
        // The tracking URL goes last, without a trailing newline.
        sb.append(trackingUrl)
        return sb.toString()
    }

    /**
     * Escapes only &, < and > for element text. & is replaced first so the entities produced by
     * the later replacements stay intact: "a<b&c" becomes "a&lt;b&amp;c", whereas replacing & last
     * would turn &lt; into &amp;lt;.
     */
    private fun esc(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
