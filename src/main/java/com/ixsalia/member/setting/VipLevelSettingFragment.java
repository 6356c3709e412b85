/*
 * Shows the member level settings screen: an auto-upgrade switch, an upgrade rule picker and a
 * list of member levels framed by a header row and an add row. On each resume, loadRanks reads the
 * levels on an IO thread, from the shared or the local source as the database helper decides, and
 * binds them on the main thread into GradeAdapter; pausing clears any pending subscription.
 * SettingViews holds the bound widgets and is built in onViewCreated, which Android runs before
 * onResume, so showProgress and loadRanks can use it. A member level permission of 1 makes the
 * screen read-only: toggles are reverted and clicks only show a toast; otherwise clicks open
 * CreateVipGradeAndGradeDetailActivity.
 */
package com.ixsalia.member.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.entity.MemberRankDiscount;
import com.ixsalia.member.util.MemberConstants;
import com.ixsalia.pos.settings.SettingsSaver;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.FragmentRoot;
import com.ixsalia.ui.ProgressBarCircularIndeterminate;
import com.ixsalia.ui.container.LayoutLeftTextRightCheckbox;
import com.ixsalia.ui.container.LayoutLeftTextRightTextWithDialog;
import com.ixsalia.ui.container.TitleBar;
import com.ixsalia.ui.recycleview.LineGridViewPadding;
import com.ixsalia.util.StringArrayUtil;
import com.ixsalia.util.common.NumberFormatUtil;
import com.ixsalia.util.common.ToastUtil;
import com.ixsalia.vip.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class VipLevelSettingFragment extends FragmentRoot implements SettingView, SettingsSaver {

    /**
     * Last non-empty level list from loadRanks; each load replaces it and gives the adapter a new
     * list.
     */
    private List<MemberRankDiscount> rankList;
    /**
     * Holds the level-loading subscriptions; clear() in onPause disposes them but keeps the
     * container usable for the next onResume.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Null until onViewCreated builds it; every UI method here dereferences it, so none may run
     * before that.
     */
    private @androidx.annotation.Nullable SettingViews views;
    /** 逻辑链路 */
    /*package*/ VipLevelPresenter presenter;

    /**
     * Arguments are an empty bundle; the fragment reads no arguments.
     */
    public static VipLevelSettingFragment newInstance() {
        VipLevelSettingFragment fragment = new VipLevelSettingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so levels created or edited in the detail activity show up when
        // the user comes back.
        loadRanks();
    }

    @Override
    public void onPause() {
        // Disposing here stops a load that finishes after the pause from touching the views.
        disposables.clear();
        super.onPause();
    }

    /**
     * Reads the levels off the main thread and rebuilds the list, the auto-upgrade listener and
     * the rule picker from the result.
     */
    private void loadRanks() {
        // 初始化 会员级别升级规则弹窗选项
        if (TextUtils.isEmpty(LQKConfiguration.getInstance().getUpgradeRule())) {
            // Seeds a missing upgrade rule with entry 0 of UPGRADE_RULE_ITEMS, so the picker and
            // refreshUpgradeRule show a real rule, not the placeholder.
            LQKConfiguration.getInstance().setUpgradeRule(StringArrayUtil.getStringAt(
                    StringArrayUtil.getStringList(getActivity(), MemberConstants.UPGRADE_RULE_ITEMS).toArray(new String[]{}), 0
            ));
        }
        // The source depends on two settings: shared levels with permission 1 use the read-only
        // shared list, shared levels otherwise use the editable shared list, and non-shared setups
        // use local levels.
        disposables.add(Observable.<List<MemberRankDiscount>>create(s -> {
            List<MemberRankDiscount> list = new ArrayList<>();
            if (RootApplication.getDbHelper().isSharedMemberLevel()) {
                if (RootApplication.getDbHelper().getMemberLevelPermission() == 1) {
                    list = MemberRankDiscountManager.getInstance().getSharedRanksReadOnly();
                } else {
                    list = MemberRankDiscountManager.getInstance().getSharedRanks();
                }
            } else {
                list = MemberRankDiscountManager.getInstance().getLocalRanks();
            }
            // The rank cache is refreshed after the read, on the same IO thread, before the list
            // is emitted.
            MemberRankDiscountManager.getInstance().refreshRankCache();
            s.onNext(list);
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(commonObjs -> {
                    hideProgress();
                    // An empty list counts as a failed load: an error toast is shown and the old
                    // adapter and listeners stay as they were.
                    if (commonObjs.isEmpty()) {
                        showError(getActivity().getString(R.string.get_settings_failed));
                        return;
                    }
                    rankList = commonObjs;
                    // A new adapter is created on each load, so the rows always show the fresh
                    // list.
                    views.gradeList.setAdapter(new GradeAdapter(getActivity(), rankList));
                    bindAutoUpgradeListener();
                    // Picking an entry stores its text as the upgrade rule in LQKConfiguration.
                    views.upgradeRuleView.setItems(StringArrayUtil.getStringList(getActivity(), MemberConstants.UPGRADE_RULE_ITEMS).toArray(new String[]{}), (which, item) -> LQKConfiguration.getInstance().setUpgradeRule(item));
        }, throwable -> {
                    // Errors from the read also end the progress state, so the screen does not
                    // stay on the spinner.
                    hideProgress();
                    showError(getString(R.string.get_settings_failed));
        }));
    }

    /**
     * Installed only after a successful load, so the switch does nothing until levels have been
     * shown once.
     */
    private void bindAutoUpgradeListener() {
        views.autoUpgradeCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                TrackViewHelper.trackViewOnCheckedChanged(compoundButton,isChecked);
                // Read-only case: the new state is not stored, and the switch is pushed back only
                // when it differs from the stored value, so a reset that fires the listener again
                // finds them equal and stops.
                if (RootApplication.getDbHelper().getMemberLevelPermission() == 1) {
                    ToastUtil.INSTANCE.showMessage(getString(R.string.vip_setting_can_not_edit));
                    if (LQKConfiguration.getInstance().isAutoUpgrade() != isChecked) {
                        views.autoUpgradeCheckbox.setChecked(LQKConfiguration.getInstance().isAutoUpgrade());
                    }
                } else {
                    // Stores the new flag first, because loadRanks, refreshUpgradeRule and the
                    // presenter all read it from LQKConfiguration.
                    LQKConfiguration.getInstance().setAutoUpgrade(isChecked);
                    //初始化数据
                    loadRanks();
                    views.refreshUpgradeRule();
                    presenter.refresh(false);
                }
            }
        });
    }

    /**
     * Lists the levels between a header at position 0 and an add row at ranks.size()+1; level rows
     * map to ranks index position-1.
     */
    private class GradeAdapter extends BaseAdapter {

        private Context context;
        private List<MemberRankDiscount> ranks;

        public GradeAdapter(Context context, List<MemberRankDiscount> ranks) {
            this.ranks = ranks;
            this.context = context;
        }

        @Override
        public int getCount() {
            // Adds 2 for the header and footer; for 3 levels that is 5 rows: 0 header, 1 to 3
            // levels, 4 footer.
            return ranks == null ? 0 : ranks.size() + 2;
        }

        @Override
        public int getViewTypeCount() {
            //3种类型
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) return 1;
            if (position == ranks.size() + 1) return 2;
            // Every other position is a level row and gets the BaseAdapter default type 0.
            return super.getItemViewType(position);
        }

        @SuppressLint("StringFormatInvalid")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GradeItemViews holder = null;
            HeaderViews headerViews = null;
            FooterViews footerViews = null;

            // 根据position动态变换ConvertView
            int rowType = getItemViewType(position);

            // A recycled convertView always comes from a row of the same view type, so the tag
            // cast below matches the holder class made here.
            if (convertView == null) {
                if (rowType == 1) {
                    headerViews = new HeaderViews();
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_member_grade_list_header, null);
                    headerViews.rootView = convertView;
                    convertView.setTag(headerViews);
                } else if (rowType == 2) {
                    footerViews = new FooterViews();
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_member_grade_list_footer, null);
                    footerViews.rootView = convertView;
                    convertView.setTag(footerViews);
                } else {
                    holder = new GradeItemViews();
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_member_grade_list_content, null);
                    holder.rootView = convertView;
                    holder.baseClassText = convertView.findViewById(R.id.tv_level_base_class);
                    holder.nameText = convertView.findViewById(R.id.tv_level_name);
                    holder.baseDiscountText = convertView.findViewById(R.id.tv_level_base_discount);
                    holder.basePointText = convertView.findViewById(R.id.tv_level_base_point);
                    holder.autoUpgradeText = convertView.findViewById(R.id.tv_level_auto_upgrade);
                    convertView.setTag(holder);
                }
            } else {
                if (rowType == 1) {
                    headerViews = (HeaderViews) convertView.getTag();
                } else if (rowType == 2) {
                    footerViews = (FooterViews) convertView.getTag();
                } else {
                    holder = (GradeItemViews) convertView.getTag();
                }
            }

            // Header is position 0, so the first level (position 1) gets the gray background and
            // the second (position 2) the white one, alternating down the list.
            boolean isSingleRow = position % 2 == 0;
            switch (rowType) {
                case 1:
                    // The header is disabled so it does not react to taps.
                    headerViews.rootView.setEnabled(false);
                    headerViews.rootView.setBackgroundColor(Color.WHITE);
                    break;
                case 2:
                    footerViews.rootView.setBackground(getResources().getDrawable(R.drawable.shape_color_bg_white_only_click));
                    // The listener is set on every bind, so it always sees the current list.
                    footerViews.rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            TrackViewHelper.trackViewOnClick(view);
                            if (RootApplication.getDbHelper().getMemberLevelPermission() == 1) {
                                ToastUtil.INSTANCE.showToast(R.string.vip_setting_can_not_edit);
                            } else {
                                // Blocks adding once 13 levels exist and shows a toast.
                                if (ranks.size() >= 13) {
                                    ToastUtil.INSTANCE.showToast(context, R.string.create_member_level_can_not_more_than_ten);
                                    return;
                                }
                                Intent intent = new Intent(getActivity(), CreateVipGradeAndGradeDetailActivity.class);
                                Bundle bundle = new Bundle();
                                // The add row sends enterType 0 with the existing level numbers
                                // and the id and number of the last level, for the detail activity
                                // to work from.
                                bundle.putInt("enterType", 0);
                                bundle.putIntegerArrayList("grade_ids", collectRankNumbers(ranks));
                                bundle.putLong("last_level_id", ranks.get(ranks.size() - 1).getId());
                                bundle.putInt("last_level", ranks.get(ranks.size() - 1).getNumber());
                                bundle.putInt("position_in_list", position);
                                intent.putExtras(bundle);
                                getActivity().startActivity(intent, bundle);
                            }
                        }
                    });
                    break;
                default:
                    final MemberRankDiscount rank = getItem(position);
                    // Shows the row position, which equals the level's 1-based place in the list.
                    holder.baseClassText.setText("" + position);
                    holder.nameText.setText(rank.getRankName());
                    // With rank discounts on, the formatted discount plus a percent sign is shown,
                    // otherwise the vip price label.
                    holder.baseDiscountText.setText(
                            (LQKConfiguration.getInstance().isRankDiscountEnabled() ? getString(R.string.pos_add_member_level_discount_template, NumberFormatUtil.INSTANCE.formatAmount(
                                    rank.getRankDiscount())) + "%" : getString(R.string.pos_vip_price))
                    );
                    // The point template takes the formatted second value of getPoint() and then
                    // the first.
                    holder.basePointText.setText(getString(R.string.pos_add_member_level_point_template,
                            NumberFormatUtil.INSTANCE.formatNumber(rank.getPoint().second),
                            "" + String.valueOf(rank.getPoint().first))
                    );
                    // For auto-upgrading levels the format at index getUpgradeRuleType() in
                    // UPGRADE_RULE_FORMATS is filled with the formatted rank amount; other levels
                    // show "--".
                    holder.autoUpgradeText.setText(
                            rank.isAutoUpgrade() ?
                            String.format(
                                    StringArrayUtil.getStringAt(StringArrayUtil.getStringList(context, MemberConstants.UPGRADE_RULE_FORMATS).toArray(new String[]{}), rank.getUpgradeRuleType())
                                    , NumberFormatUtil.INSTANCE.formatAmount(rank.getRankAmount())) : "--"
                    );
                    if (isSingleRow) {
                        holder.rootView.setBackground(getResources().getDrawable(R.drawable.shape_color_bg_white_only_click));
                    } else {
                        holder.rootView.setBackground(getResources().getDrawable(R.drawable.shape_color_bg_gray_only_click));
                    }
                    holder.rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            TrackViewHelper.trackViewOnClick(view);
                            if (RootApplication.getDbHelper().getMemberLevelPermission() == 1) {
                                ToastUtil.INSTANCE.showToast(R.string.vip_setting_can_not_edit);
                            } else {
                                Intent intent = new Intent(getActivity(), CreateVipGradeAndGradeDetailActivity.class);
                                Bundle bundle = new Bundle();
                                // Editing sends enterType 1 with the level itself, all level
                                // numbers and the number of the level above.
                                bundle.putInt("enterType", 1);
                                bundle.putSerializable("gradeData", rank);
                                bundle.putIntegerArrayList("grade_ids", collectRankNumbers(ranks));
                                // For the first level (position 1), position 0 is the header,
                                // getItem returns null and -1 is sent; for position 2 the first
                                // level's number is sent.
                                bundle.putInt("last_level", getItem(position - 1) == null ? -1 : getItem(position - 1).getNumber());
                                bundle.putInt("position_in_list", position);
                                intent.putExtras(bundle);
                                getActivity().startActivity(intent);
                            }
                        }
                    });
                    break;
            }
            return convertView;
        }

        @Override
        public MemberRankDiscount getItem(int position) {
            // Header and footer have no level, so they return null; callers must check before
            // using the result.
            int rowType = getItemViewType(position);
            if (rowType == 1 || rowType == 2) {
                return null;
            } else {
                return ranks.get(position - 1);
            }
        }

        @Override
        public long getItemId(int position) {
            // All rows report id 0; nothing here looks rows up by id.
            return 0;
        }
    }

    /**
     * Returns the level numbers in list order; a null list gives an empty list, not null.
     */
    public ArrayList<Integer> collectRankNumbers(List<MemberRankDiscount> ranks) {
        ArrayList<Integer> numbers = new ArrayList<>();
        if (ranks != null) {
            for (MemberRankDiscount rank : ranks) {
                numbers.add(rank.getNumber());
            }
        }
        return numbers;
    }

    @Override
    public void onViewCreated(View view, @androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views must exist before showProgress, which dereferences them.
        views = new SettingViews(getView(), getActivity());
        showProgress();
        // The presenter receives this fragment as its view, so it can call the progress and error
        // methods below.
        presenter = new VipLevelPresenter(getActivity(), this);
    }

    @Override
    public void onCreate(@androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_vip_level_setting, container, false);
    }

    /*package*/ static class SettingViews {
        /**
         * Custom grid list that shows the levels; its line padding is set to 0 when bound.
         */
        private LineGridViewPadding gradeList;
        private LayoutLeftTextRightCheckbox autoUpgradeCheckbox;
        private LayoutLeftTextRightTextWithDialog upgradeRuleView;
        private ProgressBarCircularIndeterminate progressBar;
        private View contentView;
        private View rootView;
        private Context context;

        public SettingViews(View rootView, Context context) {
            this.rootView = rootView;
            this.context = context;
            bindViews();
        }

        /**
         * Sets the switch from the stored flag before refreshUpgradeRule reads the same flag, so
         * both start in agreement.
         */
        private void bindViews() {
            autoUpgradeCheckbox = rootView.findViewById(R.id.member_auto_upgrade);
            autoUpgradeCheckbox.setChecked(LQKConfiguration.getInstance().isAutoUpgrade());
            upgradeRuleView = rootView.findViewById(R.id.member_level_upgrade_rule);
            gradeList = rootView.findViewById(R.id.member_grade_list);
            gradeList.setLinePadding(0);
            contentView = rootView.findViewById(R.id.ll_content);
            progressBar = rootView.findViewById(R.id.ivProgress);

            refreshUpgradeRule();
        }

        /**
         * With auto upgrade on, the rule row is shown and the switch gets a different background;
         * with it off, the row is hidden.
         */
        public void refreshUpgradeRule() {
            if (LQKConfiguration.getInstance().isAutoUpgrade()) {
                upgradeRuleView.setVisibility(View.VISIBLE);
                autoUpgradeCheckbox.setBackgroundResource(R.drawable.shape_rounded_rectangle_up_click);

                String rule = LQKConfiguration.getInstance().getUpgradeRule();
                // An empty stored rule falls back to the placeholder string.
                upgradeRuleView.setRightText(TextUtils.isEmpty(rule) ?
                        context.getString(R.string.pos_add_member_level_upgrade_rule_first) : rule);
            } else {
                upgradeRuleView.setVisibility(View.GONE);
                autoUpgradeCheckbox.setBackgroundResource(R.drawable.shape_rounded_rectangle_only_click);
            }
        }
    }

    /**
     * Tag holder for the header row; only its root view is used.
     */
    static class HeaderViews {
        View rootView;
    }

    /**
     * Tag holder for the add row; only its root view is used, to set the background and the click
     * listener.
     */
    static class FooterViews {
        View rootView;
    }

    /**
     * Tag holder for a level row, caching the row's text views so recycled rows skip findViewById.
     */
    static class GradeItemViews {
        private View rootView;
        private TextView baseClassText;
        private TextView nameText;
        private TextView baseDiscountText;
        private TextView basePointText;
        private TextView autoUpgradeText;
    }

    @Override
    public void showProgress() {
        // Progress and content are shown one at a time: the spinner replaces the content.
        views.progressBar.setVisibility(View.VISIBLE);
        views.contentView.setVisibility(View.GONE);
    }

    @Override
    public void hideProgress() {
        views.progressBar.setVisibility(View.GONE);
        views.contentView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showError(@NotNull String msg) {
        // A null message is dropped and no toast is shown.
        if (msg != null) {
            ToastUtil.INSTANCE.showToast(getActivity(), msg);
        }
    }

    @Override
    public void showSaveProgress() {
        // Uses the same spinner and content swap as showProgress.
        views.progressBar.setVisibility(View.VISIBLE);
        views.contentView.setVisibility(View.GONE);
    }

    @Override
    public void hideSaveProgress() {
        views.progressBar.setVisibility(View.GONE);
        views.contentView.setVisibility(View.VISIBLE);
    }

    /**
     * Nothing to save here; the switch and the rule picker write LQKConfiguration as soon as they
     * are used.
     */
    @Override
    public void save() {
    }

    @Override
    public void save(TitleBar titleBar) {

    }

    @Override
    public boolean isChanged() {
        // Always false, so callers never see pending changes on this screen.
        return false;
    }
}
