package com.ixsalia.pos.model;

import androidx.loader.content.AsyncTaskLoader;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.chaininventory.BpartnerChargeDocModel;
import com.ixsalia.db.preference.PosPreferenceManager;
import com.ixsalia.db.sync.OnlineSyncRequest;
import com.ixsalia.db.sync.OnlineSyncRespond;
import com.ixsalia.online.OnlineSyncClient;
import com.orhanobut.logger.Logger;

/**
 * Loader that sends one member's charge documents to the server at once and reports whether it
 * succeeded.
 */
public class PosMemberChargeModel$OnlineSyncTask extends AsyncTaskLoader<Boolean> {
    private String memberNo;

    @Override
    public Boolean loadInBackground() {
        OnlineSyncRequest.Builder syncRequest = new OnlineSyncRequest.Builder();
        BpartnerChargeDocModel bpartnerChargeDocModel = new BpartnerChargeDocModel(getContext());
        // The second argument is 1 when the app type is 0, and 2 for any other type.
        syncRequest.addData(bpartnerChargeDocModel.getSyncData(memberNo), RootApplication.getInstance().getAppType() == 0 ? 1 : 2);
        // The model is closed before the network call, and a new one is opened later for marking.
        bpartnerChargeDocModel.close();
        PosPreferenceManager preferenceManager = new PosPreferenceManager(getContext());
        syncRequest.setShopId(preferenceManager.getShopId());
        syncRequest.setUserName(preferenceManager.getUserName());
        syncRequest.setUserId(Long.parseLong(preferenceManager.getUserId()));
        preferenceManager.close();
        OnlineSyncClient instance = OnlineSyncClient.INSTANCE;
        try {
            OnlineSyncRespond respond = instance.sync(syncRequest.build());
            if (respond.success) {
                Logger.d("实时同步成功");
                BpartnerChargeDocModel bpartnerChargeDocModel1 = new BpartnerChargeDocModel(getContext());
                // Documents are marked synced only after a successful response. On failure or an
                // exception they stay unmarked and the loader returns false.
                bpartnerChargeDocModel1.markSynced(true, memberNo);
                bpartnerChargeDocModel1.close();
                return true;
            } else {
                Logger.d("实时同步失败" + respond.message);
            }
        } catch (Exception e) {
            Logger.d("实时同步失败" + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    protected PosMemberChargeModel$OnlineSyncTask() {
        super(null);
    }
}
