/*
 * Base for SQL-backed reports. Subclasses override getReportData, getSummaryValues, getTitle and
 * queryProducts, and this class keeps the shared filter, paging and export state.
 * setReportInitValue resets paging, and each getLimitSql call hands out one page and moves to the
 * next. getAllReportData raises the export flag so getLimitSql gives no limit, reads, and lowers
 * the flag again. setExportFileName should run before export; otherwise export names the file
 * after the sheet and the current time.
 */
package com.ixsalia.report.models;

import android.content.Context;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.db.model.SqlModel;
import com.ixsalia.db.util.DateTimeUtil;
import com.ixsalia.util.ToastUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * 报表的数据模型：筛选条件（{@link ReportInitValueEntity}）、排序、分页、顶部合计，
 * 以及导出 Excel 的公共部分。列表按页读取，每读一页 pageIndex 前进一页；导出时读取全部数据。
 */
public abstract class ReportModel2 extends SqlModel {
    /** 每页的行数 */
    public static final int PAGE_SIZE = 50;

    /** 当前的筛选条件 */
    public ReportInitValueEntity initValue;
    /** 下一次读取的页 */
    protected int pageIndex;
    /** 分页时上一页最后一行的标记（按标记分页的报表用） */
    protected String pageAnchor;
    /** 数据来源：0 本地数据库，其他为云端 */
    protected int dataSource = LQKConfiguration.getInstance().getNetworkMode();
    /** 按月分组的列表中，上一行所在的月份 */
    public String currentMonth;
    /**
     * Set by the caller after a read, and reset to false by each new filter.
     */
    private boolean hasNextPage;
    /**
     * True only inside getAllReportData.
     */
    private boolean export;
    /**
     * Null until setExportFileName runs. After that it stays set, so later exports reuse the same
     * file unless it is named again.
     */
    private File exportFile;

    public ReportModel2(Context context) {
        super(context, "T_PRODUCTDOC");
    }

    /**
     * 新的筛选条件，从第一页开始读取
     */
    public void setReportInitValue(ReportInitValueEntity reportInitValueEntity) {
        // A new filter restarts at page 0 and clears the page flag and month grouping, so old
        // paging state does not leak into the new query.
        initValue = reportInitValueEntity;
        pageIndex = 0;
        hasNextPage = false;
        currentMonth = null;
    }

    /**
     * 读取一页数据（导出时为全部数据），每行为 列名 -> 显示的文字
     */
    public ArrayList<HashMap<String, String>> getReportData() {
        // The default is empty; reports that show data override it.
        return new ArrayList<>();
    }

    /**
     * 顶部合计，没有合计时为 null
     */
    protected double[] getSummaryValues() {
        // Null tells callers there are no totals.
        return null;
    }

    public double[] getSumValue() {
        // Public entry that delegates to the protected hook subclasses override.
        return getSummaryValues();
    }

    /**
     * 按名称、条码查找商品（报表的商品筛选）
     */
    public ArrayList<ProductEntity> queryProducts(String keyword, int pageNumber, int pageSize) {
        return new ArrayList<>();
    }

    /**
     * 报表的名称
     */
    public String getTitle() {
        return "";
    }

    // region 分页

    public int getPageSize() {
        return PAGE_SIZE;
    }

    public int getPage() {
        return pageIndex;
    }

    public void loadNextPage() {
        // Moves one page forward without reading anything.
        pageIndex++;
    }

    /**
     * 当前页的 limit 子句，取过之后前进到下一页；导出时不分页
     */
    public String getLimitSql() {
        if (export) {
            return "";
        }
        // The post-increment is evaluated before the multiplication. Example: with pageIndex 2 and
        // 50 rows per page this returns " limit 100,50" and leaves pageIndex at 3.
        return " limit " + (pageIndex++) * getPageSize() + "," + getPageSize();
    }

    public void setHasNextPage(boolean hasNextPage) {
        this.hasNextPage = hasNextPage;
    }

    public boolean hasNextPage() {
        return hasNextPage;
    }

