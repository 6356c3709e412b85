/*
 * Robolectric tests of the receipt settings screen reached from the settings page. One test edits
 * the footer, the width and the barcode option, checks the live preview, and saves. It then rings
 * up a cash sale so that the text sent to a receipt printer can be checked against the saved
 * settings. The other test checks the back button: with nothing changed the screen closes at once,
 * while unsaved edits raise a dialog whose negative choice closes the screen and leaves the stored
 * footer as it was.
 */
package com.ixsalia.print;

import static com.ixsalia.main.PosScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsalia.main.PosActivity;
import com.ixsalia.main.PosScreen;
import com.ixsalia.main.SettlementDialog;
import com.ixsalia.print.model.PrinterInfo;
import com.ixsalia.print.usage.ReceiptSettingsStore;
import com.ixsalia.print.usage.receipt.ReceiptPreviewActivity;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;
import com.ixsalia.ui.container.CheckContainer;
import com.ixsalia.ui.container.EditContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** 小票打印设置: what is changed shows in the preview, and once saved the next sale's receipt follows it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiptSettingsTest {
    Session session;

    @Before
    public void logIn() throws Exception {
        session = Session.logIn();
    }

    @After
    public void close() {
        session.close();
    }

    /**
     * Binds an EditContainer to the row found by its id and returns the EditText it holds, so a
     * test can read or set a row's text without knowing the row's inner layout.
     */
    private static EditText edit(ReceiptPreviewActivity screen, int rowId) {
        EditContainer row = new EditContainer(rowId);
        row.init(screen.findViewById(rowId));
        return row.editText.getView();
    }

    /**
     * Same as edit, but for a checkbox row; the returned button is clicked to toggle the option.
     */
    private static CompoundButton check(ReceiptPreviewActivity screen, int rowId) {
        CheckContainer row = new CheckContainer(rowId);
        row.init(screen.findViewById(rowId));
        return row.checkBox.getView();
    }

    @Test
    public void savedSettingsShapeThePreviewAndTheNextSaleReceipt() throws Exception {
        PosScreen.addProduct(1001, "可乐", "3.5", "20");
        // The try-with-resources closes the receipt printer at the end even if an assertion fails,
        // and the printer has to be open before the sale so that printer.text() has the printed
        // receipt.
        try (PosScreen.Printer printer = new PosScreen.Printer("收银台", PrinterInfo.USAGE_RECEIPT)) {
            ReceiptPreviewActivity screen = PrinterPage.row(PrinterPage.open(session), R.id.usage_receipt);
            TextView preview = screen.findViewById(R.id.tv_preview);
            // the header is the registered shop's name
            assertEquals("小林服装店", edit(screen, com.ixsalia.meituan.R.id.layout_header).getText().toString());
            edit(screen, R.id.layout_footer).setText("七天无理由退换");
            screen.findViewById(R.id.layout_width).performClick();
            // Picks the second entry, index 1, from the width list opened by the tap above.
            PrinterPage.pick(1);
            check(screen, R.id.layout_barcode).performClick();
            String text = preview.getText().toString();
            assertTrue(text, text.contains("小林服装店") && text.contains("七天无理由退换") && text.contains("6900000000001"));
            // Builds a run of 48 dashes: 48 NUL chars, each replaced with '-'.
            assertTrue(text, text.contains(new String(new char[48]).replace('\0', '-')));
            Screens.shot(screen, "receipt-settings");
            // Saves through the title bar's right action; the sale below is meant to follow only
            // settings that were saved.
            PrinterPage.titleRight(screen);

            PosActivity pos = session.openPos();
            PosScreen.tapProduct(pos, "可乐");
            SettlementDialog settlement = PosScreen.openSettlement(pos);
            PosScreen.pay(settlement, "现金", "5");
            PosScreen.confirm(settlement);
            // Printing may finish after confirm returns, so the test polls until the new footer
            // appears before reading the full text.
            waitFor(() -> printer.text().contains("七天无理由退换"));
            String receipt = printer.text();
            // The stored default footer, which starts with 谢谢惠顾, must be gone now that the new
            // footer replaced it.
            assertTrue(receipt, receipt.contains("小林服装店") && receipt.contains("691001") && !receipt.contains("谢谢惠顾"));
            assertTrue(receipt, receipt.contains(new String(new char[48]).replace('\0', '-')));
        }
    }

    @Test
    public void leavingWithUnsavedChangesAsksAndDiscardingKeepsTheStoredSettings() throws Exception {
        ReceiptPreviewActivity screen = PrinterPage.row(PrinterPage.open(session), R.id.usage_receipt);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());

        screen = PrinterPage.row(PrinterPage.open(session), R.id.usage_receipt);
        edit(screen, R.id.layout_footer).setText("不保存的底部文字");
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(com.ixsalia.infrastructure.R.id.dialog_negative).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("谢谢惠顾，欢迎再次光临！", ReceiptSettingsStore.getInstance(RuntimeEnvironment.getApplication()).load().getBottom());
    }
}
