/*
 * Edits a shop's name, detailed address and contact on one screen, with WeshopInfoPresenter
 * deciding whether fields are valid, whether saving is allowed and whether anything changed.
 * onCreate inflates the content and title bar, creates the presenter, then sets labels and wires
 * the buttons. The presenter fills the fields through the setter callbacks, and both save paths go
 * through save(). Leaving with changes opens a confirm dialog that can exit, save then exit, or
 * stay.
 */
package com.ixsalia.pos.industry.weiorder;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.container.LabelValueContainer;
import com.ixsalia.ui.container.TitleBar;
import com.ixsalia.ui.container.ViewContainer;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.util.common.ToastUtil;

public class WeshopInfoActivity extends ActivityRoot implements WeshopInfoView{

    WeshopInfoPresenter presenter;
    WeshopInfoContent content;
    TitleBar titleBar;
    /**
     * Set to true only once save() has passed every check and is about to call presenter.save().
     * onSaveAndExit clears it before calling save() and reads it afterwards to decide whether to
     * finish.
     */
    private boolean saveAccepted;

    private void initViewStyle() {
        // The save button text comes from the com.ixsalia.db resources, while the other texts come
        // from this module's R.
        titleBar.titleText.setText(getString(R.string.pos_shop_setting));
        titleBar.saveButton.setText(getString(com.ixsalia.db.R.string.save));

        titleBar.extraText.setVisibility(View.GONE);
        content.shopNameLayout.label.get().setText(getString(R.string.pos_shop_info_name));
        content.addressLayout.label.get().setText(getString(R.string.pos_shop_info_address));
        content.contactLayout.label.get().setText(getString(R.string.pos_shop_info_contact));
        content.previewTitle.get().setText(getString(R.string.weshop_info_preview_title));
    }

    private void onButtonSaveClick() {
        save();
    }

    private void save() {
        // 检测输入信息
        if (!presenter.checkShopName(content.shopNameLayout.value.get().getText().toString())) {
            ToastUtil.instance.showToast(WeshopInfoActivity.this, R.string.shop_name_null);
            return;
        }
        if (!presenter.checkAddress(content.addressLayout.value.get().getText().toString())) {
            ToastUtil.instance.showToast(WeshopInfoActivity.this, R.string.shop_detailed_address_null);
            return;
        }
        if (!presenter.checkContact(content.contactLayout.value.get().getText().toString())) {
            ToastUtil.instance.showToast(WeshopInfoActivity.this, R.string.shop_contact_null);
            return;
        }

        // 检测是否允许保存
        if (!presenter.checkCanSave()) {
            return;
        }
        // The flag records that the checks passed, not how presenter.save() turns out.
        saveAccepted = true;
        presenter.save();
    }

    private void setListeners() {
        // Each listener records the click with TrackViewHelper before acting.
        titleBar.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                onButtonSaveClick();
            }
        });
        titleBar.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                // Routing the title-bar back button through onBackPressed gives it the same
                // unsaved-changes prompt as the system back key.
                onBackPressed();
            }
        });
    }

    private void showExitingDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this, new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onExit() {
                WeshopInfoActivity.this.finish();
            }

            @Override
            public void onSaveAndExit() {
                // Runs the same checks as the title-bar save; finish() is called after save()
                // returns, only when the checks passed.
                saveAccepted = false;
                save();
                if (saveAccepted) {
                    WeshopInfoActivity.this.finish();
                }
            }

            // Does nothing, so the user stays on the screen with the edits still in place.
            @Override
            public void onCancel() {

            }
        });
        dialog.setTitle(getString(com.ixsalia.db.R.string.pos_quit_save_hint_dialog_title));
        dialog.setMessage(getString(com.ixsalia.db.R.string.pos_quit_save_hint_dialog_msg));
        dialog.setPositiveText(getString(com.ixsalia.db.R.string.pos_quit_save_hint_dialog_sure));
        dialog.setNegativeText(getString(com.ixsalia.db.R.string.pos_quit_save_hint_dialog_cancel));
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Without changes the default back behaviour runs and the screen closes with no prompt.
        if (presenter.isModified()) {
            showExitingDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which WeshopInfoContent.inflate calls. Android rejects
        // window features requested after content is set.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        content = WeshopInfoContent.inflate(this);
        titleBar = TitleBar.create(this);

        // The setters below write into content's fields, so content must already be inflated
        // before the presenter is created and attached.
        presenter = new WeshopInfoPresenter(this);
        presenter.attachView(this);

        initViewStyle();
        setListeners();
    }

    @Override
    public void setContact(String contact) {
        content.contactLayout.value.get().setText(contact);
    }

    @Override
    public void setDetailedAddress(String detailedAddress) {
        content.addressLayout.value.get().setText(detailedAddress);
    }

    @Override
    public void setShopName(String shopName) {
        content.shopNameLayout.value.get().setText(shopName);
    }

    @Override
    public void hideProgress() {

    }

    @Override
    public void hideSaveProgress() {

    }

    @Override
    public boolean isAdd() {
        // Always reports false to the presenter.
        return false;
    }

    @Override
    public void loadFail() {

    }

    @Override
    public void loadSuccess() {

    }

    @Override
    public void setBusinessHours(String businessHours) {

    }

    @Override
    public void setCoverFigure(String coverFigure) {

    }

    @Override
    public void setOpenShop(boolean isOnline) {

    }

    @Override
    public void setShopinfo(String info) {

    }

    @Override
    public void showError(String msg) {

    }

    @Override
    public void showProgress() {

    }

    @Override
    public void showSaveProgress() {

    }

    /**
     * Holds the three label/value rows and the preview title, each bound by its view id in
     * activity_weshop_info.
     */
    public static class WeshopInfoContent extends ViewContainer<ViewGroup> {

        public LabelValueContainer shopNameLayout = new LabelValueContainer(R.id.layout_shop_name);
        public LabelValueContainer contactLayout = new LabelValueContainer(R.id.layout_contact);
        public LabelValueContainer addressLayout = new LabelValueContainer(R.id.layout_address);
        public ViewContainer<TextView> previewTitle = new ViewContainer<>(R.id.tv_preview_title);

        public WeshopInfoContent(int viewId) {
            super(viewId);
        }

        /**
         * Sets the inflated layout as the activity's content view. The returned container is keyed
         * to android.R.id.content but is initialised with the inflated root view.
         */
        public static WeshopInfoContent inflate(Activity activity) {
            View view = LayoutInflater.from(activity).inflate(R.layout.activity_weshop_info, null);
            activity.setContentView(view);
            WeshopInfoContent result = new WeshopInfoContent(android.R.id.content);
            result.init(view);
            return result;
        }
    }
}
