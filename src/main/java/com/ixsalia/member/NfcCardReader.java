/*
 * Reads a member card number from an NFC tag while the owning activity is in front. The
 * constructor builds what foreground dispatch needs: the default adapter, a single-top pending
 * intent back to the same activity class, and the tag and tech filters. card keeps the adapter
 * only while NFC is enabled, and release clears it. readCardNo turns the tag UID carried by a
 * delivered intent into a ten-digit decimal string through toCardNo.
 */
package com.ixsalia.member;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.os.Build;

import androidx.annotation.Nullable;

/**
 * NFC 刷会员卡：界面在前台时接收 NFC 标签，卡号为标签的 UID。
 * <p>
 * 使用方在 onResume / onPause 中用 {@link #nfcAdapter} 开关前台分发（参数为下面几个字段），
 * 在 onNewIntent 中用 {@link #readCardNo(Intent)} 取卡号。
 */
public class NfcCardReader {
    @Nullable
    public final NfcAdapter nfcAdapter;
    /**
     * 可以刷卡时为设备的 NFC 适配器；设备没有 NFC、NFC 未打开或已 release 时为 null
     */
    @Nullable
    public NfcAdapter card;
    public final PendingIntent pendingIntent;
    public final IntentFilter[] intentFilters;
    public final String[][] techLists;

    public NfcCardReader(Activity activity) {
        nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        card = nfcAdapter != null && nfcAdapter.isEnabled() ? nfcAdapter : null;
        // Single top sends a tag for the running activity to its onNewIntent instead of starting a
        // new instance.
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // From Android 12 a pending intent must declare its mutability, and the NFC system adds
        // the tag extras to this intent, so it is made mutable.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        pendingIntent = PendingIntent.getActivity(activity, 0, intent, flags);
        intentFilters = new IntentFilter[]{
                new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
                new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)
        };
        // Each inner array names one technology, so a tag with any one of them matches.
        techLists = new String[][]{
                new String[]{NfcA.class.getName()},
                new String[]{MifareClassic.class.getName()},
                new String[]{MifareUltralight.class.getName()},
                new String[]{IsoDep.class.getName()}
        };
    }

    /**
     * 不再刷卡
     */
    public void release() {
        card = null;
    }

    /**
     * 标签的卡号：UID 按低位在前读成无符号整数，补足 10 位十进制，与 USB 读卡器读出的卡号一致。
     * 意图中没有标签时返回 null。
     */
    @Nullable
    public static String readCardNo(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null || tag.getId() == null) {
            return null;
        }
        return toCardNo(tag.getId());
    }

    static String toCardNo(byte[] uid) {
        long value = 0;
        // At most seven bytes are used, so the value fits in 56 bits and the long never turns
        // negative; any bytes past the seventh are ignored.
        int length = Math.min(uid.length, 7);
        // Walks from the last byte to the first, so byte 0 ends up lowest: {0x01, 0x02, 0x03,
        // 0x04} gives 0x04030201 = 67305985, formatted as "0067305985".
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (uid[i] & 0xFF);
        }
        return String.format("%010d", value);
    }
}
