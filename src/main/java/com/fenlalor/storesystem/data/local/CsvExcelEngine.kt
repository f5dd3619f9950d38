/*
 * Converts store data to and from CSV text that spreadsheet apps can open, and shares exported
 * files through a chooser. buildCsv and escapeCell write each record as exactly one
 * CRLF-terminated line. parseCsvRows relies on that and splits on line breaks before parseLine
 * handles quoting. The two import methods map headers to columns by keyword search, then save each
 * row through the repositories as either an update of a matching record or a new one.
 * exportDatasetCsv returns a file name and CSV body, which are meant to be passed on to
 * shareExportFile.
 */
package com.fenlalor.storesystem.data.local

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.fenlalor.storesystem.data.model.CsvImportResult
import com.fenlalor.storesystem.data.model.CustomerItem
import com.fenlalor.storesystem.data.model.ProductItem
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** CSV/Excel تصدير، قوالب استيراد، وتشغيل الاستيراد المتقدم */
object CsvExcelEngine {

    /**
     * Written at the very start of every export and stripped again by parseCsvRows, so that Excel
     * reads the Arabic text as UTF-8.
     */
    private const val UTF8_BOM="\uFEFF"

    /**
     * Produces one CSV field that parseLine reads back unchanged, apart from line breaks.
     */
    fun escapeCell(raw:String):String{
        // Line breaks become spaces so that a record never spans two lines, because parseCsvRows
        // splits on newlines before it looks at quotes.
        val s=raw.replace("\r\n"," ").replace("\n"," ")
        // Semicolons also force quoting, because the reader may choose ';' as the separator.
        if(!s.contains(',')&&!s.contains('"')&&!s.contains(';'))return s
        // Embedded quotes are doubled, e.g. He said "hi" becomes "He said ""hi""".
        return "\""+s.replace("\"","\"\"")+"\""
    }

    fun buildCsv(headers:List<String>,rows:List<List<String>>):String=buildString {
        // The BOM comes before the header row only once, so data rows carry no marker.
        append(UTF8_BOM)
        append(headers.joinToString(","){escapeCell(it)}).append("\r\n")
        rows.forEach{row->append(row.joinToString(","){escapeCell(it)}).append("\r\n")}
    }

    fun parseCsvRows(text:String):List<List<String>>{
        // Every line-ending style is normalised to \n, so files saved on any platform split the
        // same way.
        val norm=text.removePrefix(UTF8_BOM).replace("\r\n","\n").replace("\r","\n")
        // Blank lines are dropped entirely, so they never count as skipped rows during import.
        val rawLines=norm.split("\n").filter{it.isNotBlank()}
        if(rawLines.isEmpty())return emptyList()
        // الفاصل يُستنتج من السطر الأول
        val sep=rawLines.first().let{sample->
            val semi=sample.count{it==';'};val comma=sample.count{it==','}
            // Only the first line decides the separator, and a tie goes to comma. For example,
            // "a;b;c" has 2 semicolons and 0 commas, so ';' is used. Tabs win only when they
            // outnumber commas.
            if(semi>comma)';' else if(sample.count{it=='\t'}>comma)'\t' else ','
        }
        return rawLines.map{parseLine(it,sep)}
    }

    /**
     * Splits one record on sep, ignoring separators inside double quotes, and trims every cell.
     * For example, a,"b,c",d gives [a, b,c, d].
     */
    private fun parseLine(line:String,sep:Char):List<String>{
        val out=mutableListOf<String>()
        val cur=StringBuilder()
        var i=0
        var inQuotes=false
        while(i<line.length){
            val c=line[i]
            when{
                inQuotes->{
                    // Inside quotes, a doubled quote yields one literal quote, and i skips the
                    // second one.
                    if(c=='"'&&i+1<line.length&&line[i+1]=='"'){cur.append('"');i++}
                    else if(c=='"')inQuotes=false
                    else cur.append(c)
                }
                // A quote outside quotes only opens a quoted section and is not copied, so it may
                // appear mid-cell.
                c=='"'->inQuotes=true
                c==sep->{out.add(cur.toString().trim());cur.clear()}
                else->cur.append(c)
            }
            i++
        }
        // The final cell is always added, so a line ending in a separator yields a trailing empty
        // cell.
        out.add(cur.toString().trim())
        return out
    }

    // ---------- قوالب استيراد ----------

    fun buildProductsTemplateCsv():String{
        // The header words are the ones importProductsFromCsv searches for. "نص جملة" comes before
        // "جملة" so the two wholesale columns stay distinct.
        val headers=listOf("اسم الصنف","الباركود","سعر الشراء","سعر البيع","نص جملة","جملة","الكمية","حد النواقص","التصنيف")
        val sample=listOf(
            listOf("شاحن أصلي 65W","622100001","220","350","310","280","20","5","إكسسوارات"),
            listOf("سماعة بلوتوث برو","622100002","300","480","420","380","15","3","سماعات")
        )
        return buildCsv(headers,sample)
    }

