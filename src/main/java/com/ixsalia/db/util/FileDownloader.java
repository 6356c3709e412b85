/*
 * Downloads a URL, resolved through NetworkConfigurator and fetched with its shared OkHttp client,
 * into a sibling ".part" file, and only then replaces the target. The target is touched only after
 * the whole body has been written. Progress goes to the optional listener as whole percentages,
 * only when the value changes, and a final 100 is sent after the move. The call blocks while the
 * download runs.
 */
package com.ixsalia.db.util;

import com.ixsalia.util.network.NetworkConfigurator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 把网络文件下载到本地
 */
public final class FileDownloader {

    /**
     * 下载进度
     */
    public interface ProgressListener {
        /**
         * @param progress 0 到 100；服务器未给出长度时为 -1
         */
        void onProgress(int progress);
    }

    private FileDownloader() {
    }

    /**
     * 下载到 target，先写入同目录的临时文件，完整后再换成目标文件
     */
    public static void download(File target, String url, ProgressListener listener) throws IOException {
        Request request = new Request.Builder().url(NetworkConfigurator.INSTANCE.absoluteUrl(url)).get().build();
        File parent = target.getAbsoluteFile().getParentFile();
        // Creates any missing parent directories, and fails only if they cannot be created.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        File partial = new File(target.getAbsolutePath() + ".part");
        try (Response response = NetworkConfigurator.INSTANCE.getClient().newCall(request).execute()) {
            ResponseBody body = response.body();
            // A non-2xx status or a missing body throws before the .part file is opened.
            if (!response.isSuccessful() || body == null) {
                throw new IOException("download failed: HTTP " + response.code());
            }
            long total = body.contentLength();
            long done = 0;
            // Starts at -2, a value the listener never receives, so the first chunk always
            // reports, even when it reports -1 for an unknown length.
            int lastProgress = -2;
            try (InputStream input = body.byteStream(); OutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    done += read;
                    // Multiplying before dividing keeps integer precision: 512 of 2048 bytes gives
                    // 25. With no length (total -1) every chunk gives -1, so the listener hears -1
                    // only once.
                    int progress = total > 0 ? (int) (done * 100 / total) : -1;
                    if (listener != null && progress != lastProgress) {
                        lastProgress = progress;
                        listener.onProgress(progress);
                    }
                }
            }
        } catch (IOException e) {
            // Only an IOException removes the partial file; the target has not been touched at
            // this point.
            partial.delete();
            throw e;
        }
        // The old target is deleted before the rename. If the rename then fails, the old target is
        // already gone and the .part file remains.
        if (target.exists() && !target.delete()) {
            throw new IOException("cannot replace " + target);
        }
        if (!partial.renameTo(target)) {
            throw new IOException("cannot move download to " + target);
        }
        if (listener != null) {
            // Sent even when the size was unknown, so listeners can treat 100 as completion.
            listener.onProgress(100);
        }
    }
}
