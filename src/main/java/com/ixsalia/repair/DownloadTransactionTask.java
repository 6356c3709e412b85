/*
 * Downloads a named range of transactions on a background thread and relays the downloader's
 * progress to a listener. onPreExecute reports the start, registers a receiver for the
 * "download_transaction" action and builds the downloader to broadcast on that same action.
 * doInBackground checks the range and starts the download. Each broadcast runs pollStatus, which
 * copies the progress fields and reports progress, completion or failure, tearing down the
 * receiver and downloader at the end. A range that fails the check is reported from onPostExecute
 * instead.
 */
package com.ixsalia.repair;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.ixsalia.db.sync.SyncProgessMessage;
import com.ixsalia.sync.download.TransactionDownloader;

public class DownloadTransactionTask extends AsyncTask<Void, Boolean, Boolean> {
    public int status = 0;
    public int resultCode = 0;
    public int errorCode = 0;
    public String message;

    private TransactionDownloader syncer;
    private Context context;
    private TransactionReceiver receiver;
    private ProgressListener listener;

    private DownloadRange request;

    public DownloadTransactionTask(Context context, DownloadRange request) {
        // The application context is kept so that registering and unregistering the receiver act
        // on the same context.
        this.context = context.getApplicationContext();
        this.request = request;
    }

    private void setUpSyncer() {
        syncer = new TransactionDownloader(context);
        syncer.setListener(() -> {
        });
        syncer.getProgress().setActive(true);
        // This action must match the receiver's filter, or pollStatus is never triggered.
        syncer.getProgress().setBroadcastAction("download_transaction");
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        receiver = new TransactionReceiver();
        filter.addAction("download_transaction");
        context.registerReceiver(receiver, filter);
    }

    private void cleanUp() {
        if (listener != null) {
            listener.onFinish(SyncProgessMessage.STATUS_END);
        }

        syncer.getProgress().setActive(false);

        if (syncer != null) {
            syncer.close();
        }

        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.onStart(SyncProgessMessage.STATUS_START);
        }
        // The receiver is registered before the downloader exists, and pollStatus returns early
        // while syncer is null.
        registerReceiver();
        setUpSyncer();
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // A null or empty name, or an end not above start (start 100, end 100), skips the
        // download; true only means download was called, and the outcome arrives through
        // broadcasts.
        if (!TextUtils.isEmpty(request.name) && request.end > request.start) {
            syncer.download(request.name, request.start, request.end);
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        // Only the rejected-range path acts here; successful downloads are reported by pollStatus.
        if (!aBoolean && listener != null) {
            cleanUp();
            listener.onFailure("");
        }
    }

    // Reads the downloader's current state and forwards it to the listener.
    private synchronized void pollStatus() {
        if (syncer == null) return;

        status = syncer.getProgress().getStatus();
        resultCode = syncer.getProgress().getResultCode();
        errorCode = syncer.getProgress().getErrorCode();
        message = syncer.getProgress().getMessage();

        // Statuses above STATUS_END produce no callback.
        if (status > SyncProgessMessage.STATUS_END) {
            return;
        }

        // STATUS_START is skipped here because onPreExecute already reported the start.
        if (status != SyncProgessMessage.STATUS_START) {
            if (status == SyncProgessMessage.STATUS_END) {
                cleanUp();
                // A result code of 1 reports completion and 0 reports failure with the error code
                // as text, such as 7 becoming "7"; any other code ends with cleanup alone.
                if (1 == resultCode && listener != null) {
                    listener.onComplete();
                } else if (0 == resultCode && listener != null) {
                    listener.onFailure("" + errorCode);
                }
            } else {
                if (listener != null) {
                    listener.onProgress(status, message);
                }
            }
        }
    }

    private class TransactionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("download_transaction")) {
                pollStatus();
            }
        }
    }

    /**
     * onStart and onFinish receive SyncProgessMessage status constants, and onProgress receives
     * the current status and message.
     */
    public interface ProgressListener {
        void onComplete();
        void onProgress(int progressType, String message);
        void onStart(int progressType);
        void onFinish(int progressType);
        void onFailure(String errorCode);
    }

    /**
     * The fields are package-private and read directly by doInBackground.
     */
    static class DownloadRange {
        long start;
        long end;
        String name;

        DownloadRange(String name, long start, long end) {
            this.name = name;
            this.start = start;
            this.end = end;
        }
    }

    public static class DownloadRangeBuilder {
        private String name;
        private long end;
        private long start;

        public DownloadRangeBuilder withName(String name) {
            this.name = name;
            return this;
        }

        public DownloadRangeBuilder withStart(long start) {
            this.start = start;
            return this;
        }

        public DownloadRangeBuilder withEnd(long end) {
            this.end = end;
            return this;
        }

        /**
         * Unset fields keep their defaults, so a builder given only a name yields start 0 and end
         * 0, which doInBackground rejects.
         */
        public DownloadRange build() {
            return new DownloadRange(name, start, end);
        }
    }
}