    /**
     * The header texts are chosen to hit the keywords that importCustomersFromCsv searches for.
     */
    fun buildCustomersTemplateCsv():String{
        val headers=listOf("اسم العميل","رقم الهاتف","العنوان","الرقم القومي","حد الائتمان","ملاحظات")
        val sample=listOf(
            listOf("أحمد محمود","01001234567","القاهرة - مدينة نصر","29001010101234","5000","عميل مميز"),
            listOf("محمد علي","01112223334","الجيزة","","2000","")
        )
        return buildCsv(headers,sample)
    }

    // ---------- استيراد الأصناف ----------

    fun importProductsFromCsv(context:Context,csvText:String):CsvImportResult{
        // The first parsed row is treated as the header, and every later row is treated as a
        // product.
        val rows=parseCsvRows(csvText)
        // A file with only a header returns zero counts without opening the repository.
        if(rows.size<2)return CsvImportResult(0,0,0,"الملف فارغ أو يحتوي على العناوين فقط")
        val headers=rows.first().map{it.lowercase().trim()}
        // Returns the first column whose lowercased header contains any key, or -1 if none does.
        // The skip index lets one column be excluded from the search.
        fun idx(vararg keys:String,skip:Int=-1):Int{
            headers.forEachIndexed{i,h->if(i!=skip&&keys.any{h.contains(it)})return i}
            return -1
        }
        // Without a recognisable name header, column 0 is assumed to hold the name.
        val nameIdx=idx("اسم","صنف","منتج","name","product").let{if(it<0)0 else it}
        val barcodeIdx=idx("باركود","كود","barcode","code")
        val buyIdx=idx("شراء","تكلفة","buy","cost")
        val sellIdx=idx("بيع","قطاعي","sell","price")
        // For example, with the template headers, halfI is 4. The whole-price search then skips
        // column 4 and lands on column 5.
        val halfI=idx("نص","نصف","half")
        // عمود "نص جملة" يحتوي أيضاً على كلمة "جملة" فيُستبعد من البحث
        val wholeIdx=idx("جملة","جمله","wholesale",skip=halfI)
        val qtyIdx=idx("كمية","كميه","رصيد","qty","quantity","stock")
        val minIdx=idx("نواقص","حد","min")
        val catIdx=idx("تصنيف","فئة","فئه","قسم","category")
        val repo=StoreRepository(context)
        // The product list is read once before the loop, so every match is checked against the
        // store as it was before the import.
        val existing=repo.getProducts()
        var added=0;var updated=0;var skipped=0
        rows.drop(1).forEach{r->
            fun cell(i:Int)=if(i in r.indices&&i>=0)r[i].trim() else ""
            val name=cell(nameIdx)
            if(name.isBlank()){skipped++;return@forEach}
            val barcode=cell(barcodeIdx)
            // Commas are removed as thousands separators, so "1,250" parses as 1250.0. Text that
            // still fails to parse becomes 0.0.
            val buy=cell(buyIdx).replace(",","").toDoubleOrNull()?:0.0
            val sell=cell(sellIdx).replace(",","").toDoubleOrNull()?:0.0
            val half=cell(halfI).replace(",","").toDoubleOrNull()?:0.0
            val whole=cell(wholeIdx).replace(",","").toDoubleOrNull()?:0.0
            val qty=cell(qtyIdx).replace(",","").toDoubleOrNull()?:0.0
            // A blank or unparsable minimum-stock cell defaults to 5.0, not 0.0.
            val minS=cell(minIdx).replace(",","").toDoubleOrNull()?:5.0
            val cat=cell(catIdx)
            // A row matches an existing product by a non-blank barcode, ignoring case, or by name,
            // ignoring case. The first hit wins.
            val match=existing.firstOrNull{
                (barcode.isNotBlank()&&it.barcode.equals(barcode,ignoreCase=true))||it.name.equals(name,ignoreCase=true)
            }
            // Prices overwrite only when greater than zero. Quantity and minimum stock overwrite
            // whenever their column exists, so a blank qty cell sets quantity to 0.0.
            if(match!=null){
                // A blank barcode cell keeps the stored barcode instead of clearing it.
                val finalBarcode=barcode.ifBlank{match.barcode}
                repo.saveProduct(match.copy(
                    name=name,barcode=finalBarcode,
                    buyPrice=if(buy>0)buy else match.buyPrice,
                    sellPrice=if(sell>0)sell else match.sellPrice,
                    halfWholesalePrice=if(half>0)half else match.halfWholesalePrice,
                    wholesalePrice=if(whole>0)whole else match.wholesalePrice,
                    quantity=if(qtyIdx>=0)qty else match.quantity,
                    minStock=if(minIdx>=0)minS else match.minStock,
                    category=cat.ifBlank{match.category}
                ));updated++
            }else{
                // New products take zero for any missing price or quantity.
                repo.saveProduct(ProductItem(
                    name=name,barcode=barcode,buyPrice=buy,sellPrice=sell,
                    halfWholesalePrice=half,wholesalePrice=whole,quantity=qty,
                    minStock=minS,category=cat
                ));added++
            }
        }
        // The log entry records all three counts after every row has been saved.
        repo.logActivity("استيراد Excel/CSV أصناف","إضافة $added • تحديث $updated • متجاهل $skipped")
        return CsvImportResult(added,updated,skipped,"تم استيراد الأصناف بنجاح: +$added جديد • $updated محدّث ($skipped متجاهل)")
    }

