/*
 * Screen that creates a member rank or edits one passed in, choosing the mode from the enterType
 * extra. A new rank gets the next rank number after the largest in grade_ids, discount 100 and
 * amount 0, while an edited rank fills the fields from gradeData. save checks the name and the
 * discount range, writes one rank through ClothesAutoSaleSettings keeping the id and rank number,
 * refreshes MemberRankDiscountManager and closes the screen.
 */
package com.ixsalia.member.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.ixsalia.db.chaininventory.ClothesAutoSaleSettings;
import com.ixsalia.db.entity.MemberRankDiscount;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.container.LayoutLeftTextRightEditText;
import com.ixsalia.util.ParseUtil;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.common.NumberFormatUtil;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 新增会员等级（enterType 0，排在 grade_ids 中最大的等级序号之后）或修改等级（enterType 1，gradeData 为该等级）：
 * 名称、折扣（0 到 100）、升级金额，保存到本店的会员等级
 */
public class CreateVipGradeAndGradeDetailActivity extends ActivityRoot {
    private MemberRankDiscount grade;
    private EditText nameText;
    private EditText discountText;
    private EditText amountText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_create_vip_grade);
        // A missing extra defaults to 0, which means create.
        boolean create = getIntent().getIntExtra("enterType", 0) == 0;
        setTitleTextView(create ? R.string.vip_grade_create_title : R.string.vip_grade_edit_title);
        nameText = ((LayoutLeftTextRightEditText) findViewById(R.id.vip_grade_name)).getEditText();
        discountText = ((LayoutLeftTextRightEditText) findViewById(R.id.vip_grade_discount)).getEditText();
        amountText = ((LayoutLeftTextRightEditText) findViewById(R.id.vip_grade_amount)).getEditText();
        if (create) {
            ArrayList<Integer> numbers = getIntent().getIntegerArrayListExtra("grade_ids");
            // For grade_ids [0, 2, 5] the new number is 6; a missing or empty list gives 0.
            int number = numbers == null || numbers.isEmpty() ? 0 : Collections.max(numbers) + 1;
            // The millisecond time becomes the id; the arguments follow the order used in save:
            // id, rank number, amount 0, discount 100, empty name.
            grade = new MemberRankDiscount(System.currentTimeMillis(), number, 0, 100, "");
        } else {
            grade = (MemberRankDiscount) getIntent().getSerializableExtra("gradeData");
            // Only in edit mode is the name filled in; a new rank starts with a blank name.
            nameText.setText(grade.getRankName());
        }
        discountText.setText(NumberFormatUtil.INSTANCE.formatNumber(grade.getRankDiscount()));
        amountText.setText(NumberFormatUtil.INSTANCE.formatNumber(grade.getRankAmount()));
        setTitleTextViewRight(getString(R.string.save), v -> {
            TrackViewHelper.trackViewOnClick(v);
            save();
        });
    }

    private void save() {
        String name = nameText.getText().toString().trim();
        double discount = ParseUtil.parseDouble(discountText.getText().toString());
        if (TextUtils.isEmpty(name)) {
            ToastUtil.showToast(this, R.string.vip_grade_name_empty);
            return;
        }
        // Empty text is rejected on its own, whatever parseDouble returns for it; the accepted
        // range includes both 0 and 100.
        if (TextUtils.isEmpty(discountText.getText()) || discount < 0 || discount > 100) {
            ToastUtil.showToast(this, R.string.member_discount_range);
            return;
        }
        ClothesAutoSaleSettings settings = new ClothesAutoSaleSettings(this);
        // The amount field is saved without a range check.
        settings.saveMemberRankDiscounts(Collections.singletonList(new MemberRankDiscount(grade.getId(), grade.getRankNo(),
                ParseUtil.parseDouble(amountText.getText().toString()), discount, name)));
        settings.close();
        // The manager is refreshed after the settings DAO is closed, so it can pick up the saved
        // rank.
        MemberRankDiscountManager.getInstance().refresh();
        ToastUtil.showToast(this, R.string.pos_save_success);
        finish();
    }
}
