/*
 * Keeps a cached copy of the member rank table, read from the local database, and the cloud
 * "member" settings JSON, stored as one string in private preferences. The rank readers go through
 * refresh, which replaces the cached list as a whole. Every settings getter parses the stored
 * string again through getConfig. Both SMS calls go through requestSmsSettings, which on a
 * successful reply also copies the four switches into the stored settings.
 */
package com.ixsalia.member.setting;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.chaininventory.ClothesAutoSaleSettings;
import com.ixsalia.db.entity.MemberRankDiscount;
import com.ixsalia.member.setting.sms.SmsSettings;
import com.ixsalia.network.NetworkRequester;
import com.ixsalia.pos.config.ServerConfig;
import com.ixsalia.util.network.response.NetworkResponse3;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 会员设置和会员等级。
 * 会员设置为云端店铺设置中的 "member" JSON，例如
 * {"isOpenSMSNotice":true,"pointDeductionRate":100,"firstSpendingCredits":5}；
 * 会员等级保存在本地数据库，这里缓存一份。
 */
public class MemberRankDiscountManager {
    private static final String PREFS_NAME = "member_settings";
    private static final String KEY_CONFIG = "config";
    /** 短信设置中的四个通知开关（SmsSettings 的 A 到 D） */
    private static final String[] SMS_SWITCHES = {"isOpenSMSNotice", "isMemberConsumeNoticed", "isMemberRechargeNoticed", "isMemberCreateNoticed"};
    /** 积分抵扣：多少积分抵 1 元 */
    private static final String KEY_POINT_DEDUCTION_RATE = "pointDeductionRate";
    /** 会员首次消费赠送的金额 */
    private static final String KEY_FIRST_SPENDING_CREDITS = "firstSpendingCredits";
    private static final double DEFAULT_POINT_DEDUCTION_RATE = 100;

    /**
     * Created lazily by getInstance with double-checked locking; volatile makes the fully built
     * object visible to other threads.
     */
    private static volatile MemberRankDiscountManager instance;

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * Starts empty, so findByRank finds nothing until some refresh has run. refresh swaps in a new
     * list instead of changing this one, so a loop already running keeps its old list.
     */
    private volatile List<MemberRankDiscount> ranks = new ArrayList<>();

