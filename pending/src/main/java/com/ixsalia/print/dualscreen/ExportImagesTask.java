/*
 * Copies a list of product image entries into a per-shop folder under the public Pictures
 * directory, writing them in parallel and reporting percent progress and the final outcome through
 * ExportCallback. doInBackground builds the list and the target folder, then queues one save job
 * per entry on a fixed pool. The jobs share an atomic counter, and the job whose increment equals
 * the list size reports success. The AsyncTask result and the pre and post hooks carry nothing.
 */
package com.ixsalia.print.dualscreen;

import android.os.AsyncTask;
import android.os.Environment;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.util.FileUtil;
import com.ixsalia.log.TrackLogger;
import com.ixsalia.main.ShopSyncHelper;
import com.ixsalia.util.OperationResult;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Saves each entry from sumSalesVolumesById under Pictures, in dualscreen_ plus the shop id. The
 * outcome reaches ExportCallback only; doInBackground always returns null.
 */
public class ExportImagesTask extends AsyncTask<String, Integer, OperationResult> {
    /**
     * Called from pool threads while saving, and from the task's background thread when the list
     * is empty, so callers that touch the UI must switch threads themselves.
     */
    private ExportCallback callback;

    public ExportImagesTask(ExportCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public OperationResult doInBackground(String... strings) {
        try {
            ArrayList<SizeSelection> list = ShopSyncHelper.sumSalesVolumesById(LQKConfiguration.getInstance().getProductList());
            // incrementAndGet hands each job a distinct value from 1 to the list size, so only one
            // job sees the final count.
            final AtomicInteger saveCount = new AtomicInteger(0);
            // Up to ten files are written at once.
            ExecutorService pool = Executors.newFixedThreadPool(10);
            // Only the path is formed here; the folder is made below the first time it is missing.
            File saveDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    + File.separator + "dualscreen_" + RootApplication.getDbHelper().getShopId());
            // A null or empty list reports 100 and success at once.
            if (list != null && list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    SizeSelection info = list.get(i);
                    final File outFile = new File(saveDir, info.getFileName());
                    // Done on this thread before the job is queued, so the parallel jobs never
                    // create folders themselves.
                    if (!outFile.getParentFile().exists()) {
                        outFile.getParentFile().mkdirs();
                    }
                    // Callbacks from here run on pool threads, not on the main thread.
                    pool.execute(() -> {
                        try {
                            // 单个文件保存失败时仍计入进度
                            try {
                                FileUtil.save(outFile, info.getContent());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            int done = saveCount.incrementAndGet();
                            // Example: 3 of 8 done gives (3/8)*100 = 37.5, cast to 37.
                            int progress = (int) (((double) done / (double) list.size()) * 100);
                            callback.onProgress(progress);
                            // Success is reported when the counter reaches the list size.
                            if (done == list.size()) {
                                callback.onResult(new OperationResult(true, 0, ""));
                            }
                        } catch (Exception e) {
                            TrackLogger.trackException(e);
                            e.printStackTrace();
                            callback.onResult(new OperationResult(false, 0, ""));
                        }
                    });
                }
            } else {
                callback.onProgress(100);
                callback.onResult(new OperationResult(true, 0, ""));
            }
            // shutdown stops new submissions but does not wait, so doInBackground returns while
            // saves may still be running.
            pool.shutdown();
        } catch (Exception e) {
            TrackLogger.trackException(e);
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onPostExecute(OperationResult operationResult) {
    }

    public interface ExportCallback {
        void onProgress(int progress);

        void onResult(OperationResult result);
    }
}