    /** 按员工筛选 */
    public boolean isUserFilter() {
        // False when no filter is set or when the user ID is 1 or less.
        return initValue != null && initValue.getUserID() > 1;
    }

    // endregion

    // region 导出

    /**
     * 正在为导出读取全部数据
     */
    public boolean isExport() {
        return export;
    }

    /**
     * 不分页读取全部数据
     */
    public ArrayList<HashMap<String, String>> getAllReportData() {
        // The flag is cleared in finally, so a failed read does not leave later page reads
        // unlimited.
        export = true;
        try {
            return getReportData();
        } finally {
            export = false;
        }
    }

    /**
     * 导出文件：报表名_开始日期-结束日期.xls，放在应用的 report 目录中
     */
    public void setExportFileName(long start, long end, String name) {
        // Uses the default locale and time zone, giving a name like report_yyyyMMdd-yyyyMMdd.xls.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        File dir = new File(context.getFilesDir(), "report");
        // Creates the report folder if it does not exist.
        dir.mkdirs();
        exportFile = new File(dir, name + "_" + format.format(new Date(start)) + "-" + format.format(new Date(end)) + ".xls");
    }

    public File getExportFile() {
        return exportFile;
    }

    /**
     * 查询时间的说明，例如 "2024-01-01 08:00 ~ 2024-01-31 23:59"
     */
    public String formatTimeRange(long start, long end) {
        // Both ends use DateTimeUtil.formatYMDHM, joined by " ~ ".
        return DateTimeUtil.stampToDate(start, DateTimeUtil.formatYMDHM) + " ~ " + DateTimeUtil.stampToDate(end, DateTimeUtil.formatYMDHM);
    }

    /**
     * 把表写成 Excel 文件（setExportFileName 给出的文件）：标题、筛选条件、合计，然后是表头和各行
     *
     * @return 成功时为 null，否则为失败原因
     */
    public String export(ExportSheet sheet) {
        if (exportFile == null) {
            // With no name set, both dates in the file name are the current time.
            setExportFileName(System.currentTimeMillis(), System.currentTimeMillis(), sheet.sheetName);
        }
        WritableWorkbook workbook = null;
        try {
            workbook = Workbook.createWorkbook(exportFile);
            WritableSheet writableSheet = workbook.createSheet(sheet.sheetName, 0);
            // Layout: the title at row 0, each top and bottom entry on its own row, one blank row,
            // then the header and the data. Example: three top entries and no bottom ones put
            // entries at rows 1 to 3, leave row 4 blank, put the header at row 5 and data from row
            // 6.
            int row = 0;
            writableSheet.addCell(new Label(0, row++, sheet.title));
            for (ExportSheet.Entry entry : sheet.topRows) {
                writableSheet.addCell(new Label(0, row, entry.label));
                writableSheet.addCell(new Label(1, row++, entry.value));
            }
            for (ExportSheet.Entry entry : sheet.bottomRows) {
                writableSheet.addCell(new Label(0, row, entry.label));
                writableSheet.addCell(new Label(1, row++, entry.value));
            }
            row++;
            for (int i = 0; i < sheet.columns.length; i++) {
                writableSheet.addCell(new Label(i, row, sheet.columns[i]));
            }
            for (HashMap<String, String> data : sheet.data) {
                row++;
                for (int i = 0; i < sheet.columns.length; i++) {
                    // A column missing from a row's map is looked up as null.
                    writableSheet.addCell(new Label(i, row, data.get(sheet.columns[i])));
                }
            }
            // write must come before close, or the cells are not saved to the file.
            workbook.write();
            workbook.close();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            // Tries to close a half-built workbook and ignores any error from that, so the
            // original failure is the one reported.
            if (workbook != null) {
                try {
                    workbook.close();
                } catch (Exception ignored) {
                }
            }
            // Falls back to toString so a failure never returns null, which would read as success.
            return e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }

    /** 自己排版导出的报表：定下导出文件 */
    protected void writeHeader(long start, long end, String name) {
        // Only fixes the file name; the subclass creates and fills the workbook itself.
        setExportFileName(start, end, name);
    }

    protected String getFilePath() {
        // setExportFileName or writeHeader must have run first; otherwise exportFile is null here.
        return exportFile.getPath();
    }

    protected WritableWorkbook createWorkbook(File file) throws java.io.IOException {
        return Workbook.createWorkbook(file);
    }

    protected WritableSheet createSheet(WritableWorkbook workbook, String name) {
        return workbook.createSheet(name, 0);
    }

    /**
     * 五种格式：文字、数字、标题、合计名称、合计值
     */
    protected WritableCellFormat[] createCellFormats(BorderLineStyle lineStyle) throws jxl.write.WriteException {
        // Index 0 is left-aligned text, 1 is right-aligned numbers, 2 is a bold centred title, 3
        // is a bold left total label and 4 is a bold right total value. Every format is vertically
        // centred and bordered on all sides with lineStyle.
        WritableCellFormat[] formats = new WritableCellFormat[5];
        WritableFont bold = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);
        for (int i = 0; i < formats.length; i++) {
            formats[i] = i >= 2 ? new WritableCellFormat(bold) : new WritableCellFormat();
            formats[i].setAlignment(i == 1 || i == 4 ? Alignment.RIGHT : i == 2 ? Alignment.CENTRE : Alignment.LEFT);
            formats[i].setVerticalAlignment(VerticalAlignment.CENTRE);
            formats[i].setBorder(Border.ALL, lineStyle);
        }
        return formats;
    }

