package com.ixsalia.print;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.ixsalia.db.chaininventory.ClothesAutoSaleSettings;
import com.ixsalia.db.entity.SizeGroup;
import com.ixsalia.entity.ProductDialogEntity;
import com.ixsalia.pos.industry.setting.MainSetting;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.product.models.ClothesSizeInfo;
import com.ixsalia.product.models.ColorInfo;
import com.ixsalia.product.models.SizeInfo;
import com.ixsalia.product.save.ProductSaver;
import com.ixsalia.rhodolite.Session;
import com.ixsalia.setting.SettingPages;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/** Test helper: the settings' 打印与设备 page opened from the POS screen, and what a label printer received. */
final class PrinterPage {
    private PrinterPage() {
    }

    /** A shirt style (black, size S, barcode 6901) saved as the clothes editor saves it. */
    static void addShirt() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        ClothesAutoSaleSettings settings = new ClothesAutoSaleSettings(activity);
        SizeInfo size = new SizeInfo("S", 7001, false, true, 7000);
        settings.createSizeInfo(new SizeGroup(7000, "上衣", Arrays.asList(size)), false);
        ColorInfo color = settings.getColorList().get(0);
        settings.close();
        ProductDialogEntity shirt = new ProductDialogEntity.Builder().productId("8000").barcode("6901").productName("衬衫")
                .stockPrice("10").costPrice("10").vipPrice("99").price("99").qty("5").type("500000").productStatus(600001)
                .clothesSizeInfos(Arrays.asList(new ClothesSizeInfo(color, size, 5))).parentProductId("8000").build();
        assertTrue(new ProductSaver(activity, null).uploadProducts(Arrays.asList(shirt), false).isSuccess());
    }

    /** Presses 设置 on the POS screen, then the page 打印与设备. */
    static MainSetting open(Session session) throws Exception {
        return SettingPages.open(session.openPos(), "打印与设备");
    }

    /** Taps a row of the page and returns the screen it opened. */
    static <T extends Activity> T row(MainSetting setting, int rowId) throws Exception {
        setting.findViewById(rowId).performClick();
        return Screens.follow(setting);
    }

    /** Presses the title bar's right-hand text (保存, 确定 …). */
    static void titleRight(Activity screen) {
        screen.findViewById(R.id.title_right_text).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Picks the item at position in the latest option dialog (AccountPickerDialog, SingleChoiceDialog). */
    static void pick(int position) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(com.ixsalia.infrastructure.R.id.ui_option_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    /** Taps the row at position of a recycler view, as a finger would (down and up at its middle). */
    static void tap(RecyclerView list, int position) {
        tap(list, position, View.NO_ID);
    }

    /** Taps a view inside the row at position of a recycler view (the row itself for NO_ID). */
    static void tap(RecyclerView list, int position, int childId) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        View row = list.getLayoutManager().findViewByPosition(position);
        View target = childId == View.NO_ID ? row : row.findViewById(childId);
        Rect bounds = new Rect();
        target.getDrawingRect(bounds);
        list.offsetDescendantRectToMyCoords(target, bounds);
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bounds.exactCenterX(), bounds.exactCenterY(), 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, bounds.exactCenterX(), bounds.exactCenterY(), 0));
        ShadowLooper.idleMainLooper();
    }

    /** Hands the result of a finished screen back to the screen that started it. */
    static void returnResult(Activity finished, Activity caller) {
        ShadowActivity result = Shadows.shadowOf(finished);
        assertTrue(finished.isFinishing());
        Shadows.shadowOf(caller).receiveResult(Shadows.shadowOf(caller).getNextStartedActivityForResult().intent,
                result.getResultCode(), result.getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** The Code 128 barcode in the first TSPL BITMAP of what a label printer received (bit 1 is white). */
    static String barcode(byte[] received) throws Exception {
        String text = new String(received, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("BITMAP ");
        String[] fields = text.substring(start + 7).split(",", 6);
        int widthBytes = Integer.parseInt(fields[2].trim());
        int height = Integer.parseInt(fields[3].trim());
        int data = start + 7 + fields[0].length() + fields[1].length() + fields[2].length() + fields[3].length() + fields[4].length() + 5;
        int[] pixels = new int[widthBytes * 8 * height];
        for (int i = 0; i < pixels.length; i++) {
            boolean white = (received[data + i / 8] & (0x80 >> (i % 8))) != 0;
            pixels[i] = white ? 0xFFFFFFFF : 0xFF000000;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, true);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.CODE_128));
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(widthBytes * 8, height, pixels))), hints).getText();
    }
}
