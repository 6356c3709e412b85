/*
 * Shows a top-aligned dialog where the user enters a quantity and picks a reason from a drop-down
 * list, then hands both to a ReasonListener. The caller supplies the layout, the starting quantity
 * text and the listener, and showDialog resets the quantity each time it opens. The reason list
 * comes from a string array with two entries removed. Before submit sends the chosen reason, its
 * popup row is mapped back to its index in the full array. The listener's return value decides
 * whether the dialog closes.
 */
package com.ixsalia.product.clothessize;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixsalia.db.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.util.DensityUtil;
import com.ixsalia.util.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CheckProductReasonDialog extends Dialog implements View.OnClickListener {
    private EditText quantityEdit;
    private TextView reasonText, cancelButton, saveButton,qtyText;
    private String[] reasons;
    /**
     * Index into the full reason array, not the popup list; it stays 0 until a reason is picked,
     * so submit sends "0" by default.
     */
    private int selectedIndex;
    private ReasonListener listener;
    private Context context;
    private PopupWindow reasonPopup;
    /**
     * Quantity text written into the edit field on each showDialog.
     */
    private String initialText;

    /**
     * The caller's layout may leave out the reason field, so reasonText is null-checked before it
     * gets a listener; the window spans the display width and full height from the top.
     */
    public CheckProductReasonDialog(Context ct, String qty, int layout) {
        super(ct, R.style.pos_dialog);
        context = ct;
        initialText = qty;
        setContentView(View.inflate(context, layout, null), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        window.setGravity(Gravity.TOP);
        Display d = window.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = d.getWidth();
        lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        quantityEdit = (EditText) findViewById(com.ixsalia.rhodolite.R.id.et_qty);
        cancelButton = (TextView) findViewById(R.id.btn_cancel);
        qtyText = (TextView) findViewById(com.ixsalia.vip.R.id.tv_qty);
        saveButton = (TextView) findViewById(com.ixsalia.meituan.R.id.btn_save);
        reasonText = (TextView) findViewById(com.ixsalia.rhodolite.R.id.et_reason);
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        if (reasonText != null) {
            reasonText.setOnClickListener(this);
        }
        getWindow().setWindowAnimations(R.style.dialog_top);//添加动画
    }

    @Override
    public void cancel() {
        // Hides the soft keyboard through the decor view's token, when the window has one, before
        // cancelling.
        View contentView = getWindow().peekDecorView();
        if (contentView != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
        }
        super.cancel();
    }

    @Override
    public void onClick(View v) {
        TrackViewHelper.trackViewOnClick(v);
        switch (v.getId()) {
            case com.ixsalia.meituan.R.id.btn_save:
                submit();
                break;
            case R.id.btn_cancel:
                cancel();
                break;
            case com.ixsalia.rhodolite.R.id.et_reason:
                showReasonPopup();
                break;
            default:
                break;
        }
    }

    private ListAdapter createReasonAdapter() {
        // Runs on every popup opening, so the array is read and filtered again each time.
        reasons = context.getResources().getStringArray(com.ixsalia.rhodolite.R.array.check_product_reason);
        List<String> list = new ArrayList<>();
        list.addAll(Arrays.asList(reasons));
        // Removes original index 1; the next removal works on the shortened list, so index 6 there
        // is original index 7, and the array needs at least eight entries.
        list.remove(1);
        list.remove(6);
        reasons = list.toArray(new String[list.size()]);
        // 48 dp per row, so five rows exactly fill the 240 dp cap used in showReasonPopup.
        final int itemHeight = (int) DensityUtil.dpToPx(context, 48);

        return new BaseAdapter() {

            private TextView createItemView() {
                TextView textView = new TextView(context);
                textView.setHeight(itemHeight);
                textView.setTextSize(20);
                textView.setTextColor(context.getResources().getColor(R.color.pos_retail_text_black));
                textView.setBackgroundResource(R.drawable.setting_button_selector_white);
                textView.setGravity(Gravity.CENTER);
                return textView;
            }

            @Override
            public int getCount() {
                return reasons.length;
            }

            @Override
            public Object getItem(int position) {
                return reasons[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows keep their styling and only get new text, plus a tag holding the
                // position.
                if (convertView == null) {
                    convertView = createItemView();
                }
                convertView.setTag(position);
                ((TextView) convertView).setText(reasons[position]);
                return convertView;
            }
        };
    }

    /**
     * Blank input goes to onEmptyInput. Otherwise the listener gets the quantity and the reason
     * index as strings and closes the dialog by returning true. Example: quantity "3" with popup
     * row 6 chosen sends {"3", "8"}.
     */
    private void submit() {
        saveButton.setClickable(false);
        String qty = quantityEdit.getText().toString().trim();

        if (TextUtils.isEmpty(qty)) {
            listener.onEmptyInput();
            saveButton.setClickable(true);
            return;
        }
        if (listener != null) {
            if (listener.onSubmit(new String[]{qty, selectedIndex + ""})) {
                cancel();
            }
        }
        // Runs whether or not the dialog closed, so a refused submit leaves save usable.
        saveButton.setClickable(true);
    }

    /**
     * The popup is built once and reused; its own cancel button dismisses it, and passing true
     * makes it focusable while open.
     */
    private void showReasonPopup() {
        ToastUtil.hideKeyboard(context, getCurrentFocus());
        if (reasonPopup == null) {
            View view = View.inflate(context, com.ixsalia.rhodolite.R.layout.producttype_window, null);
            view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    TrackViewHelper.trackViewOnClick(v);
                    reasonPopup.dismiss();
                }
            });
            reasonPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            reasonPopup.setBackgroundDrawable(new ColorDrawable(
                    Color.TRANSPARENT));
            reasonPopup.setAnimationStyle(R.style.PopupAnimation);
        }

        ListView typeListView = (ListView) reasonPopup.getContentView().findViewById(com.ixsalia.rhodolite.R.id.lvType);

        // The item listener and the adapter are set again on every opening.
        typeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TrackViewHelper.trackViewOnClick(parent, view, position);
                reasonText.setText(reasons[position]);
                // Position 0 stays 0. Positions 1 to 5 are shifted up by one to account for the
                // entry removed at index 1, so position 2 becomes 3. Position 6 onward is shifted
                // up by two to also account for the original entry 7 removed second.
                selectedIndex = position > 0 ? (position < 6 ? position + 1 : position + 2) : position;
                reasonPopup.dismiss();
            }
        });
        ListAdapter adapter = createReasonAdapter();
        // More than five reasons caps the list at 240 dp, five rows at 48 dp each, and the
        // remaining rows scroll.
        if (adapter.getCount() > 5) {
            typeListView.getLayoutParams().height = (int) DensityUtil.dpToPx(context, 240);
        } else {
            typeListView.getLayoutParams().height = (int) DensityUtil.dpToPx(context, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        typeListView.setAdapter(adapter);
        // Drops down just below the reason field.
        reasonPopup.showAsDropDown(findViewById(com.ixsalia.rhodolite.R.id.et_reason));
    }

    /**
     * Restores the initial quantity each time, discarding anything typed before an earlier close.
     */
    public void showDialog() {
        quantityEdit.setText(initialText);
        quantityEdit.requestFocus();
        show();
    }
    /**
     * Writes to the separate quantity label, not to the edit field that submit reads.
     */
    public void showQty(String  qty){
        qtyText.setText(qty);
    }

    public void setListener(ReasonListener listener) {
        this.listener = listener;
    }

    /**
     * onSubmit returns true to close the dialog; onEmptyInput is called instead when the trimmed
     * quantity is blank.
     */
    public interface ReasonListener {
        boolean onSubmit(String[] qty_reason);

        void onEmptyInput();
    }
}
