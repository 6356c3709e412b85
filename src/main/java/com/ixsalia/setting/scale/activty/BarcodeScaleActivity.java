/*
 * Hosts two fragments in one container, a scale list page and a barcode format page, switched by
 * two tab layouts. It routes the title bar's back, right and second-right buttons to whichever
 * fragment is showing. The fields current and currentFragment record the showing page, and
 * onFragmentReplaced is where they are set and where the title buttons and tab highlight follow
 * them. Leaving a page, by tab or by back, first asks an EditableFragment whether it has unsaved
 * changes. If so, a confirm dialog is shown instead: its cancel carries on with the navigation
 * with the check turned off, and its confirm only saves.
 */
package com.ixsalia.setting.scale.activty;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixsalia.db.R;
import com.ixsalia.setting.scale.fragment.BarcodeFormatSettingFragment;
import com.ixsalia.setting.scale.fragment.BarcodeScaleListFragment;
import com.ixsalia.setting.barcodescale.contract.EditableFragment;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.FragmentRoot;
import com.ixsalia.ui.ViewFinder;
import com.ixsalia.ui.container.TitleBar;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.util.AppLog;
import com.orhanobut.logger.Logger;

public class BarcodeScaleActivity extends ActivityRoot {

    /** 退出界面的标志 */
    private static final int EXIT = -1;

    /**
     * No page yet; the first replaceFragment from this state adds a fragment instead of replacing
     * one.
     */
    private static final int FRAGMENT_NONE = 0;
    private static final int FRAGMENT_SETTING = 1;
    private static final int FRAGMENT_BARCODE_STYLE = 2;

    ContentViews content;
    TitleBar titleBar;
    FragmentManager fragmentManager;
    /**
     * Index of the showing page; replaceFragment compares against it, so tapping the tab of the
     * page already shown does nothing.
     */
    int current = FRAGMENT_NONE;
    /**
     * Fragment for current; stays null until the first onFragmentReplaced and is the only target
     * the title buttons delegate to.
     */
    Fragment currentFragment = null;

