/*
 * Popup panel for typing a barcode with an on-screen number pad and two tabs, one for items with a
 * barcode and one for items without. The constructor sizes the window, hides the layout's own
 * product input, sends tab clicks to onClick and wires the keys to the supplied keypad listener.
 * That listener writes into the scanInput field passed in from outside. The tab state lives in
 * haveBarcodeSelected: toggleTab flips it and updates both tabs' selected states together, and
 * onClick reports each tab click to the BarcodeTabListener when one is set.
 */
package com.ixsalia.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixsalia.pos.KeypadClickListener;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.dialog.BasePopupWindow;
import com.ixsalia.ui.edittext.ScanClearEditText;
import com.ixsalia.util.DensityUtil;
import com.ixsalia.util.StringUtil;

public class ScanInputPopup extends BasePopupWindow implements View.OnClickListener {
    private View contentView;
    private ScanClearEditText scanInput;
    /**
     * True means the with-barcode tab is selected. It starts true to match the selected state that
     * bindTabs gives that tab.
     */
    private boolean haveBarcodeSelected = true;
    private TextView haveBarcodeTab;
    private TextView noBarcodeTab;

    private BarcodeTabListener listener;

    public ScanInputPopup(Context context, KeypadClickListener keypadClickListener, ScanClearEditText scanInput) {
        super(context);
        this.scanInput = scanInput;
        // Inflated with a null parent; the fixed height and width set below size the popup.
        contentView = LayoutInflater.from(context).inflate(R.layout.include_scan, null);
        //设置高度
        this.setHeight(DensityUtil.dp2px(context, 342f));
        //设置宽度
        this.setWidth(DensityUtil.dp2px(context, 301f));
        //设置显示视图
        this.setContentView(contentView);

        this.setOutsideTouchable(false);

        bindTabs();
        // The layout's own product input and its divider are hidden, because typed keys go to the
        // scanInput field supplied by the caller.
        ScanClearEditText productInput = (ScanClearEditText) contentView.findViewById(R.id.etProductInput);
        contentView.findViewById(R.id.vLine1).setVisibility(View.GONE);
        productInput.setVisibility(View.GONE);

        bindNumberPad(contentView, keypadClickListener);
        setBackgroundDrawable(context.getResources().getDrawable(R.drawable.ic_popwindow_bg_left_top));
    }

