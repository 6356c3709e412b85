/*
 * Drives the retail product list's 导入/导出 menu under Robolectric, against a shop seeded in setUp
 * with one style (衬衫, barcode 6901) in two sizes. Each test opens the popup menu through menu()
 * and follows the activity it starts with Screens.follow. It then clicks the action button and
 * polls the status TextView until the expected text appears. The test finally checks the files
 * written into the TemporaryFolder, or the database rows through Products.rows. Exported sheets
 * are read back with jxl, and row() flattens a sheet row into pipe-joined cell contents so a whole
 * line is compared in one assertion.
 */
package com.ixsalia.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsalia.product.models.ColorInfo;
import com.ixsalia.product.retail.RetailProductList;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;
import com.ixsalia.server.MailServer;
import com.ixsalia.util.mail.smtp.MailSender;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

/** Products exported to an Excel file and imported from one, from a folder and from a USB disk. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class ImportExportTest {
    /**
     * Gives each test its own export, usb, sheet and backup folders, so the exact file counts
     * asserted below see only files written by that test.
     */
    @Rule
    public TemporaryFolder folders = new TemporaryFolder();
    /**
     * Opened by setUp and closed by tearDown after every test.
     */
    private Session session;
    private RetailProductList list;

    @Before
    public void setUp() throws Exception {
        // Logging in comes first, because the shop set-up and the product style are written for
        // the session that logIn opens.
        session = Session.logIn();
        List<ColorInfo> colors = Products.setUpShop();
        // The first colour and the numbers 7001 and 7002 give this style the two products that the
        // backup test later counts as 共2个.
        Products.addStyle("衬衫", "6901", "99", colors.get(0), 7001, 7002);
        // The list opens only after the product exists, so its import/export button works on
        // seeded data.
        list = RetailProductListTest.open(new Intent(RuntimeEnvironment.getApplication(), RetailProductList.class));
    }

    @After
    public void tearDown() {
        session.close();
    }

    /** 导入/导出 → one of the two menu items. */
    private void menu(int item) {
        // The menu is a popup window, so the item is looked up in the content of the latest popup
        // the application shadow recorded; any popup opened after this click would be searched
        // instead.
        list.findViewById(R.id.btn_import_export).performClick();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
    }

    private static void waitForText(TextView view, String prefix) throws InterruptedException {
        // Export and import report on the status view after the click returns, so the text is
        // polled. A prefix is matched because the text can go on after it, as with the error file
        // name checked in the first test.
        RetailProductListTest.waitFor(() -> view.getText().toString().startsWith(prefix));
    }

    @Test
    public void exportToAFolderThenImportFromAUsbDiskKeepingTheBadRowOut() throws Exception {
        menu(R.id.btn_export);
        // Entry 0 of the target list leads to ExportProductActivity, while entry 1 opens the mail
        // form in the last test.
        ListView targets = ((com.ixsalia.ui.dialog.SelectListDialog) ShadowDialog.getLatestDialog()).getListView();
        targets.performItemClick(targets.getAdapter().getView(0, null, targets), 0, 0);
        com.ixsalia.product.ExportProductActivity export = Screens.follow(list);
        File folder = folders.newFolder("export");
        ((EditText) export.findViewById(R.id.export_product_folder)).setText(folder.getPath());
        export.findViewById(R.id.export_product_excel).performClick();
        waitForText(export.findViewById(R.id.export_product_status), "导出成功");
        // Only .xls files count, and exactly one is expected from a single export click.
        File[] exported = folder.listFiles((dir, name) -> name.endsWith(".xls"));
        assertEquals(1, exported.length);
        Sheet sheet = Workbook.getWorkbook(exported[0]).getSheet(0);
        // In the exported sheet, row 4 holds the column titles and row 6 holds the M-size line.
        // That line includes 会员价, which the hand-made sheet below leaves out.
        assertEquals("条码|商品名称|品牌|进价|售价|会员价|颜色|尺码组|尺码|库存", row(sheet, 4));
        assertEquals("6901|衬衫|未分类|10|99|99|黑色|上衣|M|5.00", row(sheet, 6));

        // a file made by hand on a USB disk: one good row, one with a price that is no number
        File usb = folders.newFolder("usb");
        File file = new File(usb, "新品.xls");
        // The first array is the header row. Row 7001 is valid, while row 7002 has 八十 as its 售价.
        Products.sheet(file, new String[][]{{"条码", "商品名称", "品牌", "进价", "售价", "颜色", "尺码组", "尺码", "库存"},
                {"7001", "裤子", "裤装", "30", "80", "红色", "上衣", "S", "2"},
                {"7002", "短裤", "裤装", "30", "八十", "红色", "上衣", "M", "1"}});
        // Registering the usb folder as a mounted, removable storage volume is what lets the
        // import screen propose 新品.xls on its own, as the next assertion shows.
        StorageManager storage = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        Shadows.shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("usb", usb, "U 盘", UserHandle.getUserHandleForUid(0),
                Environment.MEDIA_MOUNTED).setIsRemovable(true).build());

        menu(R.id.btn_import);
        ImportProductActivity importing = Screens.follow(list);
        // The path field is already filled with the file on the removable volume; nothing is typed
        // into it.
        assertEquals(file.getPath(), ((EditText) importing.findViewById(R.id.import_product_path)).getText().toString());
        importing.findViewById(R.id.import_product_start).performClick();
        TextView status = importing.findViewById(R.id.import_product_status);
        // The status starts with 部分商品没有导入 because one of the two rows is rejected.
        waitForText(status, "部分商品没有导入");
        Screens.shot(importing, "product-import");
        // T_STRING with nFieldType 1 supplies the brand name. Only barcode 7001 is stored, with
        // sale price 80, stock 2 and brand 裤装; 7002 is absent.
        assertEquals("[7001 裤子 80 2 裤装]", Products.rows("SELECT p.sBarcode, p.sProductName, p.fSalePrice, p.nStockQty, t.sFieldName"
                + " FROM T_PRODUCT p JOIN T_STRING t ON t._id = p.nProductType AND t.nFieldType = 1 WHERE p.sBarcode LIKE '700%'").toString());
        // Rejected rows are written beside the source file on the usb folder, in one file whose
        // name starts with 未导入的商品.
        File[] errors = usb.listFiles((dir, name) -> name.startsWith("未导入的商品"));
        assertEquals(1, errors.length);
        // The status text ends with the name of that error file.
        assertTrue(status.getText().toString().endsWith(errors[0].getName()));
        // Row 5 of the error sheet repeats the rejected row unchanged and appends the reason as a
        // last cell.
        assertEquals("7002|短裤|裤装|30|八十|红色|上衣|M|1|售价只能填数字", row(Workbook.getWorkbook(errors[0]).getSheet(0), 5));
    }

    @Test
    public void aSheetWithoutTheSizeGroupColumnIsRefusedOnTheImportScreen() throws Exception {
        // every required column but 尺码组
        File file = new File(folders.newFolder("sheet"), "新品.xls");
        // The header has eight columns and no 尺码组.
        Products.sheet(file, new String[][]{{"条码", "商品名称", "品牌", "进价", "售价", "颜色", "尺码", "库存"},
                {"7001", "裤子", "裤装", "30", "80", "红色", "S", "2"}});
        menu(R.id.btn_import);
        ImportProductActivity importing = Screens.follow(list);
        ((EditText) importing.findViewById(R.id.import_product_path)).setText(file.getPath());
        TextView status = importing.findViewById(R.id.import_product_status);
        // The refusal message shares no prefix with other status texts, so the text before the
        // click is kept and the test waits for any change.
        String before = status.getText().toString();
        importing.findViewById(R.id.import_product_start).performClick();
        RetailProductListTest.waitFor(() -> !before.contentEquals(status.getText()));
        // The whole message is compared, not just its start.
        assertEquals("表格缺少条码、商品名称、品牌、进价、售价、颜色、尺码或库存列", status.getText().toString());
    }

    /**
     * row() joins the contents of each cell in the given row with "|", with no separator before
     * the first. Cells 6901, 衬衫 and 未分类 give "6901|衬衫|未分类", and an empty cell gives an empty
     * segment between two bars.
     */
    private static String row(Sheet sheet, int row) {
        StringBuilder text = new StringBuilder();
        for (jxl.Cell cell : sheet.getRow(row)) {
            text.append(text.length() == 0 ? "" : "|").append(cell.getContents());
        }
        return text.toString();
    }

    @Test
    public void aBackupExportedToAFolderRestoresADeletedProduct() throws Exception {
        menu(R.id.btn_export);
        ListView targets = ((com.ixsalia.ui.dialog.SelectListDialog) ShadowDialog.getLatestDialog()).getListView();
        targets.performItemClick(targets.getAdapter().getView(0, null, targets), 0, 0);
        com.ixsalia.product.ExportProductActivity export = Screens.follow(list);
        // Two products come from the style added in setUp, which has sizes 7001 and 7002.
        assertEquals("共2个商品", ((TextView) export.findViewById(R.id.export_product_count)).getText().toString());
        File folder = folders.newFolder("backup");
        ((EditText) export.findViewById(R.id.export_product_folder)).setText(folder.getPath());
        // This uses the backup button instead of the Excel one, which writes a file named
        // 商品备份-….lqk rather than an .xls.
        export.findViewById(R.id.export_product_backup).performClick();
        waitForText(export.findViewById(R.id.export_product_status), "导出成功");
        File[] backups = folder.listFiles((dir, name) -> name.startsWith("商品备份-") && name.endsWith(".lqk"));
        assertEquals(1, backups.length);

        // The smallest _id with barcode 6901 picks one of the two shirt products.
        String shirt = Products.rows("SELECT min(_id) FROM T_PRODUCT WHERE sBarcode = '6901'").get(0);
        // The status is changed directly in the database after the backup was written, so the
        // backup still holds the earlier value.
        Products.rows("UPDATE T_PRODUCT SET nProductStatus = 600003 WHERE _id = ?", shirt);
        menu(R.id.btn_import);
        ImportProductActivity importing = Screens.follow(list);
        ((EditText) importing.findViewById(R.id.import_product_path)).setText(backups[0].getPath());
        importing.findViewById(R.id.import_product_start).performClick();
        waitForText(importing.findViewById(R.id.import_product_status), "导入成功");
        // Importing the backup sets the same row's nProductStatus to 600001.
        assertEquals("[600001]", Products.rows("SELECT nProductStatus FROM T_PRODUCT WHERE _id = ?", shirt).toString());
    }

    @Test
    public void theProductFileIsMailedThroughTheMailServer() throws Exception {
        // A local mail server is started, and MailSender is pointed at its address through a
        // system property. The finally block clears that property and stops the server even when
        // an assertion fails.
        MailServer mail = MailServer.start();
        System.setProperty(MailSender.SMTP_PROPERTY, mail.address());
        try {
            menu(R.id.btn_export);
            ListView targets = ((com.ixsalia.ui.dialog.SelectListDialog) ShadowDialog.getLatestDialog()).getListView();
            // Entry 1 of the target list opens a mail form in a popup window instead of an
            // activity.
            targets.performItemClick(targets.getAdapter().getView(1, null, targets), 1, 1);
            android.view.View form = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            ((EditText) form.findViewById(R.id.address)).setText("xiaolin");
            // Only the local part of the address is typed; the domain field already shows @qq.com.
            assertEquals("@qq.com", ((TextView) form.findViewById(R.id.domain)).getText().toString());
            form.findViewById(R.id.send).performClick();
            // Sending happens after the click returns, so the test waits until the server holds a
            // mail.
            RetailProductListTest.waitFor(() -> !mail.mails().isEmpty());
            MailServer.Mail sent = mail.mails().get(0);
            assertEquals("[xiaolin@qq.com]", sent.to.toString());
            // The attachment check is loose: either a binary content type or a filename parameter
            // in the raw data is enough.
            assertTrue(sent.data.contains("application/octet-stream") || sent.data.contains("filename="));
            // The address is stored in preferences after sending, so that is polled too. Part 0 of
            // the stored parts is the typed local part.
            RetailProductListTest.waitFor(() -> list.getIxsaliaPreferenceManager().getExportMailParts() != null);
            assertEquals("xiaolin", list.getIxsaliaPreferenceManager().getExportMailParts()[0]);
        } finally {
            System.clearProperty(MailSender.SMTP_PROPERTY);
            mail.stop();
        }
    }
}