    // ---------- استيراد العملاء ----------

    fun importCustomersFromCsv(context:Context,csvText:String):CsvImportResult{
        val rows=parseCsvRows(csvText)
        if(rows.size<2)return CsvImportResult(0,0,0,"الملف فارغ أو يحتوي على العناوين فقط")
        val headers=rows.first().map{it.lowercase().trim()}
        fun idx(vararg keys:String):Int{
            headers.forEachIndexed{i,h->if(keys.any{h.contains(it)})return i}
            return -1
        }
        // Customer headers are matched the same way, but there is no skip option.
        val nameIdx=idx("اسم","عميل","name").let{if(it<0)0 else it}
        val phoneIdx=idx("هاتف","موبايل","تليفون","phone","mobile")
        val addrIdx=idx("عنوان","address")
        val natIdx=idx("قومي","بطاقة","national","nid")
        // The keyword "حد" matches any header containing it, and the first such column is taken as
        // the credit limit.
        val creditIdx=idx("ائتمان","حد","limit","credit")
        val notesIdx=idx("ملاحظ","notes")
        // Customers are read from and saved to StoreErpRepository, while the activity log below
        // goes through StoreRepository.
        val repo=StoreErpRepository(context)
        val existing=repo.getCustomers()
        var added=0;var updated=0;var skipped=0
        rows.drop(1).forEach{r->
            fun cell(i:Int)=if(i in r.indices&&i>=0)r[i].trim() else ""
            val name=cell(nameIdx)
            if(name.isBlank()){skipped++;return@forEach}
            val phone=cell(phoneIdx)
            val address=cell(addrIdx)
            val nat=cell(natIdx)
            val credit=cell(creditIdx).replace(",","").toDoubleOrNull()?:0.0
            val notes=cell(notesIdx)
            // Phone numbers must match exactly, while names are compared ignoring case.
            val match=existing.firstOrNull{
                (phone.isNotBlank()&&it.phone==phone)||it.name.equals(name,ignoreCase=true)
            }
            if(match!=null){
                // Blank cells keep the stored value, and a credit of zero or less keeps the old
                // limit.
                repo.saveCustomer(match.copy(
                    name=name,phone=phone.ifBlank{match.phone},address=address.ifBlank{match.address},
                    nationalId=nat.ifBlank{match.nationalId},
                    creditLimit=if(credit>0)credit else match.creditLimit,
                    notes=notes.ifBlank{match.notes}
                ));updated++
            }else{
                repo.saveCustomer(CustomerItem(
                    name=name,phone=phone,address=address,nationalId=nat,
                    creditLimit=credit,notes=notes
                ));added++
            }
        }
        // The logged text leaves out skipped rows, which are still returned in the result.
        StoreRepository(context).logActivity("استيراد Excel/CSV عملاء","إضافة $added • تحديث $updated")
        return CsvImportResult(added,updated,skipped,"تم استيراد العملاء بنجاح: +$added جديد • $updated محدّث")
    }

    // ---------- تصدير بيانات ----------