    protected void closeWorkbook(WritableWorkbook workbook) throws java.io.IOException, jxl.write.WriteException {
        // Writes before closing, in the same order export uses.
        workbook.write();
        workbook.close();
    }

    // endregion

    // region 格式

    public String getDateFormat(Class<?> formatterClass) {
        return DateTimeUtil.getDateFormat(formatterClass);
    }

    public String getDateFormatPattern() {
        return DateTimeUtil.getDateFormat(Date.class);
    }

    /**
     * 列表中显示的时间（Time#format 的结果）
     */
    public String localizeTime(String time) {
        // Returns the text unchanged unless a subclass overrides it.
        return time;
    }

    /**
     * 打印的时间格式（Time#format）
     */
    public static String getPrintTimeFormat() {
        // Adds the 24-hour hour and minute to the date pattern from DateTimeUtil.
        return DateTimeUtil.getDateFormat(android.text.format.Time.class) + " %H:%M";
    }

    /**
     * 日期和时间，中间一个空格（Time#format）
     */
    public static String getDateTimePattern() {
        return DateTimeUtil.getDateFormat(android.text.format.Time.class) + " %H:%M:%S";
    }

    public String formatAmount(double amount) {
        return ToastUtil.formatNumber(amount, false, true);
    }

    public String formatAmountText(String amount) {
        return formatAmount(ToastUtil.parseDouble(amount));
    }

    /**
     * 月份分组行的时间列：日期的年和月，例如 "2024-01"
     */
    public String formatDateLabel(String date) {
        // Keeps the first seven characters, turning yyyy-MM-dd... into yyyy-MM. Strings of seven
        // characters or fewer are returned unchanged.
        return date.length() > 7 ? date.substring(0, 7) : date;
    }

    /**
     * 标记为分组行（按月分组的表头行，不可点击）
     */
    public static void markHeaderRow(HashMap<String, String> row) {
        // The row map is changed in place.
        row.put("isGroup", "true");
    }

    /**
     * 列表中的月份合计是否按整月另行查询（只读到一页时，本页的行不一定是整月）
     */
    public boolean shouldQueryTotals() {
        // False during export, because the export read already has every row of each month.
        return !export;
    }

    // endregion

    public android.database.sqlite.SQLiteDatabase openDatabase(long start, long end) {
        // Passes the range straight to SqlModel.getDatabase.
        return getDatabase(start, end);
    }
}
