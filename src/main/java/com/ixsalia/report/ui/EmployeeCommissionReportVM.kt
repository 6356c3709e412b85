/*
 * Builds the employee commission report from a filter and exposes it for on-screen display,
 * printing and Excel export. onFilterChanged stores the filter and runs a background query through
 * CommissionReportProvider, using the rules loaded at construction. The result is pushed into
 * employeeEntries, whose mapping in init keeps totalAmountRelay equal to the sum of the commission
 * amounts. buildExportRows, buildPrintContent and exportExcel all read the latest values from
 * these relays. buildPrintContent also reads the filter's start and end from filterRelay, so it
 * relies on onFilterChanged having run first.
 */
package com.ixsalia.report.ui

import android.content.Context
import com.jakewharton.rxrelay2.BehaviorRelay
import com.ixsalia.basic.RootApplication
import com.ixsalia.commission.CommissionRuleInfo
import com.ixsalia.commission.CommissionRuleManager
import com.ixsalia.commission.EmployeeCommissionReportEntity
import com.ixsalia.db.entity.PayTypeEntity
import com.ixsalia.db.model.GuiderUserDao
import com.ixsalia.print.model.PrintContent
import com.ixsalia.print.usage.PrintUsageHelper
import com.ixsalia.report.models.ExportSheet
import com.ixsalia.report.models.ReportDataProvider
import com.ixsalia.report.models.ReportDataSource
import com.ixsalia.report.models.ReportInitValueEntity
import com.ixsalia.report.models.ReportModel2
import com.ixsalia.report.models.commission.CommissionReportProvider
import com.ixsalia.rhodolite.R
import com.ixsalia.rx.util.BehaviorRelayList
import com.ixsalia.util.CommonUtil
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import jxl.write.Label
import jxl.format.BorderLineStyle
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