    /**
     * Finishes at once unless the showing page is an EditableFragment with changes; then the exit
     * waits on the dialog, where cancel finishes and confirm saves and stays.
     */
    @Override
    public void onBackPressed() {
        if (current == FRAGMENT_NONE) {
            finish();
            return;
        }

        if (currentFragment == null || !(currentFragment instanceof EditableFragment)) {
            finish();
            return;
        }

        final EditableFragment fragment = (EditableFragment) currentFragment;
        if (fragment.isChanged()) {
            //数据改变;弹出提示框
            showExitingDialog(fragment, EXIT);
        } else {
            //数据没有改变退出
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature has to be requested before content is set, which ContentViews.inflate
        // does on the next line; requesting it afterwards throws.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        content = ContentViews.inflate(this);
        titleBar = TitleBar.from(this);
        fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragment in the
        // container, so only a fresh start adds the list page; a restored fragment is just
        // re-registered below.
        Fragment restored = fragmentManager.findFragmentById(content.fragmentContainer.getId());
        if (restored == null) {
            replaceFragment(FRAGMENT_SETTING);
        }

        // setupViews runs after the fresh-start replaceFragment and writes the list-page texts
        // again; the restored branches come after it so a restored format page ends with the save
        // label and the add button hidden.
        setupViews();
        if (restored instanceof BarcodeFormatSettingFragment) {
            onFragmentReplaced(FRAGMENT_BARCODE_STYLE, restored);
        } else if (restored != null) {
            onFragmentReplaced(FRAGMENT_SETTING, restored);
        }
        // Listeners are attached last, once the views and the current page are in place.
        setListeners();
    }

    private void setListeners() {
        titleBar.backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                TrackViewHelper.trackViewOnClick(view);
                onBackPressed();
            }
        });

        titleBar.rightButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                TrackViewHelper.trackViewOnClick(view);
                // On a page that is not an EditableFragment the right button does nothing.
                if (currentFragment instanceof EditableFragment) {
                    ((EditableFragment) currentFragment).onRightButtonClick(titleBar);
                }
            }
        });

        titleBar.rightSecondButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                TrackViewHelper.trackViewOnClick(view);
                onAddClicked();
            }
        });

        content.usingLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                TrackViewHelper.trackViewOnClick(view);
                replaceFragment(FRAGMENT_SETTING);
            }
        });

        content.barcodeStyleLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                TrackViewHelper.trackViewOnClick(view);
                replaceFragment(FRAGMENT_BARCODE_STYLE);
            }
        });
    }

    private void setupViews() {
        titleBar.titleView.setText(com.ixsalia.rhodolite.R.string.pos_barcode_setting);

        titleBar.rightButton.setText(com.ixsalia.rhodolite.R.string.pos_title_refresh);
        titleBar.rightSecondButton.setText(com.ixsalia.rhodolite.R.string.pos_title_add);

        titleBar.rightSecondButton.setVisibility(View.VISIBLE);
        titleBar.rightButton.setVisibility(View.VISIBLE);
    }

    /**
     * Delegates the second-right (add) button to the showing page; the format page hides that
     * button in onFragmentReplaced, so in practice this reaches the list page.
     */
    private void onAddClicked() {
        Fragment currentFragment = this.currentFragment;
        if (currentFragment instanceof EditableFragment) {
            ((EditableFragment) currentFragment).onRightSecondButtonClick(titleBar);
        }
    }

    private void replaceFragment(int index) {
        replaceFragment(index, true);
    }

    /**
     * Same index returns at once, and an unknown index logs and returns before any transaction.
     * From no page the fragment is added; otherwise it replaces the showing one, unless
     * checkEditableFragment is true and the showing page reports changes, in which case the dialog
     * opens with index as its target and nothing else changes. Example: on the list page with no
     * edits, tapping the format tab replaces it and sets current to 2; with edits the dialog opens
     * and current stays 1.
     */
    private void replaceFragment(int index, boolean checkEditableFragment) {
        if (index == current) {
            return;
        }

        boolean doIt = true;
        FragmentRoot newFragment = null;
        switch (index) {
            case FRAGMENT_SETTING:
                newFragment = new BarcodeScaleListFragment();
                break;

            case FRAGMENT_BARCODE_STYLE:
                newFragment = new BarcodeFormatSettingFragment();
                break;
        }

        if (newFragment == null) {
            Logger.e("create fragment failed?");
            return;
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        switch (current) {
            case FRAGMENT_NONE:
                transaction.add(content.fragmentContainer.getId(), newFragment);
                break;

            case FRAGMENT_SETTING:
            case FRAGMENT_BARCODE_STYLE:
                // False only on the dialog's cancel path, so discarding edits goes straight to the
                // new page instead of reopening the dialog.
                if(checkEditableFragment)
                {
                    if (currentFragment instanceof EditableFragment &&
                            ((EditableFragment) currentFragment).isChanged()) {
                        AppLog.log("change", "isChanged=" + ((EditableFragment) currentFragment).isChanged());
                        AppLog.log("change", "currentFragment=" + currentFragment.toString());
                        //数据改变;弹出提示框
                        showExitingDialog((EditableFragment) currentFragment, index);
                        // Page state is left as is; the dialog's cancel calls back here with the
                        // check off.
                        doIt = false;
                    } else {
                        transaction.replace(content.fragmentContainer.getId(), newFragment);
                    }
                }
                else {
                    transaction.replace(content.fragmentContainer.getId(), newFragment);
                }

                break;

            // Reached only if current holds a value other than the three page constants.
            default:
                Logger.e("Wrong argument: %d", index);
                doIt = false;
                break;
        }

        // Committed even when nothing was put into it, in the dialog and default cases.
        transaction.commit();

        if(doIt)
        {
            onFragmentReplaced(index, newFragment);
        }
    }

    /**
     * Records index and fragment as the showing page and sets the title buttons and tab highlight
     * to match: the list page shows refresh and add, the format page shows save and hides add. Any
     * other index only updates the two fields.
     */
    private void onFragmentReplaced(int index, Fragment newFragment) {
        current = index;
        currentFragment = newFragment;
        switch (current) {
            case FRAGMENT_SETTING:
                titleBar.rightSecondButton.setVisibility(View.VISIBLE);
                titleBar.rightButton.setVisibility(View.VISIBLE);
                titleBar.rightButton.setText(com.ixsalia.rhodolite.R.string.pos_title_refresh);
                titleBar.rightSecondButton.setText(com.ixsalia.rhodolite.R.string.pos_title_add);
                content.usingLayout.setSelected(true);
                content.barcodeStyleLayout.setSelected(false);
                break;

            case FRAGMENT_BARCODE_STYLE:
                titleBar.rightButton.setText(R.string.save);

                titleBar.rightButton.setVisibility(View.VISIBLE);
                titleBar.rightSecondButton.setVisibility(View.GONE);
                content.usingLayout.setSelected(false);
                content.barcodeStyleLayout.setSelected(true);
                break;
        }
    }

    /**
     * Holds the two tab layouts and the fragment container found in the inflated layout; the
     * container's id is what every transaction and the restore lookup in onCreate use.
     */
    public static class ContentViews {
        public ViewGroup usingLayout;
        public ViewGroup barcodeStyleLayout;
        public ViewGroup fragmentContainer;

        public ContentViews(View activity) {
            usingLayout = (ViewGroup) ViewFinder.find(activity, com.ixsalia.rhodolite.R.id.layout_using);
            barcodeStyleLayout = (ViewGroup) ViewFinder.find(activity, com.ixsalia.rhodolite.R.id.layout_barcode_style);
            fragmentContainer = (ViewGroup) ViewFinder.find(activity, com.ixsalia.rhodolite.R.id.fragment_barcode_container);
        }

        public static ContentViews inflate(Activity activity)
        {
            // Inflated with no parent and then set as content, so the holder built next finds its
            // views in that same root.
            View view = LayoutInflater.from(activity).
                    inflate(com.ixsalia.rhodolite.R.layout.activity_barcode_scale, null);
            activity.setContentView(view);
            return new ContentViews(view);
        }
    }

    /**
     * 弹出退出界面的确认Dialog
     */
    private void showExitingDialog(final EditableFragment fragment, final int targetPage) {
        // Confirm saves through the fragment and stays on the page without retrying the
        // navigation. Cancel drops the edits by moving on: a positive targetPage goes to that page
        // with the change check off, EXIT finishes, and any other value is only logged.
        ConfirmDialog dialog = new ConfirmDialog(this, new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                fragment.save();
            }

            @Override
            public void onCancel() {
                if (targetPage > 0) {
                    replaceFragment(targetPage, false);
                } else if (targetPage == EXIT) {
                    finish();
                } else {
                    Logger.e("wrong argument %d", targetPage);
                }
            }

            @Override
            public void onClose() {

            }
        });
        dialog.setTitleText(getString(R.string.pos_quit_save_hint_dialog_title));
        dialog.setMessageText(getString(R.string.pos_quit_save_hint_dialog_msg));
        dialog.setConfirmText(getString(R.string.pos_quit_save_hint_dialog_sure));
        dialog.setCancelText(getString(R.string.pos_quit_save_hint_dialog_cancel));
        dialog.show();
    }
}
