/*
 * Drives one reusable connect dialog for barcode scales. show() builds the dialog on first use and
 * refills it from the given entity each time. connect() validates the IP, writes the name and IP
 * into that entity, reports the start and tries the connection on a new thread, saving the scale
 * only if it connects. Delete only dismisses the dialog and reports; removal is left to the
 * listener.
 */
package com.ixsalia.setting.barcodescale.connect;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.ixsalia.rhodolite.R;
import com.ixsalia.setting.scale.entity.BarcodeScaleEntity;
import com.ixsalia.setting.scalesync.ScaleManager;
import com.ixsalia.ui.dialog.BaseDialog;
import com.ixsalia.util.common.ToastUtil;

/**
 * 连接一台条码秤：对话框里填名称和 IP，点连接后在后台试连，连上的秤保存下来。
 * 从列表点开的秤还可以删除。结果经 ConnectListener 告知（连接结果在后台线程上回调）。
 */
public class ScaleConnector {
    private final Context context;
    private final ConnectListener listener;
    private BaseDialog dialog;
    private EditText nameInput;
    private EditText ipInput;
    private View deleteButton;
    private BarcodeScaleEntity entity;

    public ScaleConnector(Context context, ConnectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void show(BarcodeScaleEntity entity, boolean fromItemClick) {
        this.entity = entity;
        // Views and click handlers are created once; later calls only refill the fields and reuse
        // them.
        if (dialog == null) {
            dialog = new BaseDialog(context, R.layout.dialog_scale_connect);
            nameInput = dialog.findViewById(R.id.scale_connect_name);
            ipInput = dialog.findViewById(R.id.scale_connect_ip);
            deleteButton = dialog.findViewById(R.id.scale_connect_delete);
            dialog.findViewById(R.id.scale_connect_cancel).setOnClickListener(v -> dialog.dismiss());
            dialog.findViewById(R.id.scale_connect_ok).setOnClickListener(v -> connect());
            deleteButton.setOnClickListener(v -> {
                dialog.dismiss();
                listener.onDelete();
            });
        }
        nameInput.setText(entity.getName());
        ipInput.setText(entity.getIp());
        deleteButton.setVisibility(fromItemClick ? View.VISIBLE : View.GONE);
        dialog.show();
    }

    private void connect() {
        String ip = ipInput.getText().toString().trim();
        // matches() requires the whole trimmed text to be an address, so any extra characters are
        // rejected.
        if (!Patterns.IP_ADDRESS.matcher(ip).matches()) {
            ToastUtil.instance.showToast(context, R.string.scale_connect_ip_invalid);
            return;
        }
        String name = nameInput.getText().toString().trim();
        // The entity is captured and changed before connecting, so it keeps the new name and IP
        // even when the attempt fails; a blank name falls back to the IP.
        final BarcodeScaleEntity target = entity;
        target.setName(TextUtils.isEmpty(name) ? ip : name);
        target.setIp(ip);
        dialog.dismiss();
        // onConnectStart runs on the calling thread, before the background attempt begins.
        listener.onConnectStart();
        new Thread(() -> {
            ScaleManager manager = ScaleManager.getInstance(context);
            if (manager.connect(target)) {
                manager.saveScale(target);
                listener.onConnectSuccess();
            } else {
                listener.onConnectFail();
            }
        }, "scale-connect").start();
    }

    public interface ConnectListener {
        void onConnectSuccess();

        void onConnectFail();

        void onConnectStart();

        void onDelete();
    }
}
