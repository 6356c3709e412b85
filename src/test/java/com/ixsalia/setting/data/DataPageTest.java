/*
 * Drives the 数据与备份 settings page end to end: a backup to a folder and a restore from it, a gzip
 * backup uploaded to the test cloud server, an APK installed from the backup folder, deleting
 * orders older than a date and downloading them again, and downloading ordinary data and product
 * pictures. Each test logs in, adds product 1001 with 20 in stock, opens the POS screen and
 * selects the page. Results are checked through the page's messages, SQL run on the app database
 * and the requests and files the in-process CloudServer holds. Files go to a JUnit temporary
 * folder, so nothing carries over between tests.
 */
package com.ixsalia.setting.data;

import static com.ixsalia.main.PosScreen.rows;
import static com.ixsalia.main.PosScreen.sell;
import static com.ixsalia.main.PosScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsalia.backup.BackUpSDCard;
import com.ixsalia.backup.BackUpToServer;
import com.ixsalia.backup.BackUpUsb;
import com.ixsalia.backup.UpgradeFromFileList;
import com.ixsalia.db.base.IxsaliaConnection;
import com.ixsalia.db.sync.DbSyncUtil;
import com.ixsalia.entity.ProductDialogEntity;
import com.ixsalia.main.PosActivity;
import com.ixsalia.main.PosScreen;
import com.ixsalia.pos.acceleration.AccelerationPackageBuyActivity;
import com.ixsalia.pos.industry.setting.MainSetting;
import com.ixsalia.pos.industry.setting.OrdinaryDataDialog;
import com.ixsalia.pos.industry.setting.ProductPicDataDialog;
import com.ixsalia.pos.industry.setting.TransactionDataDialog;
import com.ixsalia.pos.server.config.ImageServerConfig;
import com.ixsalia.product.models.RetailProductBusinessModel;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;
import com.ixsalia.setting.SettingPages;
import com.ixsalia.server.CloudServer;
import com.ixsalia.setting.DateSettingActivity;
import com.ixsalia.sync.view.Sync;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import cloud.storage.oss.OssClient;

