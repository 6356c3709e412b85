/*
 * Sends carriage-return/line-feed separated text commands to a TCP host and gathers the text
 * replies, keeping one Socket per calling thread in a ThreadLocal. clientSendMessage reuses or
 * opens the thread's socket, then passes the command lines to sendLines, which writes each line in
 * GB2312 and polls for a reply for up to 350 ms. When a message has more than two lines,
 * findUnanswered compares the reply against each line's key, the unanswered lines are sent once
 * more, and the ones still unanswered go to the callback. The socket is closed at the end of each
 * call, so the next call opens a new one. formatMAC turns a reply into a dash-separated hex
 * string.
 */
package com.ixsalia.setting.scale.util;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.orhanobut.logger.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public enum TcpUtil {
    INSTANCE;

    private static final String TAG = TcpUtil.class.getSimpleName();
    /**
     * Each thread sees only its own socket. connect and clientSendMessage replace it when it is
     * missing, not connected, closed or has its output shut down.
     */
    private ThreadLocal<Socket> socketThreadLocal = new ThreadLocal<Socket>();

    /**
     * 查找未回复指令集合
     */
    @NonNull
    private List<String> findUnanswered(String[] array, String response) {
        List<String> resList = new ArrayList<>();
        // The last four lines are never checked or returned: with six lines, only indexes 0 and 1
        // are compared. A line's key is characters 1 to 8, lowercased, and it counts as answered
        // if it equals any trimmed reply line. A line shorter than nine characters makes substring
        // throw.
        for (int i = 0; i < array.length - 4; i++) {
            boolean isEqual = false;
            for (String s : response.split("\r\n")) {
                if (array[i].substring(1, 9).toLowerCase().equals(s.trim())) {
                    isEqual = true;
                    break;
                }
            }
            if (!isEqual) {
                resList.add(array[i]);
            }
        }
        return resList;
    }


    /**
     * 格式化MAC地址
     */
    public static String formatMAC(String response) {
        String result = "";
        if (response != null) {
            String[] split = response.split("\r\n");
            // Returns "" for null input or a reply with fewer than three lines.
            if (split.length > 2) {
                String macStr = split[2];
                macStr = macStr.replace("MAC", "");
                StringBuilder temp = new StringBuilder();
                // Element 0 of the split, the text before the first tab, is skipped. Each later
                // part is parsed as a decimal number and written as two-digit lowercase hex. For
                // example, "MAC\t1\t2\t255" becomes "01-02-ff". A part that is not a number throws
                // NumberFormatException.
                String[] macParts = macStr.split("\t");
                for (int i = 1; i < macParts.length; i++) {
                    temp.append(i == macParts.length - 1 ? String.format(Locale.ROOT, "%02x", Integer.parseInt(macParts[i])) : String
                            .format(Locale.ROOT, "%02x", Integer.parseInt(macParts[i])) + "-");
                }
                result = temp.toString();
            }
        }
        return result;
    }


    /**
     * 发送一串命令
     */
    public String clientSendMessage(int ableId, String host, int port, String sendMessage, int connectTimeOut, @Nullable ClientCallback clientCallback, final boolean needResponse, int tryCount) {
        boolean isSuccess = false;
        StringBuilder response = new StringBuilder();
        Socket socket = null;
        OutputStream out = null;
        List<String> failedList = null;
        String result = null;
        // The body runs only once; the break below jumps to finally, and the method then returns
        // null.
        do {
            try {
                socket = socketThreadLocal.get();
                //是否可以连接
                if (socket == null || !socket.isConnected() || socket.isClosed() || socket.isOutputShutdown()) {
                    // onError is called only after the last attempt fails by timeout or refusal.
                    // Other IOExceptions from connect leave the loop and reach the outer catch.
                    for (int i = 0; i < tryCount; i++) {
                        Logger.d("TcpUtil" + "try " + i);
                        socket = new Socket();
                        try {
                            InetSocketAddress socketAddress = new InetSocketAddress(host, port);
                            socket.connect(socketAddress, connectTimeOut);
                            Logger.d(TAG + "ip" + host + ":" + port + "connect success");
                        } catch (SocketTimeoutException e1) {
                            if (i == tryCount - 1 && clientCallback != null) {
                                clientCallback.onError(ableId);
                            }
                            e1.printStackTrace();
                        } catch (ConnectException e) {
                            Logger.d(TAG + "connect failed");
                            if (i == tryCount - 1 && clientCallback != null) {
                                clientCallback.onError(ableId);
                            }
                        }
                        if (!socket.isConnected()) {
                            continue;
                        }
                        break;
                    }
                }
                //是否已经建立连接
                if (socket == null || !socket.isConnected() || socket.isClosed() || socket.isOutputShutdown()) {
                    break;
                }
                socketThreadLocal.set(socket);
                socket.setReceiveBufferSize(1024);
                socket.setSendBufferSize(1024);
                socket.setTcpNoDelay(true);
                out = socket.getOutputStream();
                String[] s;
                if (sendMessage.contains("\r\n")) {
                    s = sendMessage.split("\r\n");
                } else {
                    s = new String[1];
                    s[0] = sendMessage;
                }
                response = new StringBuilder();
                Logger.d("TcpUtil" + host + "arrayMessage:length" + s.length);
                isSuccess = sendLines(s, out, needResponse, socket, response, host);
                Logger.d("TcpUtil" + host + "response:" + response.toString());
                // Only messages of more than two lines get one resend pass for the unanswered
                // lines. failedList is computed again afterwards, so it holds what is still
                // unanswered. For shorter messages it stays null.
                if (s.length > 2) {
                    List<String> strings = findUnanswered(s, response.toString());
                    Log.d(TAG, host + "failedList:" + strings.toString());
                    if (strings.size() > 0) {
                        String[] unansweredLines = strings.toArray(new String[strings.size()]);
                        isSuccess = sendLines(unansweredLines, out, needResponse, socket, response, host);
                    }
                    failedList = findUnanswered(s, response.toString());
                }
                // Set only when no exception occurred; otherwise the method returns null.
                result = response.toString();
            } catch (UnknownHostException e) {
                e.printStackTrace();
                if (clientCallback != null) {
                    clientCallback.onError(ableId);
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (clientCallback != null) {
                    clientCallback.onError(ableId);
                }
            } finally {
                // Callbacks are called in a fixed order after the socket closes: onSuccess if
                // isSuccess is true, then onFinish, then onFail. onFail is called even on success,
                // possibly with a null list.
                try {
                    if (socket != null) {
                        socket.close();
                        Logger.d("TcpUtil" + "Client:Socket closed");
                    }
                    if (out != null) {
                        out.close();
                    }
                    if (clientCallback != null && isSuccess) {
                        clientCallback.onSuccess(ableId);
                    }
                    if (clientCallback != null) {
                        clientCallback.onFinish(ableId);
                    }
                    if (clientCallback != null) {
                        clientCallback.onFail(failedList);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } while (false);

        return result;
    }

    /**
     * 建立连接
     */
    public boolean connect(String host, int port, int connectTimeOut) {
        // The new socket is stored and then closed in finally. The result is true if the connect
        // did not throw, and a later clientSendMessage sees a closed socket and opens its own.
        Socket socket = socketThreadLocal.get();
        boolean isSuccess = true;
        if (socket == null || !socket.isConnected() || socket.isClosed() || socket.isOutputShutdown()) {
            socket = new Socket();
            try {
                InetSocketAddress socketAddress = new InetSocketAddress(host, port);
                socket.connect(socketAddress, connectTimeOut);
                socketThreadLocal.set(socket);
            } catch (IOException e) {
                isSuccess = false;
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return isSuccess;
    }

    /**
     * 逐行发送命令
     */
    private boolean sendLines(String[] s, OutputStream out, boolean needResponse, Socket socket, StringBuilder response, String ip) {
        // isSuccess is overwritten for each line, so the result reflects only the last line sent.
        // An IOException on one line does not stop the later lines.
        boolean isSuccess = false;
        for (int i = 0; i < s.length; i++) {
            String message = s[i];
            Log.d(TAG, ip + "send:" + message);
            try {
                // The CRLF stripped by the split in clientSendMessage is added back before
                // encoding.
                byte[] bytes = (message + "\r\n").getBytes("GB2312");
                ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
                // Writes the bytes in chunks of at most 1024, matching the send buffer size set by
                // the caller.
                while (bis.available() > 0) {
                    byte[] buf;
                    int size = Math.min(1024, bis.available());
                    buf = new byte[size];
                    bis.read(buf);
                    out.write(buf);
                }
                out.flush();
                // Reads a reply when the caller asked for one, or always for messages of more than
                // two lines, because findUnanswered needs their replies.
                if (needResponse || s.length > 2) {
                    StringBuilder responseString = new StringBuilder();
                    boolean isReading = true;
                    long startTime = System.currentTimeMillis();
                    // Polls available() without blocking, so the loop spins until a stop condition
                    // is met. Each chunk is added both to the shared response, which
                    // findUnanswered checks, and to responseString, which holds only this line's
                    // reply.
                    while (isReading) {
                        long now = System.currentTimeMillis();
                        InputStream socketInputStream = socket.getInputStream();
                        int available = socketInputStream.available();
                        String responseList = null;
                        if (available > 0) {
                            Log.d(TAG, ip + "read:start" + available);
                            byte[] buf = new byte[available];
                            socketInputStream.read(buf);
                            responseList = new String(buf, "GB2312");
                            response.append(responseList);
                            responseString.append(responseList);
                        }

                        if (!TextUtils.isEmpty(responseList)) {
                            // In multi-line messages, lines before the last four keep reading
                            // until this line's reply has at least 11 characters. Any other line
                            // stops at the first non-empty chunk.
                            if (s.length > 2 && i < s.length - 4) {
                                if (responseString.length() >= 11) {
                                    Log.d(TAG, ip + "sendMessage :" + "+" + i + " response " + responseString);
                                    isReading = false;
                                }

                            } else {
                                isReading = false;
                            }
                        }

                        // Each line waits at most about 350 ms from its send. After that, reading
                        // stops whatever has arrived.
                        if ((now - startTime) > 350L) {
                            //超时
                            Log.e(TAG, "(" + now + "-" + startTime + ")" + ip + i + " receivedList " + message);
                            isReading = false;
                        }
                    }
                }
                isSuccess = true;
            } catch (IOException e) {
                e.printStackTrace();
                isSuccess = false;
            }
        }
        return isSuccess;
    }

    /**
     * The ableId given to clientSendMessage is passed back unchanged to onSuccess, onFinish and
     * onError. onFail receives the lines still unanswered, or null.
     */
    public static interface ClientCallback {
        void onSuccess(int ableId);

        void onFinish(int ableId);

        void onError(int ableId);

        void onFail(List<String> failedList);
    }
}
