/*
 * Shows a promotion screen with two lists: a three-column grid of promotion types that can be
 * created, and a list of current promotions loaded by a presenter. onCreate builds the views
 * first, then initAdapter fills the type list from resource arrays and wires both adapters, and
 * only then can initViewEvent attach the type click handler, since it uses the adapter initAdapter
 * creates. Each onResume makes a new presenter and reloads, and the presenter hands the promotions
 * back through addDataAll, which replaces the current list's data. Clicking either list opens
 * PromotionCreateActivity with a type id and name, unless the shop is not the main shop in
 * multi-shop mode.
 */
package com.ixsalia.promotion.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.ixsalia.config.AppSettings;
import com.ixsalia.basic.LQKVersion;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.promotion.entity.PromotionEntity;
import com.ixsalia.entity.PromotionTypeEntity;
import com.ixsalia.promotion.R;
import com.ixsalia.promotion.adapter.PromotionIngListAdapter;
import com.ixsalia.promotion.adapter.PromotionTypeListAdapter;
import com.ixsalia.promotion.presenter.PromotionPresenter2;
import com.ixsalia.promotion.view.PromotionView;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.container.ContentSlot;
import com.ixsalia.ui.container.TitleBar;
import com.ixsalia.ui.container.ViewContainer;
import com.ixsalia.ui.ViewFinder;
import com.ixsalia.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class PromotionListActivity extends ActivityRoot implements PromotionView {
    /**
     * Holds the inflated layout and its two RecyclerViews; it is set in onCreate before initView
     * and initAdapter read it.
     */
    ContentView content;
    TitleBar titleBar;
    /**
     * Type entries in display order; the current-promotion click handler also looks up type names
     * here by index, so the order follows the resource arrays.
     */
    private ArrayList<PromotionTypeEntity> data;
    private PromotionTypeListAdapter mPromotionTypeListAdapter;
    private PromotionIngListAdapter mPromotionIngListAdapter;

    private Context mContext;

    private PromotionPresenter2 mPromotionPresenter;

    /**
     * Initial backing list for the current-promotions adapter; addDataAll later swaps in the
     * presenter's list through setNewData.
     */
    private List<PromotionEntity> list = new ArrayList<>();

    /**
     * Builds the type list from parallel resource arrays. LQKVersion.isClothesVersion() picks the clothes set or
     * the standard set, and all four arrays must come from the same set.
     */
    private void initAdapter() {
        data = new ArrayList<PromotionTypeEntity>();
        // The names array sets the loop count, so the created, id and icon arrays need at least as
        // many entries or indexing throws.
        String[] names = mContext.getResources().getStringArray(LQKVersion.isClothesVersion()
                ? R.array.clothes_promotion_type_name : R.array.promotion_type_name);
        String[] created = mContext.getResources().getStringArray(LQKVersion.isClothesVersion()
                ? R.array.clothes_promotion_type_create : R.array.promotion_type_create);
        int[] ids = mContext.getResources().getIntArray(LQKVersion.isClothesVersion()
                ? R.array.clothes_promotion_type_id : R.array.promotion_type_id);
        TypedArray icons = mContext.getResources().obtainTypedArray(
                LQKVersion.isClothesVersion() ? R.array.clothes_promotion_type_list_item_left_icon : R.array.promotion_type_list_item_left_icon);
        for (int i = 0; i < names.length; i++) {
            PromotionTypeEntity.PromotionTypeBuilder builder = new PromotionTypeEntity.PromotionTypeBuilder();
            builder.setName(names[i]);
            builder.setCreateText(created[i]);
            builder.setIconRes(icons.getResourceId(i, 0));
            builder.setTypeId(ids[i]);
            PromotionTypeEntity promotionTypeEntity = builder.build();
            // When the shop type is "1", the recharge-gift type is dropped by comparing its
            // display name with the string resource, so data can end up shorter than names.
            if (!("1".equals(RootApplication.getDbHelper().getShopType())
                    && names[i].equals(mContext.getString(R.string.pos_promotion_recharge_gift_some)))) {
                data.add(promotionTypeEntity);
            }
        }
        // The TypedArray is recycled only after the loop, because every icon id is read from it
        // inside the loop.
        icons.recycle();

        mPromotionTypeListAdapter = new PromotionTypeListAdapter(data);
        mPromotionTypeListAdapter.setEnableLoadMore(false);

        mPromotionIngListAdapter = new PromotionIngListAdapter(list);
        mPromotionIngListAdapter.setEnableLoadMore(false);

        // Inflating against the list's parent with attachToRoot false gives the header and empty
        // views matching layout params without adding them to that parent.
        View promotionIngTitle = getLayoutInflater().inflate(R.layout.pos_promotion_ing_list_title, (ViewGroup) content.listRecycler.getParent(), false);
        View promotionIngEmpty = getLayoutInflater().inflate(R.layout.pos_promotion_ing_list_blank, (ViewGroup) content.listRecycler.getParent(), false);
        mPromotionIngListAdapter.addHeaderView(promotionIngTitle);
        mPromotionIngListAdapter.setEmptyView(promotionIngEmpty);
        // With this set, the title header stays shown above the empty view when no promotion is
        // running.
        mPromotionIngListAdapter.setHeaderAndEmpty(true);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        content.typeRecycler.setLayoutManager(gridLayoutManager);
        content.typeRecycler.setAdapter(mPromotionTypeListAdapter);

        // Turning off vertical scrolling and nested scrolling keeps the list from scrolling on its
        // own, and setFocusable(false) keeps it from taking focus.
        content.listRecycler.setLayoutManager(new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        content.listRecycler.setNestedScrollingEnabled(false);
        content.listRecycler.setHasFixedSize(true);
        content.listRecycler.setFocusable(false);
        content.listRecycler.setAdapter(mPromotionIngListAdapter);

        mPromotionIngListAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The shop type is read on each click, so a change takes effect without rebuilding
                // the adapter.
                boolean isSimpleShop = "1".equals(RootApplication.getDbHelper().getShopType());
                // A shop that is not the main shop under multi-shop settings gets a toast and
                // nothing opens.
                if (!RootApplication.getDbHelper().isMainShop()
                        && AppSettings.getInstance().isMultiShop()
                ) {
                    ToastUtil.show(R.string.pos_no_access_mainSetting);
                    return;
                }
                // The entity comes from the adapter's current data, which is the list last passed
                // to addDataAll.
                PromotionEntity promotionEntity = mPromotionIngListAdapter.getData().get(position);
                Intent intent = new Intent(PromotionListActivity.this, PromotionCreateActivity.class);
                int typeId = promotionEntity.getPromotionType();
                // For shop type "1", promotions of type 6 cannot be edited here: a toast is shown
                // and no screen starts.
                if (isSimpleShop && typeId == 6) {
                    ToastUtil.show(R.string.pos_mutiple_shop_not_allow_modify);
                } else {

                    // Unlike the type-list handler, this passes the promotion id along with the
                    // type id and name.
                    intent.putExtra("promotionID", promotionEntity.getID());
                    intent.putExtra("typeId", typeId);
                    if (LQKVersion.isClothesVersion()) {
                        // Worked example: type 3 gives index 3 - 1 = 2, while type 8 is above 5
                        // and gives index 8 - 4 = 4.
                        intent.putExtra("typeName",
                                data.get(typeId > 5 ? typeId - 4 : typeId - 1).getName());//服装版的类型id不连续，需换算成列表下标
                    } else {
                        // In the standard set, type id n is read from index n - 1; for example
                        // type 4 reads data.get(3).
                        intent.putExtra("typeName",
                                data.get(typeId - 1).getName());
                    }
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Called from onResume, so a fresh presenter is made and the data is reloaded each time the
     * screen comes back to the front, such as after returning from PromotionCreateActivity.
     */
    private void initData() {
        mPromotionPresenter = new PromotionPresenter2(this, this);
        mPromotionPresenter.loadData();
    }

    private void initView() {
        titleBar.title.setText(getString(R.string.pos_title_promotion));
        titleBar.actionButton.setVisibility(View.GONE);

        // Both section headers get the same red background.
        content.listLayout.header.getView().setBackgroundColor(getResources().getColor(R.color.red_color_10500));
        content.typeLayout.header.getView().setBackgroundColor(getResources().getColor(R.color.red_color_10500));

        //正在进行的活动
        content.listLayout.title.getView().setText(R.string.pos_promotion_ing);

        //全部活动类型
        content.typeLayout.title.getView().setText(R.string.pos_promotion_type);
    }

    private void initViewEvent() {
        // Type clicks pass only the type id and name to PromotionCreateActivity, after the same
        // main-shop check used for the current-promotion list.
        mPromotionTypeListAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                if (!RootApplication.getDbHelper().isMainShop()
                        && AppSettings.getInstance().isMultiShop()
                ) {
                    ToastUtil.show(R.string.pos_no_access_mainSetting);
                    return;
                }
                PromotionTypeEntity promotionTypeEntity = mPromotionTypeListAdapter.getData().get(position);
                Intent intent = new Intent(PromotionListActivity.this, PromotionCreateActivity.class);
                intent.putExtra("typeId", promotionTypeEntity.getTypeId());
                intent.putExtra("typeName", promotionTypeEntity.getName());
                startActivity(intent);
            }
        });
    }

    @Override
    public void addDataAll(ArrayList<PromotionEntity> datas) {
        // Replaces the adapter's data with the given list; when that list is empty the empty view
        // shows below the header.
        mPromotionIngListAdapter.setNewData(datas);
    }

    @Override
    public void showHideNoData(boolean isShow) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, which inflate calls, or Android throws.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // inflate also sets the content view and binds the slots, and initView and initAdapter
        // both read content, so it has to come first.
        content = ContentView.inflate(this);
        titleBar = TitleBar.create(this);
        // mContext has to be set before initAdapter, which reads every resource array through it.
        mContext = this;
        initView();
        // initAdapter creates mPromotionTypeListAdapter, which initViewEvent uses, so the two must
        // run in this order.
        initAdapter();
        initViewEvent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initData();
    }

    /**
     * Wraps the activity layout: two content slots for the section headers and titles, plus the
     * two RecyclerViews found in the root.
     */
    static class ContentView extends ViewContainer<ViewGroup> {
        public static final int layoutRes = R.layout.activity_promotion_list;

        //全部活动Layout
        public ContentSlot typeLayout = new ContentSlot(R.id.layout_promotion_type);
        //正在进行的活动Layout
        public ContentSlot listLayout = new ContentSlot(R.id.layout_promotion_list);
        RecyclerView typeRecycler;
        RecyclerView listRecycler;

        public static ContentView inflate(Activity act) {
            // Inflates with a null parent, installs the view as the activity content, then anchors
            // the container at android.R.id.content and binds it to the same root.
            final View self = LayoutInflater.from(act).inflate(layoutRes, null);
            act.setContentView(self);
            final ContentView result = new ContentView(android.R.id.content, self);
            result.bind(self);
            return result;
        }

        public ContentView(int anchorIdOfParent, View root) {
            super(anchorIdOfParent);
            // Both RecyclerViews are looked up in the constructor, so they exist before bind runs
            // in inflate.
            typeRecycler = (RecyclerView) ViewFinder.find(root, R.id.rcv_promotion_type);
            listRecycler = (RecyclerView) ViewFinder.find(root, R.id.rcv_promotion_list);
        }
    }
}