/**
 * The data page of the settings (设置 on the POS screen opens it first): backup to a folder and
 * restore from it, backup to the server, upgrade from a file, deleting past orders and downloading
 * them again, downloading ordinary data and product pictures.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataPageTest {
    /**
     * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000, held as a long so that multiples
     * such as 3 * DAY are subtracted from currentTimeMillis without int overflow.
     */
    static final long DAY = 24 * 3600 * 1000L;
    /**
     * Stock of product 1001 as text; printf('%g') prints a stored 20.0 as 20, so results compare
     * with strings such as "20" and "19".
     */
    static final String STOCK = "select printf('%g', nStockQty) from T_PRODUCT where _id=1001";

    /**
     * A new empty folder for each test, removed after it; it serves as the backup path and holds
     * the files the tests plant.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Session session;
    PosActivity pos;
    MainSetting setting;

    @Before
    public void openDataPage() throws Exception {
        session = Session.logIn();
        // Product 1001 starts with 20 in stock, the figure that the restore and refusal checks
        // expect to find again.
        PosScreen.addProduct(1001, "可乐", "3.5", "20");
        pos = session.openPos();
        setting = SettingPages.open(pos, "数据与备份");
    }

    @After
    public void close() {
        session.close();
    }

    /** Taps a row of the data page and returns the screen it opened. */
    <T extends Activity> T open(int row) throws Exception {
        // The row is looked up on the whole settings screen, so it must belong to the page
        // selected in setup.
        setting.findViewById(row).performClick();
        return Screens.follow(setting);
    }

    static void confirm() {
        // Presses the positive button of the dialog shown last, then runs the queued main-looper
        // work so whatever the confirmation triggers is done before the next assertion.
        ShadowDialog.getLatestDialog().findViewById(com.ixsalia.infrastructure.R.id.dialog_positive).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static void sql(String sql, Object... args) {
        // Writes straight to the app database without going through any screen; the args bind to
        // the ? placeholders in order.
        IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection().execSQL(sql, args);
    }

    static boolean isSqlite(byte[] data) {
        // A database file starts with the 16-byte SQLite header, the ASCII text "SQLite format 3"
        // plus a NUL byte, and exactly those bytes are compared; data shorter than 16 bytes throws
        // instead of returning false.
        return new String(data, 0, 16, StandardCharsets.US_ASCII).equals("SQLite format 3\0");
    }

    @Test
    public void backUpToAFolderThenRestoreFromIt() throws Exception {
        Screens.shot(setting, "data-0-page");
        // The backup path is set to the temporary folder, so the single file written can be found
        // by listing it.
        BackUpSDCard sd = open(R.id.menu_sd_l);
        ((EditText) sd.findViewById(R.id.et_backup_path)).setText(folder.getRoot().getPath());
        sd.findViewById(R.id.btn_backup_now).performClick();
        String[] files = folder.getRoot().list();
        assertEquals(1, files.length);
        // The name must be 10001_, eight digits, an underscore, six digits and .backup; the same
        // name ends the result message checked below.
        assertTrue(files[0], files[0].matches("10001_\\d{8}_\\d{6}\\.backup"));
        // The file's header marks it as an SQLite database, so its contents are checked as well as
        // its name.
        assertTrue(isSqlite(Files.readAllBytes(new File(folder.getRoot(), files[0]).toPath())));
        assertEquals("已备份：" + files[0], text(sd, R.id.tv_backup_result));

        // a sale after the backup, then the backup restored: the stock and orders as they were
        sell(pos, "可乐", "5");
        // The sale takes one unit, so stock goes from 20 to 19 before the restore.
        assertEquals(Arrays.asList("19"), rows(STOCK));
        ListView list = sd.findViewById(R.id.lv_backup_files);
        // The file list on the same screen already shows the new backup as its first item.
        assertEquals(files[0], list.getAdapter().getItem(0));
        Screens.shot(sd, "data-1-sd-card");
        shadowOf(list).performItemClick(0);
        // Tapping the file asks for confirmation, and confirm accepts it.
        confirm();
        assertEquals("已用 " + files[0] + " 恢复数据", text(sd, R.id.tv_backup_result));
        // The backup was made before the sale, so the restore brings stock back to 20 and leaves
        // no order header.
        assertEquals(Arrays.asList("20"), rows(STOCK));
        assertEquals(Collections.emptyList(), rows("select sOrderNo from T_PRODUCTDOC_HEADER"));
    }

    @Test
    public void deletingUpToADateKeepsLaterOrdersAndPastOrdersDownloadAgain() throws Exception {
        sell(pos, "可乐", "5");
        sell(pos, "可乐", "5");
        // Two sales give two orders; their numbers are read in insert order so the first one can
        // be aged.
        List<String> orders = rows("select sOrderNo from T_PRODUCTDOC_HEADER order by _id");
        // the first order dates from three days ago
        String old = orders.get(0);
        // A time three days back and the first order's number, used as the two bind args of every
        // update below.
        Object[] aged = {System.currentTimeMillis() - 3 * DAY, old};
        // Header and line rows both keep nDateTime and sOrderNo, so both are aged; T_ACCOUNTDOC is
        // matched by sText instead.
        for (String table : new String[]{"T_PRODUCTDOC_HEADER", "T_PRODUCTDOC"}) {
            sql("update " + table + " set nDateTime=? where sOrderNo=?", aged);
        }
        sql("update T_ACCOUNTDOC set nDateTime=? where sText=?", aged);

        DateSettingActivity dates = open(R.id.pos_product_all_data_l);
        // The picker is set to today, so only orders from before today are deleted: the aged order
        // goes and today's stays.
        Calendar today = Calendar.getInstance();
        ((DatePicker) dates.findViewById(R.id.dp_date_setting)).updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                today.get(Calendar.DAY_OF_MONTH));
        dates.findViewById(R.id.btn_date_setting_delete).performClick();
        confirm();
        Screens.shot(dates, "data-2-delete");
        // The message gives the date as yyyy-MM-dd and a count of 1 deleted document.
        assertEquals("已删除 " + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(today.getTime()) + " 之前的 1 张单据", text(dates, R.id.tv_date_setting_result));
        // Each of the three tables keeps only the second order.
        assertEquals(Arrays.asList(orders.get(1)), rows("select sOrderNo from T_PRODUCTDOC_HEADER"));
        assertEquals(Arrays.asList(orders.get(1)), rows("select sOrderNo from T_PRODUCTDOC"));
        assertEquals(Arrays.asList(orders.get(1)), rows("select sText from T_ACCOUNTDOC"));

        // the cloud keeps both orders: downloading the last three days brings the first one back
        setting.findViewById(R.id.transaction_data_l).performClick();
        // The row opens a TransactionDataDialog rather than a screen, so the dialog is taken from
        // ShadowDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof TransactionDataDialog);
        ((EditText) dialog.findViewById(R.id.et_data_start)).setText(
                new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() - 3 * DAY)));
        // Only the start field is set, to three days back in the same yyyy-MM-dd form; the end
        // field is left as the dialog shows it.
        dialog.findViewById(R.id.btn_data_start).performClick();
        // The download ends later than the click, so waitFor polls until the message starts with
        // 下载完成.
        waitFor(() -> text(dialog, R.id.tv_data_message).startsWith("下载完成"));
        Screens.shot(dialog, "data-3-transactions");
        // Both orders are back, in their first order, and two account rows exist again.
        assertEquals(orders, rows("select sOrderNo from T_PRODUCTDOC_HEADER order by _id"));
        assertEquals(2, rows("select 1 from T_ACCOUNTDOC").size());
        CloudServer.Received request = session.server.received("/api/sync/transactions").get(0);
        // The logged request carries the session's phone number as its username.
        assertEquals(Session.PHONE, request.get("username"));
    }

    @Test
    public void backUpToTheServerAndUpgradeFromAFileInTheBackupFolder() throws Exception {
        BackUpToServer upload = open(R.id.backup_to_server_l);
        // The upload screen finishes itself when done, so waitFor polls isFinishing before the
        // toast is read.
        waitFor(upload::isFinishing);
        assertEquals("备份已上传到服务器", ShadowToast.getTextOfLatestToast());
        CloudServer.Shop shop = session.server.account(Session.PHONE).shop;
        assertEquals(1, shop.backups.size());
        String name = shop.backups.keySet().iterator().next();
        // The shop holds exactly one backup, and its name ends with _10001.backup.lq.
        assertTrue(name, name.endsWith("_10001.backup.lq"));
        // The stored bytes are gzip; decompressing them gives a database with the SQLite header.
        byte[] database = new GZIPInputStream(new ByteArrayInputStream(shop.backups.get(name))).readAllBytes();
        assertTrue(isSqlite(database));

        // an installer put in the backup folder used on the SD card page
        BackUpSDCard sd = open(R.id.menu_sd_l);
        ((EditText) sd.findViewById(R.id.et_backup_path)).setText(folder.getRoot().getPath());
        // Listing makes the SD card page use the typed folder, the folder that the upgrade screen
        // then reads.
        sd.findViewById(R.id.btn_backup_list).performClick();
        // The apk is created after the list press but before the upgrade screen opens, so that
        // screen finds it as the folder's only file.
        folder.newFile("pos_2.0.apk");
        UpgradeFromFileList upgrade = open(R.id.upgrade_from_file_l);
        ListView list = upgrade.findViewById(com.ixsalia.rhodolite.R.id.backup_menu_list);
        assertEquals(1, list.getAdapter().getCount());
        Screens.shot(upgrade, "data-4-upgrade");
        shadowOf(list).performItemClick(0);
        Intent install = shadowOf(upgrade).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Tapping the entry starts a view intent with the package-archive MIME type whose data
        // path is the apk itself.
        assertEquals(new File(folder.getRoot(), "pos_2.0.apk").getPath(), install.getData().getPath());

        // the other rows
        assertEquals(Sync.class, open(R.id.setting_sync_l).getClass());
        // The remaining rows are only checked for the class of the screen they start.
        assertEquals(AccelerationPackageBuyActivity.class, open(R.id.network_up_to_speed_l).getClass());
        assertEquals(BackUpUsb.class, open(R.id.menu_usb_l).getClass());
    }

    @Test
    public void ordinaryDataAndProductPicturesDownloadFromTheCloud() throws Exception {
        // a product with a picture, its picture in storage and the product uploaded by the cloud service page
        File picture = folder.newFile("p.jpg");
        // The picture holds plain ASCII, so after the download it can be compared as text.
        Files.write(picture.toPath(), "JPEG 1002".getBytes(StandardCharsets.US_ASCII));
        // Storage key of the picture; the same key is used in the product's picture URL and in the
        // local path checked at the end.
        String object = "products/10001/1002/1/_160.jpg";
        new OssClient(RuntimeEnvironment.getApplication()).upload(OssClient.BUCKET, object, picture.getPath());
        RetailProductBusinessModel model = new RetailProductBusinessModel(RuntimeEnvironment.getApplication());
        assertTrue(model.addProduct(new ProductDialogEntity.Builder().productId("1002").productName("雪碧").barcode("691002")
                .price("3").qty("5").costPrice("1").stockPrice("1").type("500000").isStockManage(true).build()));
        // its pictures as the product editor sends them to the cloud: sSpareField1 {"default": [{index, p160, p320, p800}]}
        sql("update T_PRODUCT set sSpareField1=? where _id=1002",
                "{\"default\":[{\"index\":1,\"p160\":\"" + ImageServerConfig.CURRENT.getImageHost() + object + "\",\"p320\":\"\",\"p800\":\"\"}]}");
        // An insert change is recorded for 1002 so that the upload on the sync screen sends the
        // product.
        DbSyncUtil.instance.recordChange("1002", DbSyncUtil.OPERATE_INSERT, DbSyncUtil.DATA_PRODUCT, "商品资料");
        Sync sync = open(R.id.setting_sync_l);
        sync.findViewById(R.id.btn_sync_upload).performClick();
        // The upload ends later than the click, so waitFor polls until the message starts with
        // 上传完成.
        waitFor(() -> text(sync, R.id.tv_sync_result).startsWith("上传完成"));

        // the product lost on this device comes back with the ordinary data
        sql("delete from T_PRODUCT where _id=1002");
        // With the local row deleted, only the cloud copy can bring the product back.
        setting.findViewById(R.id.ll_download_ordinary_data).performClick();
        Dialog ordinary = ShadowDialog.getLatestDialog();
        assertTrue(ordinary instanceof OrdinaryDataDialog);
        ordinary.findViewById(R.id.btn_data_start).performClick();
        waitFor(() -> text(ordinary, R.id.tv_data_message).startsWith("下载完成"));
        // Name and stock 5 come back from the cloud copy.
        assertEquals(Arrays.asList("雪碧 5"), rows("select sProductName, printf('%g', nStockQty) from T_PRODUCT where _id=1002"));

        // its picture is downloaded where the product grid reads pictures without a network
        setting.findViewById(R.id.ll_download_product_pic_data).performClick();
        Dialog pictures = ShadowDialog.getLatestDialog();
        assertTrue(pictures instanceof ProductPicDataDialog);
        pictures.findViewById(R.id.btn_data_start).performClick();
        waitFor(() -> text(pictures, R.id.tv_data_message).startsWith("下载完成"));
        // The message counts the single picture referenced by the product.
        assertEquals("下载完成，共 1 张商品图片", text(pictures, R.id.tv_data_message));
        // The local path is external storage, then ixsalia/crop_upload/, then the storage key
        // without its products/ prefix: 10001/1002/1/_160.jpg.
        File local = new File(Environment.getExternalStorageDirectory(), "ixsalia/crop_upload/10001/1002/1/_160.jpg");
        // The file holds the same bytes that were uploaded.
        assertEquals("JPEG 1002", new String(Files.readAllBytes(local.toPath()), StandardCharsets.US_ASCII));
    }

    @Test
    public void wrongFilesFoldersAndDatesAreRefused() throws Exception {
        // a file that is no database restores nothing
        Files.write(folder.newFile("broken.backup").toPath(), "not a database".getBytes(StandardCharsets.US_ASCII));
        // The broken file is the folder's only file, so it is the first item of the list tapped
        // below.
        BackUpSDCard sd = open(R.id.menu_sd_l);
        ((EditText) sd.findViewById(R.id.et_backup_path)).setText(folder.getRoot().getPath());
        sd.findViewById(R.id.btn_backup_list).performClick();
        shadowOf((ListView) sd.findViewById(R.id.lv_backup_files)).performItemClick(0);
        confirm();
        assertEquals("恢复失败：文件不是本应用的备份", text(sd, R.id.tv_backup_result));
        // The restore is refused with a message, and stock is still 20.
        assertEquals(Arrays.asList("20"), rows(STOCK));

        // no USB drive: no folder to back up to
        BackUpUsb usb = open(R.id.menu_usb_l);
        // The USB page shows an empty path here, and a backup to it reports a missing folder.
        assertEquals("", ((EditText) usb.findViewById(R.id.et_backup_path)).getText().toString());
        usb.findViewById(R.id.btn_backup_now).performClick();
        assertEquals("备份目录不存在，请检查备份目录", text(usb, R.id.tv_backup_result));

        // a backup folder that does not exist: upgrade from file has nothing to list
        ((EditText) sd.findViewById(R.id.et_backup_path)).setText(new File(folder.getRoot(), "none").getPath());
        // Pointing the SD page at a folder that doesn't exist makes the upgrade screen finish at
        // once with a toast.
        sd.findViewById(R.id.btn_backup_list).performClick();
        UpgradeFromFileList upgrade = open(R.id.upgrade_from_file_l);
        assertTrue(upgrade.isFinishing());
        assertEquals("备份目录不存在，请检查备份目录", ShadowToast.getTextOfLatestToast());

        // a date that is not one, and an end before the start
        setting.findViewById(R.id.transaction_data_l).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_data_start)).setText("昨天");
        dialog.findViewById(R.id.btn_data_start).performClick();
        // A start that isn't in yyyy-MM-dd form is refused straight away, without a wait.
        assertEquals("请按 年-月-日 填写开始和结束日期", text(dialog, R.id.tv_data_message));
        ((EditText) dialog.findViewById(R.id.et_data_start)).setText("2030-01-02");
        ((EditText) dialog.findViewById(R.id.et_data_end)).setText("2030-01-01");
        dialog.findViewById(R.id.btn_data_start).performClick();
        // An end before the start fails only after the press has been handled, hence the wait, and
        // the server never receives a transactions request.
        waitFor(() -> text(dialog, R.id.tv_data_message).startsWith("下载失败"));
        assertTrue(session.server.received("/api/sync/transactions").isEmpty());
    }
}