class EmployeeCommissionReportVM(val context: Context) :
    ReportModel2(context), ReportDataSource, ReportDataProvider {
    /**
     * The provider is created lazily, on the first query.
     */
    private val commissionRepository by lazy { CommissionReportProvider(context) }
    /**
     * These six titles serve both as the map keys in buildExportRows and as the column headers in
     * exportExcel. Each cell is looked up by its title, so any change must keep the two in step.
     */
    private val userNameTitle = context.getString(R.string.r_userName)
    private val accountTitle = context.getString(R.string.pos_um_account)
    private val commissionNameTitle = context.getString(R.string.commission_name)
    private val orderCountTitle = context.getString(R.string.commission_orders)
    private val saleAmountTitle = context.getString(R.string.pos_report_cashsummary_head_amount_2)
    private val commissionAmountTitle = context.getString(R.string.commission_amount)

    val employeeEntries =
        BehaviorRelayList.create(mutableListOf<EmployeeCommissionReportEntity>())
    val totalAmountRelay = BehaviorRelay.create<Double>()

    val commissionRules =
        BehaviorRelayList.create(mutableListOf<CommissionRuleInfo>())
    private val filterRelay = BehaviorRelay.create<ReportInitValueEntity>()
    val disposables = CompositeDisposable()
    /**
     * Holds the in-flight query so that a newer filter can discard it before starting its own.
     */
    private var commissionQuery: Disposable? = null

    init {
        // Rules are loaded only once, here. Every later query uses whatever rules this relay
        // currently holds.
        commissionRules.accept(CommissionRuleManager.loadRules())
        // Keep the total commission in sync with the loaded entries
        employeeEntries.map { entities: List<EmployeeCommissionReportEntity> ->
            var total = 0.0
            for (entity in entities) {
                total += entity.commissionAmount.toDouble()
            }
            total
        }.subscribe(totalAmountRelay)
    }

    override fun getTitle(): String {
        return context.getString(R.string.commissions_report)
    }

    override fun buildExportRows(): ArrayList<HashMap<String, String>> {
        val rows = ArrayList<HashMap<String, String>>()
        // Builds one map per employee, keyed by the column titles, so that exportExcel can fetch
        // each cell by its header.
        for (entity in employeeEntries.value) {
            val row = HashMap<String, String>()
            row[userNameTitle] = entity.name
            row[accountTitle] = entity.account
            row[commissionNameTitle] = entity.commissionName
            row[orderCountTitle] = entity.orderCount
            row[saleAmountTitle] = entity.saleAmount
            row[commissionAmountTitle] = entity.commissionAmount
            rows.add(row)
        }
        return rows
    }

    fun clearDisposables() {
        // clear disposes every subscription, including the total mapping is not among them, and
        // the composite can still accept new ones.
        disposables.clear()
    }

    override fun onFilterChanged(filter: ReportInitValueEntity?) {
        // A null filter makes !! throw before any query starts.
        filterRelay.accept(filter!!)
        // CompositeDisposable.remove also disposes the old query. If the filter changes twice
        // quickly, only the second result reaches employeeEntries.
        commissionQuery?.let { disposables.remove(it) }
        // The query runs on the io scheduler and delivers on the main thread. On an error the
        // stack trace is printed and employeeEntries keeps its previous list.
        disposables.add(
            Single.create { emitter: SingleEmitter<List<EmployeeCommissionReportEntity>> ->
                emitter.onSuccess(commissionRepository.queryCommissions(filter, commissionRules.value))
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(employeeEntries, Consumer<Throwable> { it.printStackTrace() })
                .also { commissionQuery = it }
        )
    }

    override fun emptyRows(): ArrayList<HashMap<String, String>> {
        val emptyRow = HashMap<String, String>()
        // Returns a list holding a single empty map rather than an empty list.
        return ArrayList(listOf(emptyRow))
    }

    override fun buildPrintContent(
        startTime: Long,
        endTime: Long,
        rows: ArrayList<HashMap<String, String>>?
    ): PrintContent.PrintContentBuilder {
        // The DAO is opened only to read the shop name and is closed right after.
        val shopName = GuiderUserDao(context).run {
            getShopName().also {
                close()
            }
        }
        val contentBuilder = PrintContent.PrintContentBuilder()
        val printContentBuilder = PrintUsageHelper(contentBuilder)
        printContentBuilder.addTitle(context.getString(R.string.employee_commission_name))
        printContentBuilder.addSeparator('-')
        // Timestamps use the pattern yyyy-MM-dd HH:mm in the default locale, for example 2-digit
        // month and 24-hour time.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
        // The column widths change between sections: 17/15 for the date and shop row, and 15/17
        // for the time and employee rows.
        printContentBuilder.setColumnWidths(intArrayOf(17, 15))
        printContentBuilder.addRow(dateFormat.format(Date()), shopName)
        printContentBuilder.addSeparator('-')
        printContentBuilder.setColumnWidths(intArrayOf(15, 17))
        // filterRelay.value is the filter from the last onFilterChanged call. Its start and end
        // are formatted with the same pattern as the print time.
        printContentBuilder.addRow(
            context.getString(R.string.pos_start_time),
            dateFormat.format(filterRelay.value.start)
        )
        printContentBuilder.addRow(
            context.getString(R.string.pos_end_time),
            dateFormat.format(filterRelay.value.end)
        )
        printContentBuilder.addSeparator('-')
        printContentBuilder.addRow(
            context.getString(R.string.r_userName),
            context.getString(R.string.commission_amount)
        )
        printContentBuilder.addSeparator('-')
        // Prints one row per loaded employee, with the commission amount formatted through
        // CommonUtil.formatAmount.
        for (entity in employeeEntries.value) {
            printContentBuilder.addRow(
                entity.name,
                CommonUtil.formatAmount(
                    entity.commissionAmount,
                    true,
                    true,
                    RootApplication.dbVersion
                )
            )
        }
        printContentBuilder.addSeparator('-')
        // Three blank lines separate the employee list from the total row, which returns to the
        // 17/15 widths.
        printContentBuilder.addBlankLines(3)
        printContentBuilder.setColumnWidths(intArrayOf(17, 15))
        printContentBuilder.addRow(
            context.getString(R.string.commission_total_amount),
            CommonUtil.formatAmount(
                totalAmountRelay.value,
                true,
                true,
                RootApplication.dbVersion
            )
        )
        return contentBuilder
    }

    override fun exportExcel(
        rows: ArrayList<java.util.HashMap<String, String>>?,
        start: Long,
        end: Long,
        now: Long,
        currentUserId: LongArray?,
        payTypeEntity: PayTypeEntity?,
        refund: String?,
        userName: String?
    ): String? {
        val reportName = context.getString(R.string.commissions_report)
        writeHeader(start, end, reportName)

        val leftRows = ArrayList<ExportSheet.Row>()
        leftRows.add(
            ExportSheet.Row(
                context.getString(com.ixsalia.db.R.string.pos_report_export_screen_time),
                formatTimeRange(start, end)
            )
        )
        leftRows.add(
            ExportSheet.Row(
                context.getString(com.ixsalia.db.R.string.pos_report_export_screen_user),
                userName
            )
        )

        val rightRows = ArrayList<ExportSheet.Row>()
        rightRows.add(
            ExportSheet.Row(
                context.getString(R.string.commission_total_amount),
                CommonUtil.formatAmount(context, totalAmountRelay.value, true)
            )
        )

        // The order here sets the left-to-right column order in the sheet, and each entry must
        // match a key used in buildExportRows.
        val columns = arrayOf(
            userNameTitle,
            accountTitle,
            commissionNameTitle,
            orderCountTitle,
            saleAmountTitle,
            commissionAmountTitle
        )

        val sheetData = ExportSheet(
            reportName,
            reportName,
            leftRows,
            rightRows,
            rows,
            null,
            columns
        )

        val file = File(getFilePath())
        val workbook = createWorkbook(file)
        try {
            val sheet = createSheet(workbook, sheetData.sheetName)
            val formats = createCellFormats(BorderLineStyle.THIN)
            val textFormat = formats[0]
            val numberFormat = formats[1]
            val titleFormat = formats[2]
            val summaryLabelFormat = formats[3]
            val summaryValueFormat = formats[4]

            val displayColumns = sheetData.columns
            val startColumn = 2
            // With six columns starting at index 2, endColumn is 2 + 6 - 1 = 7. The title is
            // therefore merged across columns 2 to 7 on row 3.
            val endColumn = startColumn + displayColumns.size - 1
            var currentRow = 3

            sheet.mergeCells(startColumn, currentRow, endColumn, currentRow)
            sheet.addCell(Label(startColumn, currentRow, sheetData.title, titleFormat))
            currentRow++

            for (item in sheetData.topRows) {
                sheet.addCell(Label(startColumn, currentRow, item.label, textFormat))
                sheet.mergeCells(startColumn + 1, currentRow, endColumn, currentRow)
                sheet.addCell(Label(startColumn + 1, currentRow, item.value, numberFormat))
                currentRow++
            }

            for (item in sheetData.bottomRows) {
                sheet.addCell(Label(startColumn, currentRow, item.label, summaryLabelFormat))
                sheet.mergeCells(startColumn + 1, currentRow, endColumn, currentRow)
                sheet.addCell(Label(startColumn + 1, currentRow, item.value, summaryValueFormat))
                currentRow++
            }

            var column = startColumn
            // The header row follows the summary rows. Each title gets the number format if
            // CommonUtil.contains matches it in numericColumns, and the text format otherwise.
            for (columnTitle in displayColumns) {
                if (CommonUtil.contains(columnTitle, sheetData.numericColumns)) {
                    sheet.addCell(Label(column, currentRow, columnTitle, numberFormat))
                } else {
                    sheet.addCell(Label(column, currentRow, columnTitle, textFormat))
                }
                column++
            }
            currentRow++

            for (rowData in sheetData.data) {
                column = startColumn
                for (columnTitle in displayColumns) {
                    // A column title missing from the row map gives a null cellValue.
                    val cellValue = rowData[columnTitle]
                    if (CommonUtil.contains(columnTitle, sheetData.numericColumns)) {
                        // Numeric columns are written as jxl Number cells from
                        // CommonUtil.formatCell. All other columns are written as Label text.
                        sheet.addCell(jxl.write.Number(column, currentRow, CommonUtil.formatCell(cellValue), numberFormat))
                    } else {
                        sheet.addCell(Label(column, currentRow, cellValue, textFormat))
                    }
                    column++
                }
                currentRow++
            }

            closeWorkbook(workbook)
        } catch (e: Exception) {
            // On failure, the workbook close is attempted and its own errors are ignored. The
            // original exception is then rethrown.
            try {
                workbook.close()
            } catch (ignored: Exception) {
            }
            throw e
        }
        // The method returns null on success, because the file path comes from getFilePath rather
        // than from the return value.
        return null
    }

    override fun isExportable(): Boolean {
        return true
    }

    override fun getEmptyTotals(): DoubleArray {
        return DoubleArray(0)
    }
}