    /**
     * The listener tells keys apart by their "ixsalia_number_*" tags, not by view IDs.
     */
    private void bindNumberPad(View contentView, KeypadClickListener keypadClickListener) {
        Button key7 = ((Button) contentView.findViewById(com.ixsalia.db.R.id.btnPosPayNumber7));
        key7.setTag("ixsalia_number_7");
        Button key8 = ((Button) contentView.findViewById(com.ixsalia.db.R.id.btnPosPayNumber8));
        key8.setTag("ixsalia_number_8");
        Button key9 = ((Button) contentView.findViewById(com.ixsalia.db.R.id.btnPosPayNumber9));
        key9.setTag("ixsalia_number_9");

        Button key4 = ((Button) contentView.findViewById(com.ixsalia.db.R.id.btnPosPayNumber4));
        key4.setTag("ixsalia_number_4");
        Button key5 = ((Button) contentView.findViewById(com.ixsalia.db.R.id.btnPosPayNumber5));
        key5.setTag("ixsalia_number_5");
        Button key6 = ((Button) contentView.findViewById(com.ixsalia.db.R.id.btnPosPayNumber6));
        key6.setTag("ixsalia_number_6");

        Button key1 = ((Button) contentView.findViewById(com.ixsalia.db.R.id.btnPosPayNumber1));
        key1.setTag("ixsalia_number_1");
        Button key2 = ((Button) contentView.findViewById(com.ixsalia.db.R.id.btnPosPayNumber2));
        key2.setTag("ixsalia_number_2");
        Button key3 = ((Button) contentView.findViewById(com.ixsalia.db.R.id.btnPosPayNumber3));
        key3.setTag("ixsalia_number_3");

        Button key0 = ((Button) contentView.findViewById(com.ixsalia.db.R.id.btnPosPayNumber0));
        key0.setTag("ixsalia_number_0");

        Button keyDot = (Button) contentView.findViewById(com.ixsalia.db.R.id.btnPosPayNumberDot);
        keyDot.setTag("ixsalia_number_dot");

        View keyBack = contentView.findViewById(com.ixsalia.db.R.id.btnPosPayNumberBack);
        keyBack.setTag("ixsalia_number_back");

        // Keys 2 to 9 show the digit with its letter group below it in smaller grey text (size
        // 12). Keys 0, 1, dot and back keep the text from the layout.
        key2.setText(StringUtil.styleSubText("2\nABC", "ABC", 12, 0xff999999));
        key3.setText(StringUtil.styleSubText("3\nDEF", "DEF", 12, 0xff999999));
        key4.setText(StringUtil.styleSubText("4\nGHI", "GHI", 12, 0xff999999));
        key5.setText(StringUtil.styleSubText("5\nJKL", "JKL", 12, 0xff999999));
        key6.setText(StringUtil.styleSubText("6\nMNO", "MNO", 12, 0xff999999));
        key7.setText(StringUtil.styleSubText("7\nPQRS", "PQRS", 12, 0xff999999));
        key8.setText(StringUtil.styleSubText("8\nTUV", "TUV", 12, 0xff999999));
        key9.setText(StringUtil.styleSubText("9\nWXYZ", "WXYZ", 12, 0xff999999));

        // The input target is set before any key gets the listener, so the first key press already
        // has a field to edit. One listener serves all twelve keys.
        keypadClickListener.setInputView(scanInput);
        key7.setOnClickListener(keypadClickListener);
        key8.setOnClickListener(keypadClickListener);
        key9.setOnClickListener(keypadClickListener);
        key4.setOnClickListener(keypadClickListener);
        key5.setOnClickListener(keypadClickListener);
        key6.setOnClickListener(keypadClickListener);
        key1.setOnClickListener(keypadClickListener);
        key2.setOnClickListener(keypadClickListener);
        key3.setOnClickListener(keypadClickListener);
        key0.setOnClickListener(keypadClickListener);
        keyDot.setOnClickListener(keypadClickListener);
        keyBack.setOnClickListener(keypadClickListener);
    }

    private void bindTabs() {
        haveBarcodeTab = (TextView) contentView.findViewById(R.id.tvHaveBarcode);
        // Only the with-barcode tab is marked selected here. The no-barcode tab gets its selected
        // state on the first toggleTab.
        haveBarcodeTab.setSelected(true);
        noBarcodeTab = (TextView) contentView.findViewById(R.id.tvNoBarcode);
        haveBarcodeTab.setOnClickListener(this);
        noBarcodeTab.setOnClickListener(this);
        // The product input row is hidden here as well.
        contentView.findViewById(R.id.ll_ProductInput).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // The click is passed to the tracking helper before the tab logic runs.
        TrackViewHelper.trackViewOnClick(v);
        int id = v.getId();
        // A tab click flips the selection only when the clicked tab is not already selected.
        if (id == R.id.tvHaveBarcode) {
            if (!haveBarcodeSelected) {
                toggleTab();
            }
            // The listener is called on every click of this tab, even when the tab was already
            // selected.
            if (null != listener) {
                listener.onHaveBarcodeSelected(haveBarcodeTab);
            }
        } else if (id == R.id.tvNoBarcode) {
            if (haveBarcodeSelected) {
                toggleTab();
            }
            if (null != listener) {
                listener.onNoBarcodeSelected(noBarcodeTab);
            }
        }
    }

    /**
     * Flips the state without telling the listener, so a caller outside this class changes the
     * tabs silently. For example, from the starting state one call leaves no-barcode selected and
     * with-barcode cleared.
     */
    public void toggleTab() {
        haveBarcodeSelected = !haveBarcodeSelected;
        haveBarcodeTab.setSelected(haveBarcodeSelected);
        noBarcodeTab.setSelected(!haveBarcodeSelected);
    }

    /**
     * Called after the clicked tab has been selected, with the tab that was clicked.
     */
    interface BarcodeTabListener {
        void onHaveBarcodeSelected(TextView textView);
        void onNoBarcodeSelected(TextView textView);
    }
}
