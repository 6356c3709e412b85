/*
 * Shows an authorization dialog where the user picks an account and enters its password. The
 * constructor loads accounts from the local database, builds a picker over their names and
 * preselects the first entry, which is the shop's own account when one exists. The confirm button
 * encrypts the trimmed input, compares it with the selected account's stored password and reports
 * the outcome through the VerificationListener. The cancel button closes the dialog and reports
 * onCancel.
 */
package com.ixsalia.report.ui;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsalia.infrastructure.R;
import com.ixsalia.milestone.DatabaseHelper;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.dialog.AccountPickerDialog;
import com.ixsalia.ui.dialog.BaseDialog;
import com.ixsalia.ui.dialog.DialogHelper;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.encrypt.EncryptUtil;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * 功      能: 授权验证对话框
 */
public class PasswordVerificationDialog extends BaseDialog {
    /**
     * Accounts in picker order, so index i here matches accountNames[i] and the picker's item i.
     */
    ArrayList<Account> accounts;
    VerificationListener listener;
    private String[] accountNames;
    /**
     * The account whose password is checked; stays null when no accounts were loaded.
     */
    Account selectedAccount = null;
    Context context;
    EditText passwordEdit;
    TextView typeView;
    private AccountPickerDialog accountPicker;
    InputMethodManager inputMethodManager;
    public PasswordVerificationDialog(Context context) {
        super(context, R.layout.pos_authorization_verification_dialog);
        this.context = context;
        initView();
        // titleView, rootView and ownerContext are inherited fields.
        titleView= (TextView)rootView.findViewById(R.id.parameter).findViewById(R.id.title);
        passwordEdit = (EditText) findViewById(R.id.et_pwd);
        typeView = (TextView) findViewById(R.id.type);
        typeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                // accountPicker is assigned later in this constructor, and a click can only arrive
                // after construction, so it is set by then.
                accountPicker.show();
            }
        });

        passwordEdit.requestFocus();
        // Must run before the picker is built, since accountNames is passed to the picker's
        // constructor.
        loadAccounts();
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        accountPicker = new AccountPickerDialog<>(ownerContext, accountNames, new AccountPickerDialog.AccountSelectListener() {
            @Override
            public void onStateChanged(boolean b) {
                DialogHelper.onStateChanged(this, b);
            }

            @Override
            public void onSelected(int which) {
                passwordEdit.requestFocus();
                // After a pick, focus returns to the password field and the soft keyboard is
                // toggled.
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                // which indexes accounts and accountNames alike, because both share one order.
                selectedAccount = accounts.get(which);
                typeView.setText(accountNames[which]);
                accountPicker.setSelected(which);
            }
        });
        // The default is index 0. That is the shop account when queryShopAccount returned a row,
        // otherwise the first listed account. With no accounts, selectedAccount stays null and
        // verifyPassword only shows the account toast.
        if (accounts != null && accounts.size() > 0) {
            accountPicker.setSelected(0);
            selectedAccount = accounts.get(0);
            typeView.setText(accountNames[0]);
        }

        View view= rootView.findViewById(R.id.right_bottom);
        view.findViewById(R.id.canal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                PasswordVerificationDialog.this.cancel();
                listener.onCancel();
            }
        });

        view.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                verifyPassword();
            }
        });
    }

    private void verifyPassword() {
        // Surrounding whitespace is dropped, so input made only of spaces counts as empty.
        String pwd = passwordEdit.getText().toString().trim();

        if (StringUtil.isEmpty(pwd)) {
            String emptyTips = context.getResources().getString(R.string.l_empty_pass);
            com.ixsalia.util.common.ToastUtil.INSTANCE.showToast(context,TextUtils.isEmpty(emptyTips) ? "" : emptyTips);
            return;
        }
        try {
            // Stored passwords are compared in encrypted form, so the input goes through the same
            // EncryptUtil first. If the algorithm is unavailable, the exception is printed and pwd
            // keeps the trimmed text.
            pwd = EncryptUtil.encrypt(pwd);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // The encrypted input is compared with the account's stored password; with no account selected,
        // only a toast is shown.
        if (selectedAccount != null) {
            String accountPassword = selectedAccount.password;
            if (pwd.equals(accountPassword)) {
                // Dismissed before notifying, so the listener runs with the dialog already closed.
                dismiss();
                if (listener != null) {
                    listener.onVerified();
                }
            } else {
                // On a mismatch the dialog stays open for another try, and the listener is told of
                // each failure.
                ToastUtil.markError(passwordEdit);
                ToastUtil.show(R.string.l_loginAlertPasswordFeedback);
                if (listener != null) {
                    listener.onVerificationFailed();
                }
            }
        } else {
            ToastUtil.show(R.string.l_account);
        }

    }

    private void loadAccounts() {
        // Shop id comes from the "settings" preferences and falls back to "1" when unset.
        // parseLong below throws if the stored value is not numeric.
        String shopId = context.getSharedPreferences("settings", 0).getString("shop_id", "1");
        accounts = new ArrayList<>();
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        Cursor cursor = databaseHelper.queryAccounts(Long.parseLong(shopId));
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Columns are read by position: 0 is the name, 1 the password, 2 the phone.
                Account account = new Account(cursor.getString(0), cursor.getString(1));
                account.phone = cursor.getString(2);
                accounts.add(account);
            }
            cursor.close();
        }
        databaseHelper.closeDatabase();

        // The shop's own account is read after the list and inserted at index 0, so it heads the
        // picker. Only its first row is used.
        cursor = databaseHelper.queryShopAccount(shopId);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToNext();
            Account account = new Account(cursor.getString(0), cursor.getString(1));
            account.phone = cursor.getString(2);
            accounts.add(0, account);
        }
        if (cursor != null) {
            cursor.close();
        }
        databaseHelper.closeDatabase();

        // Built after both queries, so the names follow the final account order.
        accountNames = new String[accounts.size()];
        for (int i = 0; i < accounts.size(); i++) {
            accountNames[i] = accounts.get(i).name;
        }
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    @Override
    public void show() {
        super.show();
    }

    public void setVerificationListener(VerificationListener verificationListener) {
        listener = verificationListener;
    }
    /**
     * onVerified follows a match, onVerificationFailed follows each mismatch, and onCancel comes
     * from the cancel button. The first two are skipped when no listener is set.
     */
    public interface VerificationListener {
        void onVerified();

        void onVerificationFailed();

        void onCancel();
    }

    /**
     * 可授权的账号：名称、加密后的密码、手机号
     */
    static class Account {
        final String name;
        final String password;
        String phone;

        Account(String name, String password) {
            this.name = name;
            this.password = password;
        }
    }
}