    private MemberRankDiscountManager(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static MemberRankDiscountManager getInstance() {
        if (instance == null) {
            synchronized (MemberRankDiscountManager.class) {
                if (instance == null) {
                    instance = new MemberRankDiscountManager(RootApplication.getInstance());
                }
            }
        }
        return instance;
    }

    /**
     * 从本地数据库重新读取会员等级
     */
    public void refresh() {
        // The helper is closed in finally, so it is released even if reading throws; in that case
        // the cached list stays as it was.
        ClothesAutoSaleSettings settings = new ClothesAutoSaleSettings(context);
        try {
            ranks = new ArrayList<>(settings.getMemberRankDiscounts());
        } finally {
            settings.close();
        }
    }

    /** 同 {@link #refresh()} */
    public void refreshRankCache() {
        refresh();
    }

    /**
     * 本店的会员等级（从本地数据库重新读取），按等级序号排列
     */
    public List<MemberRankDiscount> getLocalRanks() {
        refresh();
        // Returns a copy, so callers can change the list without touching the cache.
        return new ArrayList<>(ranks);
    }

    /**
     * 连锁店共用总部的会员等级：随数据同步写入本地等级表，同 {@link #getLocalRanks()}
     */
    public List<MemberRankDiscount> getSharedRanks() {
        return getLocalRanks();
    }

    /** 只读的共用会员等级 */
    public List<MemberRankDiscount> getSharedRanksReadOnly() {
        // Wraps a fresh copy, so add or remove on the result throws UnsupportedOperationException
        // instead of changing anything.
        return Collections.unmodifiableList(getSharedRanks());
    }

    /**
     * 从服务器读取短信设置（通知开关和剩余条数），开关同时记入本机的会员设置；在后台线程调用，失败时为 null
     */
    public SmsSettings loadSmsSettings() {
        // An empty map sends no switch values, and the reply's data block fills the result.
        JSONObject data = requestSmsSettings(new HashMap<>());
        if (data == null) {
            return null;
        }
        SmsSettings settings = new SmsSettings();
        settings.optionA = data.optBoolean(SMS_SWITCHES[0]);
        settings.optionB = data.optBoolean(SMS_SWITCHES[1]);
        settings.optionC = data.optBoolean(SMS_SWITCHES[2]);
        settings.optionD = data.optBoolean(SMS_SWITCHES[3]);
        settings.count = data.optInt("nSMSQuantityLeft");
        return settings;
    }

    /**
     * 把短信通知开关保存到服务器，成功后记入本机的会员设置；在后台线程调用
     */
    public boolean saveSmsSettings(SmsSettings settings) {
        Map<String, Object> values = new HashMap<>();
        // Uses the same order as SMS_SWITCHES, so option A goes out as isOpenSMSNotice and D as
        // isMemberCreateNoticed.
        boolean[] switches = {settings.optionA, settings.optionB, settings.optionC, settings.optionD};
        for (int i = 0; i < SMS_SWITCHES.length; i++) {
            values.put(SMS_SWITCHES[i], switches[i]);
        }
        // True only when the server answers with success and "result" true. The local switches are
        // then rewritten from the reply, not from settings.
        return requestSmsSettings(values) != null;
    }

    private JSONObject requestSmsSettings(Map<String, Object> values) {
        NetworkRequester requester = new NetworkRequester();
        // The request runs on the calling thread, which is why both public SMS methods must be
        // called from a background thread.
        NetworkResponse3 response = requester.request(requester.buildParams(values), ServerConfig.ApiUrls.getSmsSettingUrl(), 1);
        try {
            JSONObject json = new JSONObject(response.getBody());
            // Both the transport status and the JSON "result" flag must hold. A body that is not
            // JSON falls to the catch and also gives null.
            if (!response.isSuccess() || !json.optBoolean("result")) {
                return null;
            }
            JSONObject data = json.getJSONObject("data");
            // Reads, changes and writes back the whole object, so other keys such as
            // pointDeductionRate are kept.
            JSONObject config = getConfig();
            for (String key : SMS_SWITCHES) {
                config.put(key, data.optBoolean(key));
            }
            saveConfig(config.toString());
            return data;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * 按等级序号找会员等级，没有时为 null
     */
    public MemberRankDiscount findByRank(long rankNo) {
        // Scans the cached list in order; with duplicate rank numbers the first one wins.
        for (MemberRankDiscount rank : ranks) {
            if (rank.getRankNo() == rankNo) {
                return rank;
            }
        }
        return null;
    }

    /**
     * 保存云端返回的会员设置
     *
     * @throws JSONException 设置不是 JSON 对象时
     */
    public void saveConfig(String memberConfig) throws JSONException {
        // Parsing first makes malformed input throw before anything is stored.
        JSONObject config = new JSONObject(memberConfig);
        preferences.edit().putString(KEY_CONFIG, config.toString()).apply();
    }

    /**
     * 积分抵扣比例：多少积分抵 1 元，未设置时为 100
     */
    public double getPointDeductionRate() {
        return getConfig().optDouble(KEY_POINT_DEDUCTION_RATE, DEFAULT_POINT_DEDUCTION_RATE);
    }

    /**
     * 会员设置中的开关（如 isOpenSMSNotice 消费短信通知），未设置时为 false
     */
    public boolean getBoolean(String key) {
        return getConfig().optBoolean(key, false);
    }

    /**
     * 积分可以抵扣的金额（按抵扣比例换算），保留两位小数的文字，例如 250 积分、比例 100 为 "2.50"
     */
    public String formatDiscount(double points) {
        double rate = getPointDeductionRate();
        // A rate of zero or below gives 0 instead of dividing. For example, 250 points at rate 50
        // give 5, written "5.00". Locale.US keeps the decimal point a dot.
        double amount = rate > 0 ? points / rate : 0;
        return String.format(java.util.Locale.US, "%.2f", amount);
    }

    /**
     * 会员首次消费赠送的金额，未设置时为 0
     */
    public double getFirstSpendingCredits() {
        return getConfig().optDouble(KEY_FIRST_SPENDING_CREDITS, 0);
    }

    private JSONObject getConfig() {
        try {
            // Missing settings read as an empty object and unreadable ones are dropped, so every
            // getter falls back to its default instead of throwing.
            return new JSONObject(preferences.getString(KEY_CONFIG, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
