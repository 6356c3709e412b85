/*
 * Shows a fixed-size popup with an on-screen keypad whose presses edit an externally supplied
 * ScanClearEditText. The constructor inflates the stock scan layout and hides that layout's own
 * product input. It then wires the keypad: each key gets a string tag and the same
 * KeypadClickListener, which is first bound to the supplied input. Keypresses therefore change the
 * caller's field rather than anything inside the popup.
 */
package com.ixsalia.product;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.ixsalia.pos.KeypadClickListener;
import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.dialog.BasePopupWindow;
import com.ixsalia.ui.edittext.ScanClearEditText;
import com.ixsalia.util.DisplayUtil;
import com.ixsalia.util.StringUtil;

public class StockScanDialog extends BasePopupWindow {

    /**
     * Must be assigned before setupKeypad runs, because setupKeypad binds the listener to this
     * field; assigning it afterwards would bind null.
     */
    private ScanClearEditText scanInput;

    public StockScanDialog(Context context, KeypadClickListener keypadClickListener, ScanClearEditText input) {
        super(context);
        scanInput = input;
        View contentView = LayoutInflater.from(context).inflate(R.layout.include_stock_manage_scan,null);
        // The 301 by 350 dp size is converted to pixels, so the popup keeps the same physical size
        // across screen densities.
        setHeight(DisplayUtil.dipToPx(context, 350.0F));
        setWidth(DisplayUtil.dipToPx(context, 301.0F));
        setContentView(contentView);
        setOutsideTouchable(false);
        ScanClearEditText etProductInput = contentView.findViewById(R.id.etProductInput);
        // Hidden so that the supplied field is the only entry target the keypad drives.
        etProductInput.setVisibility(View.GONE);
        setupKeypad(contentView,keypadClickListener);
        setBackgroundDrawable(context.getResources().getDrawable(R.drawable.ic_main_toast));
    }

    // Tags the keypad buttons, labels the letter keys and routes all clicks to the listener bound to the scan input
    private void setupKeypad(View view ,KeypadClickListener keypadClickListener) {
        // Keypad ids come from the com.ixsalia.db resources, not this module's R.
        Button Button7 = (Button)view.findViewById(com.ixsalia.db.R.id.btnPosPayNumber7);
        // Each key gets a distinct tag of the form ixsalia_number_ plus its key, which the shared
        // listener can read from the clicked view to tell the keys apart.
        Button7.setTag("ixsalia_number_7");
        Button Button8 = (Button)view.findViewById(com.ixsalia.db.R.id.btnPosPayNumber8);
        Button8.setTag("ixsalia_number_8");
        Button Button9 = (Button)view.findViewById(com.ixsalia.db.R.id.btnPosPayNumber9);
        Button9.setTag("ixsalia_number_9");
        Button Button4 = (Button)view.findViewById(com.ixsalia.db.R.id.btnPosPayNumber4);
        Button4.setTag("ixsalia_number_4");
        Button mButtonSeparator5 = (Button)view.findViewById(com.ixsalia.db.R.id.btnPosPayNumber5);
        mButtonSeparator5.setTag("ixsalia_number_5");
        Button mButtonSeparator6 = (Button)view.findViewById(com.ixsalia.db.R.id.btnPosPayNumber6);
        mButtonSeparator6.setTag("ixsalia_number_6");
        Button mButtonSeparator1 = (Button)view.findViewById(com.ixsalia.db.R.id.btnPosPayNumber1);
        mButtonSeparator1.setTag("ixsalia_number_1");
        Button Button2 = (Button)view.findViewById(com.ixsalia.db.R.id.btnPosPayNumber2);
        Button2.setTag("ixsalia_number_2");
        Button Button3 = (Button)view.findViewById(com.ixsalia.db.R.id.btnPosPayNumber3);
        Button3.setTag("ixsalia_number_3");
        Button mButtonSeparator0 = (Button)view.findViewById(com.ixsalia.db.R.id.btnPosPayNumber0);
        mButtonSeparator0.setTag("ixsalia_number_0");
        Button mButtonSeparatorDot = (Button)view.findViewById(com.ixsalia.db.R.id.btnPosPayNumberDot);
        mButtonSeparatorDot.setTag("ixsalia_number_dot");
        // Back is fetched as a plain View, not a Button, so it is tagged and wired but never
        // relabelled.
        View keypadBack = (View) view.findViewById(com.ixsalia.db.R.id.btnPosPayNumberBack);
        keypadBack.setTag("ixsalia_number_back");

        // Keys 2 to 9 show the digit with their letters on a second line, and only the letter part
        // is styled at size 12 in grey; keys 1, 0 and dot are not relabelled here.
        Button2.setText(StringUtil.styledText("2\nABC","ABC",12,0xff999999));
        Button3.setText(StringUtil.styledText("3\nDEF","DEF",12,0xff999999));
        Button4.setText(StringUtil.styledText("4\nGHI","GHI",12,0xff999999));
        mButtonSeparator5.setText(StringUtil.styledText("5\nJKL","JKL",12,0xff999999));
        mButtonSeparator6.setText(StringUtil.styledText("6\nMNO","MNO",12,0xff999999));
        Button7.setText(StringUtil.styledText("7\nPQRS","PQRS",12,0xff999999));
        Button8.setText(StringUtil.styledText("8\nTUV","TUV",12,0xff999999));
        Button9.setText(StringUtil.styledText("9\nWXYZ","WXYZ",12,0xff999999));

        // The listener instance comes from the caller, so after this call it writes into this
        // input for every view it is attached to.
        keypadClickListener.bindInput(scanInput);

        // A single listener instance handles all twelve keys: the digits 0 to 9, dot and back.
        Button7.setOnClickListener(keypadClickListener);
        Button8.setOnClickListener(keypadClickListener);
        Button9.setOnClickListener(keypadClickListener);
        Button4.setOnClickListener(keypadClickListener);
        mButtonSeparator5.setOnClickListener(keypadClickListener);
        mButtonSeparator6.setOnClickListener(keypadClickListener);
        mButtonSeparator1.setOnClickListener(keypadClickListener);
        Button2.setOnClickListener(keypadClickListener);
        Button3.setOnClickListener(keypadClickListener);
        mButtonSeparator0.setOnClickListener(keypadClickListener);
        mButtonSeparatorDot.setOnClickListener(keypadClickListener);
        keypadBack.setOnClickListener(keypadClickListener);
    }
}