    fun exportDatasetCsv(context:Context,key:String):Pair<String,String>{
        val repo=StoreRepository(context)
        val erp=StoreErpRepository(context)
        val studios=EnterpriseStudiosRepository(context)
        // Locale.US keeps the timestamp in ASCII digits, so file names stay the same on
        // Arabic-locale devices.
        val stamp=SimpleDateFormat("yyyyMMdd_HHmm",Locale.US).format(Date())
        // Any key not listed below falls through to the delivery-orders export.
        return when(key){
            "products"->{
                val file="Marlowe_Products_$stamp.csv"
                val headers=listOf("اسم الصنف","الباركود","IMEI","سعر الشراء","قطاعي","نص جملة","جملة","الكمية","حد النواقص","التصنيف")
                val rows=repo.getProducts().map{listOf(it.name,it.barcode,it.imei,it.buyPrice.toString(),it.sellPrice.toString(),it.halfWholesalePrice.toString(),it.wholesalePrice.toString(),it.quantity.toString(),it.minStock.toString(),it.category)}
                file to buildCsv(headers,rows)
            }
            "customers"->{
                val file="Marlowe_Customers_$stamp.csv"
                val headers=listOf("اسم العميل","الهاتف","العنوان","الرقم القومي","الرصيد","حد الائتمان","نقاط الولاء","ملاحظات")
                val rows=erp.getCustomers().map{listOf(it.name,it.phone,it.address,it.nationalId,it.balance.toString(),it.creditLimit.toString(),it.points.toString(),it.notes)}
                file to buildCsv(headers,rows)
            }
            "sales"->{
                val file="Marlowe_Sales_$stamp.csv"
                val headers=listOf("رقم الفاتورة","التاريخ","الأصناف","الكمية","الخصم","الإجمالي","طريقة الدفع","المدفوع","الكاشير","ملاحظات")
                val rows=repo.getSales().map{listOf(it.id.toString(),it.saleDate,it.productName,it.quantity.toString(),it.discount.toString(),it.total.toString(),it.paymentMethod,it.cashReceived.toString(),it.createdBy,it.notes)}
                file to buildCsv(headers,rows)
            }
            "safe"->{
                val file="Marlowe_Safe_$stamp.csv"
                val headers=listOf("رقم","التاريخ","النوع","التصنيف","المبلغ","ملاحظات")
                val rows=repo.getSafeTransactions().map{listOf(it.id.toString(),it.transDate,it.transType,it.category,it.amount.toString(),it.notes)}
                file to buildCsv(headers,rows)
            }
            "expenses"->{
                val file="Marlowe_Expenses_$stamp.csv"
                val headers=listOf("رقم","التاريخ","البند","المبلغ","التفاصيل","بواسطة")
                val rows=repo.getExpenses().map{listOf(it.id.toString(),it.expenseDate,it.category,it.amount.toString(),it.notes,it.createdBy)}
                file to buildCsv(headers,rows)
            }
            "debts"->{
                val file="Marlowe_Debts_$stamp.csv"
                val headers=listOf("رقم","العميل","الإجمالي","المسدد","المتبقي","التاريخ","ملاحظات")
                // The remaining amount is clamped at zero. For example, amount 100 with 120 paid
                // exports 0.0.
                val rows=erp.getDebts().map{listOf(it.id.toString(),it.customerName,it.amount.toString(),it.paid.toString(),(it.amount-it.paid).coerceAtLeast(0.0).toString(),it.debtDate,it.notes)}
                file to buildCsv(headers,rows)
            }
            "maintenance"->{
                val file="Marlowe_Maintenance_$stamp.csv"
                val headers=listOf("التذكرة","العميل","الهاتف","الموديل","العطل","الحالة","التكلفة","قطع الغيار","صافي الربح","الفني","الضمان","التاريخ")
                // Only maintenance records of type "mobile" are exported.
                val rows=erp.getMaintenance("mobile").map{listOf(it.id.toString(),it.customerName,it.phone,it.deviceModel,it.fault,it.status,it.cost.toString(),it.partsCost.toString(),it.netProfit.toString(),it.technicianName,it.warrantyDays.toString(),it.receivedDate)}
                file to buildCsv(headers,rows)
            }
            else->{
                val file="Marlowe_Delivery_$stamp.csv"
                val headers=listOf("رقم الطلب","العميل","الهاتف","المدينة","العنوان","الأصناف","الشحن","الإجمالي","الحالة","شركة الشحن","التتبع")
                val rows=studios.getDeliveryOrders().map{listOf(it.orderNo,it.customerName,it.phone,it.city,it.address,it.itemsSummary,it.shippingFee.toString(),it.total.toString(),it.status,it.courierName,it.trackingNo)}
                file to buildCsv(headers,rows)
            }
        }
    }

    fun shareExportFile(context:Context,fileName:String,content:String,mimeType:String="text/csv"){
        // Files are written under cacheDir/exports. A file with the same name is overwritten.
        val dir=File(context.cacheDir,"exports").apply{mkdirs()}
        val file=File(dir,fileName)
        file.writeText(content,Charsets.UTF_8)
        // The authority must match a FileProvider declared by the app, and the exports folder must
        // lie within that provider's configured paths. Otherwise getUriForFile throws.
        val uri=FileProvider.getUriForFile(context,"${context.packageName}.fileprovider",file)
        val share=Intent(Intent.ACTION_SEND).apply{
            type=mimeType
            putExtra(Intent.EXTRA_SUBJECT,fileName)
            putExtra(Intent.EXTRA_STREAM,uri)
            // This flag lets the chosen receiving app read the content URI without file
            // permissions.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(share,"مشاركة / حفظ $fileName"))
    }
}
