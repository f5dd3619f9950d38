/*
 * Checks that ReceiptPrinter builds well-formed, escaped HTML for receipts and business documents,
 * the ESC/POS byte stream for a Bluetooth thermal printer, a tax-authority JSON document and a
 * WhatsApp text. Each test first makes a real sale through StoreRepository; the first product's
 * name holds HTML special characters, so every document has to escape it. Two Robolectric shadows
 * replace WebView and PrintManager. The WebView finishes loading at once and returns an adapter
 * that carries its HTML. The PrintManager records each job, so a print can be traced from HTML to
 * print service without a device.
 */
package com.fenlalor.storesystem.print

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothManager
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.fenlalor.storesystem.data.local.EnterpriseStudiosRepository
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.CartLine
import com.fenlalor.storesystem.data.model.CustomerItem
import com.fenlalor.storesystem.data.model.DeliveryOrderItem
import com.fenlalor.storesystem.data.model.MaintenanceItem
import com.fenlalor.storesystem.data.model.ProductItem
import java.io.ByteArrayOutputStream
import java.io.PipedOutputStream
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** The WebView stand-in finishes loading at once and hands out its loaded HTML as the print document. */
@Implements(WebView::class)
class LoadingWebView : ShadowWebView() {
    /**
     * onLayout and onWrite do nothing; the adapter only carries the HTML, so the test can compare
     * it with what was built.
     */
    class Doc(val html: String?) : PrintDocumentAdapter() {
        override fun onLayout(o: PrintAttributes?, n: PrintAttributes?, c: CancellationSignal?, cb: LayoutResultCallback?, e: Bundle?) {}
        override fun onWrite(p: Array<out PageRange>?, d: ParcelFileDescriptor?, c: CancellationSignal?, cb: WriteResultCallback?) {}
    }
    /**
     * The success callbacks run before super records the data that createPrintDocumentAdapter
     * later reads.
     */
    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        performSuccessfulPageLoadClientCallbacks()
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }
    @Implementation
    fun createPrintDocumentAdapter(name: String): PrintDocumentAdapter = Doc(lastLoadDataWithBaseURL?.data)
}

/** The print service stand-in records each job it is given. */
@Implements(PrintManager::class)
class RecordingPrintManager {
    /**
     * Records the job name and adapter and returns no PrintJob.
     */
    @Implementation
    fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? { jobs += name to adapter; return null }
    /**
     * Lives in the companion and nothing here clears it, so single() in the receipt test expects
     * that print to be the only one recorded.
     */
    companion object { val jobs = mutableListOf<Pair<String, PrintDocumentAdapter>>() }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoadingWebView::class, RecordingPrintManager::class])
class ReceiptPrinterTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val repo = StoreRepository(app)
    private val erp = StoreErpRepository(app)
    /**
     * Holds tag, ampersand and quote characters. oddEscaped expects <, > and & to be escaped and
     * the double quote to be left as it is.
     */
    private val odd = "<b>&\""
    private val oddEscaped = "&lt;b&gt;&amp;\""

    /**
     * Saves two products with nine units each and sells 2 × 100 plus 1 × 50, so the total is 250,
     * paid exactly in cash. getOrThrow yields the sale and its lines, which callers destructure.
     */
    private fun sale(customer: CustomerItem? = null) = run {
        repo.saveProduct(ProductItem(name = odd, barcode = "111", sellPrice = 100.0, quantity = 9.0))
        repo.saveProduct(ProductItem(name = "شاحن", barcode = "222", sellPrice = 50.0, quantity = 9.0))
        val cart = listOf(CartLine(repo.findProductByBarcode("111")!!, 2.0), CartLine(repo.findProductByBarcode("222")!!, 1.0))
        repo.completeSale(cart, 0.0, "كاش", 250.0, customer).getOrThrow()
    }

    /**
     * Counts opening <tr> tags only, so a tag written with attributes, such as <tr class=...>,
     * would not be counted.
     */
    private fun rows(html: String) = Regex("<tr>").findAll(html).count()

    /** Every opened tag is closed in order (void tags aside). */
    private fun assertWellFormed(html: String) {
        // A stack of open tags. Each closing tag must match the most recent open one, so
        // <b><i></b></i> fails at </b>.
        val open = ArrayDeque<String>()
        // Only lowercase names that start with a letter are matched, so <!DOCTYPE ...> and
        // comments are ignored.
        Regex("<(/?)([a-z][a-z0-9]*)[^>]*>").findAll(html).forEach { m ->
            val (slash, tag) = m.destructured
            // meta and br are void tags with no closing tag, so they never go on the stack.
            if (tag == "meta" || tag == "br") return@forEach
            // When a tag is closed with nothing open, removeLastOrNull gives null and the
            // assertion fails; the message shows the whole HTML.
            if (slash.isEmpty()) open.addLast(tag) else assertEquals("</$tag> in\n$html", open.removeLastOrNull(), tag)
        }
        assertTrue("unclosed $open", open.isEmpty())
    }

    @Test
    fun saleReceiptShowsEachLineAsAnEscapedTableRowAndReachesThePrintService() {
        val (sale, lines) = sale()
        val html = ReceiptPrinter.buildReceiptHtml("متجر", "0100", "القاهرة", "", sale, lines)
        assertWellFormed(html)
        // One row more than the sale has lines, so with two lines three <tr> are expected.
        assertEquals(1 + lines.size, rows(html))
        // The first line has quantity 2, price 100 and amount 200, written as whole numbers with
        // no decimals.
        assertTrue(html.contains("<tr><td>$oddEscaped</td><td>2</td><td>100</td><td>200</td></tr>"))

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ReceiptPrinter.printViaAndroidPrintManager(activity, "INV-${sale.id}", html)
        // Idles the main looper so that work posted during printing runs before the recorded jobs
        // are read.
        shadowOf(Looper.getMainLooper()).idle()
        val (job, doc) = RecordingPrintManager.jobs.single()
        assertEquals("INV-${sale.id}", job)
        assertEquals(html, (doc as LoadingWebView.Doc).html)
    }

    @Test
    fun thermalPrintSendsInitRasterAndCutToTheBondedPrinter() {
        // BLUETOOTH_CONNECT is granted, so the bonded-device list and the RFCOMM socket can be
        // reached.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        val printer = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(adapter).setBondedDevices(setOf(printer))
        val sent = ByteArrayOutputStream()
        // The overridden writes copy into sent and never reach PipedOutputStream itself, so no
        // reading end has to be connected.
        shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).setOutputStream(object : PipedOutputStream() {
            override fun write(b: Int) = sent.write(b)
            override fun write(b: ByteArray, off: Int, len: Int) = sent.write(b, off, len)
        })
        val (sale, lines) = sale()

        // Exactly one paired printer must be listed, and the second part of its pair is the MAC
        // used to print.
        val mac = ReceiptPrinter.listPairedPrinters(app).single().second
        assertTrue(ReceiptPrinter.printThermalBluetooth(app, mac, "متجر", sale, lines).isSuccess)

        val bytes = sent.toByteArray()
        // With two sale lines, (9 + 2) × 32 + 32 gives a height of 384.
        val height = (9 + lines.size) * 32 + 32
        // The last four bytes give the width, 48 bytes per row, and the height in little-endian
        // order. For 384 they are 0x80 (toByte gives -128) and 1.
        val head = byteArrayOf(0x1B, 0x40, 0x1D, 0x76, 0x30, 0x00, 48, 0, height.toByte(), (height shr 8).toByte())
        assertArrayEquals(head, bytes.copyOf(head.size))
        // The header, then 48 × 384 = 18 432 raster bytes, then a 7-byte tail, for 18 449 bytes in
        // all.
        assertEquals(head.size + 48 * height + 7, bytes.size)
        assertArrayEquals(byteArrayOf(0x1B, 0x64, 0x04, 0x1D, 0x56, 0x42, 0x00), bytes.copyOfRange(bytes.size - 7, bytes.size))
    }

    @Test
    fun etaJsonCarriesTheTypeFieldsAndIssuerId() {
        val (sale, lines) = sale()
        // The output must parse as JSON; the issuer id, store name and activity code are passed
        // straight through.
        val json = JSONObject(ReceiptPrinter.buildEtaJsonDocument("123456789", "متجر", "4741", sale, lines))
        assertEquals("I", json.getString("documentType"))
        assertEquals("123456789", json.getJSONObject("issuer").getString("id"))
        assertEquals("B", json.getJSONObject("issuer").getString("type"))
        val line = json.getJSONArray("invoiceLines").getJSONObject(0)
        assertEquals("EGS" to "EA", line.getString("itemType") to line.getString("unitType"))
    }

    @Test
    fun whatsAppReceiptHasTheTimesSignSeparatorsAndBalancedBold() {
        val (sale, lines) = sale()
        // Quantities and amounts appear without decimals, as in "× 1 = 50".
        val text = ReceiptPrinter.buildWhatsAppReceiptText("متجر", sale, lines)
        assertTrue(text.contains("شاحن × 1 = 50\n"))
        // Exactly two lines start with dashes.
        assertEquals(2, text.lines().count { it.startsWith("-----") })
        // Each line has an even number of asterisks, so no bold marker is left open across a line
        // break.
        text.lines().forEach { assertEquals(it, 0, it.count { c -> c == '*' } % 2) }
    }

    @Test
    fun otherDocumentsBuildFromRealDataIntoWellFormedTables() {
        // The customer is saved and then read back, so it has the id the statement query needs.
        erp.saveCustomer(CustomerItem(name = "سارة", phone = "0100"))
        val customer = erp.getCustomers().single()
        // The shift opens with 100 and closes with 350 against the sale total of 250; the Z-report
        // is built from this closed shift.
        erp.openShift(100.0)
        val (sale, lines) = sale(customer)
        erp.closeShift(erp.getShifts().single(), 350.0, sale.total)
        // The debt, the maintenance job and the delivery order all carry the special-character
        // text, so their documents have to escape it.
        erp.addDebt("سارة", 300.0, odd)
        erp.saveMaintenance(MaintenanceItem(customerName = odd, phone = "0100", deviceModel = "A15", fault = "شاشة", cost = 450.0, technicianName = "علي", checklistText = "الكاميرا"))
        val m = erp.getMaintenance().single()
        val studios = EnterpriseStudiosRepository(app)
        studios.saveDeliveryOrder(DeliveryOrderItem(customerName = odd, city = "القاهرة", address = "شارع 9", subtotal = 450.0, shippingFee = 50.0, notes = "مساءً"))
        val order = studios.getDeliveryOrders().single()
        val p = repo.findProductByBarcode("111")!!

        val statement = ReceiptPrinter.buildCustomerStatementHtml("متجر", "0100", erp.getCustomerStatement(customer))
        val quote = ReceiptPrinter.buildQuotationHtml("متجر", "0100", "القاهرة", customer.name, "قطاعي", listOf(CartLine(p, 2.0)), 10.0)
        val eta = ReceiptPrinter.buildEtaTaxInvoiceHtml("متجر", "123456789", "4741", sale, lines)
        // Every document must be well-formed and either contain the escaped text or, like the
        // Z-report, which holds none of it, the words Z-Report.
        listOf(
            statement, quote, eta,
            ReceiptPrinter.buildMaintenanceReceiptHtml("متجر", "0100", "القاهرة", "", m.id, m.customerName, m.phone, m.deviceModel,
                m.imei, m.fault, m.cost, m.status, m.priority, m.technicianName, m.checklistText, m.receivedDate),
            ReceiptPrinter.buildBarcodeLabelHtml("متجر", p.name, p.barcode, p.sellPrice, 2),
            ReceiptPrinter.buildBatchBarcodeSheetHtml("متجر", listOf(p to 2)),
            ReceiptPrinter.buildZReportHtml("متجر", erp.getShifts().single()),
            ReceiptPrinter.buildShippingWaybillHtml("متجر", "0100", order, "https://shop.example/t/${order.trackingNo}"),
        ).forEach { assertWellFormed(it); assertTrue(it.contains(oddEscaped) || it.contains("Z-Report")) }
        // Rows expected in the customer statement, quotation and tax invoice, in that order: 4, 2
        // and 3.
        assertEquals(listOf(4, 2, 3), listOf(statement, quote, eta).map(::rows))
    }
}
