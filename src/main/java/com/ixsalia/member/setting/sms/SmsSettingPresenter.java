/*
 * Loads, edits and saves SMS settings for a SmsSettingView. loadSettings reads a snapshot from
 * MemberRankDiscountManager into lastSettings and clones it into currentSettings. The setters edit
 * currentSettings, and applySettingsToView pushes it to the view. saveSettings writes
 * currentSettings; on success it copies it back into lastSettings, and on failure it restores
 * currentSettings from lastSettings. The setters and getCount dereference currentSettings, so a
 * load must complete first.
 */
package com.ixsalia.member.setting.sms;

import android.content.Context;
import android.os.AsyncTask;

import com.ixsalia.member.setting.MemberRankDiscountManager;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.common.ToastUtil;
import com.ixsalia.vip.R;

public class SmsSettingPresenter {

    private Context context;
    private SmsSettingView view;
    /**
     * Baseline from the last load or successful save, restored after a failed save;
     * currentSettings is a clone of it holding unsaved edits.
     */
    SmsSettings lastSettings;
    SmsSettings currentSettings;

    public SmsSettingPresenter(Context context, SmsSettingView view) {
        this.context = context;
        this.view = view;
    }

    public void setOptionD(boolean checked) {
        currentSettings.optionD = checked;
    }

    public void setOptionC(boolean checked) {
        currentSettings.optionC = checked;
    }

    public void setOptionB(boolean checked) {
        currentSettings.optionB = checked;
    }

    public void setCount(int count) {
        currentSettings.count = count;
    }

    public int getCount() {
        return currentSettings.count;
    }

    public void setOptionA(boolean checked) {
        currentSettings.optionA = checked;
    }

    /**
     * Pushes every field of currentSettings to the view; used after a load and after a failed save
     * reverts the edits.
     */
    public void applySettingsToView() {
        view.setOptionD(currentSettings.optionD);
        view.setOptionC(currentSettings.optionC);
        view.setOptionB(currentSettings.optionB);
        view.setOptionA(currentSettings.optionA);
        view.setCount(currentSettings.count);
    }

    public void saveSettings() {
        new SaveTask().execute();
    }

    /**
     * Returns false in every case, without looking at lastSettings or currentSettings.
     */
    public boolean canSave() {
        return false;
    }

    /** 读取设置 */
    private class LoadTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            MemberRankDiscountManager sm = MemberRankDiscountManager.getInstance();
            lastSettings = sm.loadSmsSettings();
            if (lastSettings == null) {
                return false;
            } else {
                currentSettings = lastSettings.clone();
                return true;
            }
        }

        @Override
        protected void onPreExecute() {
            view.showProgress();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // When view.isAdd() returns false, no view method is called, though the fields keep
            // whatever doInBackground set.
            if(!view.isAdd()){
                return;
            }
            // Exceptions from hiding the progress are swallowed so the result is still applied.
            try {
                view.hideProgress();
            } catch (Exception e) {
            }
            if (result) {
                view.loadSuccess();
                applySettingsToView();
            } else {
                view.loadFail();
                lastSettings = new SmsSettings();
                currentSettings = lastSettings.clone();
                applySettingsToView();
            }
        }
    }

    /** 保存设置 */
    public class SaveTask extends AsyncTask<Void, Void, Boolean> {
        boolean networkAvailable = false;

        @Override
        protected void onPreExecute() {
            // The network check runs on the main thread before the background work, and shows a
            // toast when offline.
            view.showSaveProgress();
            networkAvailable = checkNetwork();
        }

        private boolean checkNetwork() {
            if (!NetworkUtil.isNetworkAvailable(context)) {
                ToastUtil.instance.showToast(context, context.getString(R.string.please_check_network));
                return false;
            }
            return true;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Without network the save is skipped and the result is false.
            if (networkAvailable) {
                MemberRankDiscountManager manager = MemberRankDiscountManager.getInstance();
                if(manager.saveSmsSettings(currentSettings)){
                    return true;
                }
                return false;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(!view.isAdd()){
                return;
            }
            try{
                view.hideSaveProgress();
            }catch (Exception e){
            }

            // An offline attempt ends here: the checkNetwork toast is the only message, and the
            // edits in currentSettings are kept rather than reverted.
            if(!networkAvailable){
                return;
            }

            if (result) {
                // The saved state becomes the new baseline for later reverts; both the success and
                // failure texts are reported through showError.
                lastSettings = currentSettings.clone();
                view.showError(context.getString(R.string.save_success));
            } else {
                view.showError(context.getString(R.string.save_settings_failed));
                // 保存失败则恢复原来的设置
                currentSettings = lastSettings.clone();
                applySettingsToView();
            }
        }
    }

    public void loadSettings() {
        new LoadTask().execute();
    }
}
