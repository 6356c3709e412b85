// Replaces libsuperuser's Shell (eu.chainfire.libsuperuser, not served here): an interactive shell
// process ("sh", or "su" where the device has it) started with Runtime.exec and closed with "exit".
package eu.chainfire.libsuperuser;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

public class Shell {
    private static final String TAG = "libsuperuser";

    public static class Builder {
        private String shell = "sh";
        private Handler handler;

        public Builder useSU() {
            shell = "su";
            return this;
        }

        /** The shell's output lines are reported on this handler's thread. */
        public Builder setHandler(Handler handler) {
            this.handler = handler;
            return this;
        }

        public Interactive open() {
            return new Interactive(shell, handler);
        }
    }

    public static class Interactive {
        private final String shell;
        private final Handler handler;
        private Process process;
        private OutputStream stdin;

        Interactive(String shell, Handler handler) {
            this.shell = shell;
            this.handler = handler;
            try {
                process = Runtime.getRuntime().exec(shell);
                stdin = process.getOutputStream();
                drain(process.getInputStream(), "stdout");
                drain(process.getErrorStream(), "stderr");
            } catch (IOException e) {
                // No such shell (a device without su): the shell stays closed.
                Log.w(TAG, "cannot start " + shell + ": " + e.getMessage());
                process = null;
            }
        }

        /** Ends the shell with "exit" and waits a little for it; one that hangs is killed. */
        public synchronized void close() {
            if (process == null) {
                return;
            }
            try {
                stdin.write("exit\n".getBytes(StandardCharsets.UTF_8));
                stdin.flush();
                stdin.close();
                if (!process.waitFor(5, TimeUnit.SECONDS)) {
                    process.destroy();
                }
            } catch (IOException e) {
                // The shell already ended and closed its input.
                process.destroy();
            } catch (InterruptedException e) {
                process.destroy();
                Thread.currentThread().interrupt();
            }
            process = null;
        }

        private void drain(InputStream stream, String name) {
            Thread thread = new Thread(() -> {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        report(name, line);
                    }
                } catch (IOException ignored) {
                    // The stream closes when the shell ends.
                }
            }, shell + "-" + name);
            thread.setDaemon(true);
            thread.start();
        }

        private void report(String name, String line) {
            Runnable log = () -> Log.d(TAG, "[" + shell + " " + name + "] " + line);
            if (handler != null) {
                handler.post(log);
            } else {
                log.run();
            }
        }
    }
}
