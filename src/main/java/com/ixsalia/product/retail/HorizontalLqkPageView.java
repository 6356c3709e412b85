/*
 * A RelativeLayout that shows a horizontal product list with a row of numbered page indicators
 * between previous and next arrows. The indicator count, pageSize, comes from the layout
 * attributes, and the indicator views are built once when the view is created. setTotalItemCount
 * must be called before paging: it works out rowCount and pageCount, jumps to page 1, relabels the
 * indicators through refreshPage and updatePageItems, and selects the first one. Indicator and
 * arrow clicks all end in selectPageNum. That method compares the clicked row with the
 * selectedPageNum snapshot, then highlights the indicator, reports the row to the
 * PageChangeListener and notifies the PageNumListeners.
 */
package com.ixsalia.product.retail;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixsalia.db.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.util.ToastUtil;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class HorizontalLqkPageView extends RelativeLayout {
    private static final String TAG = HorizontalLqkPageView.class.getSimpleName();

    /**
     * readAttributes always runs before this value is read and replaces it, so without the
     * attribute the container gets colour 0 rather than black.
     */
    private int indicatorColor = Color.BLACK;
    private int paddingLeft, paddingRight, paddingTop, paddingBottom;
    /**
     * Number of indicator slots on a page, which is also how many rows one page covers. It is
     * fixed once initViews has built the indicators.
     */
    private int pageSize;
    private int itemWidth;
    private int textSize;

    private final List<PageNum> pageNums = new ArrayList<>();
    /**
     * Holds a copy, not the live PageNum, so the in-place relabelling done by updatePageItems does
     * not change what is compared in selectPageNum.
     */
    private PageNum selectedPageNum;
    private HorizontalRetailProductListView productListView;
    private RelativeLayout indicatorContainer;
    private LinearLayout indicatorGroup;
    private ImageView previousButton;
    private ImageView nextButton;
    private Drawable previousBackground;
    private Drawable nextBackground;
    private int numBackgroundRes;
    private List<PageNumListener> listeners = new ArrayList<>();
    private PageNumListener defaultListener;
    /**
     * Set only for the length of setTotalItemCount. The notify loops check it on every pass.
     */
    private boolean updating;

    /**
     * 1-based once setTotalItemCount has run; it stays 0 until then.
     */
    private int currentPage = 0;
    private int totalItemCount;
    private int rowCount;
    private int pageCount;
    private PageChangeListener pageChangeListener;
    private SparseBooleanArray selectedPages = new SparseBooleanArray();

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, com.ixsalia.rhodolite.R.styleable.LqkPageView);
        pageSize = a.getInteger(com.ixsalia.rhodolite.R.styleable.LqkPageView_num_size, 0);
        indicatorColor = a.getInteger(com.ixsalia.rhodolite.R.styleable.LqkPageView_num_indicator_backgroundColor, 0);

        paddingLeft = a.getDimensionPixelSize(com.ixsalia.rhodolite.R.styleable.LqkPageView_num_indicator_paddingLeft, 0);
        paddingRight = a.getDimensionPixelSize(com.ixsalia.rhodolite.R.styleable.LqkPageView_num_indicator_paddingRight, 0);
        paddingTop = a.getDimensionPixelSize(com.ixsalia.rhodolite.R.styleable.LqkPageView_num_indicator_paddingTop, 0);
        paddingBottom = a.getDimensionPixelSize(com.ixsalia.rhodolite.R.styleable.LqkPageView_num_indicator_paddingBottom, 0);
        // Both fallbacks are raw pixel values, and textSize is later applied with COMPLEX_UNIT_PX,
        // so the default text is 16 px, not 16 sp.
        itemWidth = a.getDimensionPixelSize(com.ixsalia.rhodolite.R.styleable.LqkPageView_num_text_width, 63);
        textSize = a.getDimensionPixelSize(com.ixsalia.rhodolite.R.styleable.LqkPageView_num_text_size, 16);
        if (a.hasValue(com.ixsalia.rhodolite.R.styleable.LqkPageView_num_pre_drawable)) {
            previousBackground = a.getDrawable(com.ixsalia.rhodolite.R.styleable.LqkPageView_num_pre_drawable);
        }

        if (a.hasValue(com.ixsalia.rhodolite.R.styleable.LqkPageView_num_next_drawable)) {
            nextBackground = a.getDrawable(com.ixsalia.rhodolite.R.styleable.LqkPageView_num_next_drawable);
        }

        if (a.hasValue(com.ixsalia.rhodolite.R.styleable.LqkPageView_num_text_drawable)) {
            // When the attribute is missing, numBackgroundRes stays 0, and
            // setBackgroundResource(0) in createIndicatorView leaves the indicator without a
            // background.
            numBackgroundRes = a.getResourceId(com.ixsalia.rhodolite.R.styleable.LqkPageView_num_text_drawable, com.ixsalia.vip.R.drawable.iv_num_background_next_pre);
        }

        a.recycle();
    }

    private TextView createIndicatorView(final PageNum pageNum) {
        TextView view = new TextView(getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setTextColor(getResources().getColorStateList(com.ixsalia.vip.R.color.num_text_color));
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // The click handler reads the PageNum back from the tag, so the tag must stay the PageNum
        // that owns this view.
        view.setTag(pageNum);
        view.setClickable(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                onPageNumClicked((PageNum) view.getTag());
            }
        });

        view.setVisibility(pageNum.visibility);
        view.setBackgroundResource(numBackgroundRes);
        view.setText(pageNum.text);
        return view;
    }

    private void bindNavigationClicks() {
        nextButton.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            // Also true when pageCount is 0 (no rows), so on an empty list the arrow only shows
            // the toast.
            if (currentPage >= pageCount) {
                // 已经到最后一页，不能继续点击
                ToastUtil.show(R.string.pos_page_num_has_reached_the_end);
            } else {
                currentPage++;
                refreshPage();
                // refreshPage has just renumbered the slots, so slot 0 now holds a different row
                // from the snapshot and goes through the full select path.
                selectPageNum(getPageNum(0), true);
            }
            // 直接点最右边的箭头（下一页），选中的变成了最左边（第一个）的点
        });

        previousButton.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            // Pages start at 1, so page 1 is the lower bound.
            if (currentPage <= 1) {
                ToastUtil.show(R.string.pos_page_num_has_reached_the_first);
            } else {
                currentPage--;
                refreshPage();
                // getPageNum returns null when pageSize is 0, and selectPageNum then only
                // deselects.
                selectPageNum(getPageNum(pageSize - 1), true);
                // 直接点最左边的箭头（上一页），选中的变成了最右边（最后一个）的点
            }
        });
    }
    public void refreshPage() {
        updatePageItems(getItemCountOnCurrentPage());
    }

    /**
     * Example with pageSize 5 and 12 rows, so pageCount is 3: pages 1 and 2 return 5, and page 3
     * returns 12 % 5 = 2. With 10 rows, page 2 returns 5 because 10 % 5 == 0. A rowCount of 0
     * returns 0, which hides every slot.
     */
    private int getItemCountOnCurrentPage() {
        // 两种情况会导致不需要隐藏点
        //   1. 当前页不是最后一页，此时所有点都是用的，那么不需要隐藏
        //   2. 最后一页刚好是用完所有点的
        if (rowCount == 0) {
            return 0;
        } else if (currentPage != pageCount || rowCount % pageSize == 0) {
            return pageSize;
        } else {
            return rowCount % pageSize;
        }
    }
    public HorizontalLqkPageView(Context context) {
        this(context, null);
    }

    public HorizontalLqkPageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalLqkPageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        readAttributes(context, attrs);
        initViews(context);
        bindNavigationClicks();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Two-pointer events are consumed here and never reach the RelativeLayout handler.
        if (event.getPointerCount() == 2) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void onPageNumClicked(PageNum pageNum) {
        selectPageNum(pageNum, true);
    }

    private void initViews(Context context) {

        // Inflated with no root and then attached with addView, so the container's layout params
        // are applied only when it is added here.
        View view = View.inflate(context, com.ixsalia.rhodolite.R.layout.horizontal_list_page_view, null);
        productListView = view.findViewById(com.ixsalia.rhodolite.R.id.lv_product);
        indicatorContainer = view.findViewById(com.ixsalia.vip.R.id.indicator);
        previousButton = view.findViewById(com.ixsalia.vip.R.id.iv_num_pre);
        nextButton = view.findViewById(com.ixsalia.vip.R.id.iv_num_next);
        indicatorGroup = view.findViewById(com.ixsalia.vip.R.id.indicatorGroup);
        indicatorContainer.setBackgroundColor(indicatorColor);
        indicatorContainer.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        nextButton.setBackgroundDrawable(nextBackground);
        previousButton.setBackgroundDrawable(previousBackground);

        addView(view);

        // Registered first, so the reverse-order notify loops call it after every listener added
        // later.
        defaultListener = new DefaultPageNumListener(productListView);
        addListener(defaultListener);

        // 创建指定数量的点，用来显示页码
        for (int i = 0; i < pageSize; i++) {
            PageNum pageNum = createPageNum();
            pageNum.setText(String.valueOf(i + 1));
            addPageNum(pageNum, false);
        }

        // Every slot still has positionInRecyclerView 0 at this point, so the snapshot made here
        // holds row 0. When pageSize is 0, getPageNum returns null and nothing is selected.
        onPageNumClicked(getPageNum(0));
    }



    @DebugLog
    public void updatePageItems(int itemCount) {
        for (int i = 0; i < pageSize; i++) {
            PageNum pageNum = pageNums.get(i);
            final int currentPageNumPage = currentPage;
            // Absolute row index across all pages. With pageSize 5 on page 2, slots 0..4 get rows
            // 5..9 and labels "6".."10".
            final int positionInRecyclerView = (currentPageNumPage - 1) * pageSize + i;
            pageNum.currentPage = currentPage;
            pageNum.positionInRecyclerView = positionInRecyclerView;
            pageNum.text = String.valueOf(positionInRecyclerView + 1);
            // With itemCount below pageSize, only the first itemCount slots stay visible and the
            // rest become GONE. refreshPage never passes more than pageSize.
            if (itemCount <= pageSize) {
                pageNum.visibility = i < itemCount ? VISIBLE : GONE;
            } else {
                pageNum.visibility = VISIBLE;
            }
            pageNum.updateView();
        }
    }

    public HorizontalRetailProductListView getProductListView() {
        return productListView;
    }

    @DebugLog
    public void setTotalItemCount(int totalProductCount, int itemsPerRow) {
        // While updating is true, the notify loops skip every PageNumListener. pageChangeListener
        // is not gated by this flag and still fires from selectPageNum.
        updating = true;
        this.totalItemCount = totalProductCount;
        Log.d(TAG, "totalRvItemCount setTotalRvItemNum() called" + totalItemCount);
        // Example: 23 products at 2 per row gives ceil(11.5) = 12 rows; with pageSize 5, pageCount
        // is ceil(2.4) = 3.
        this.rowCount = (int) Math.ceil((double) totalProductCount / itemsPerRow);
        currentPage = 1;
        selectedPages.clear();
        selectedPages.append(currentPage, true);
        this.pageCount = (int) Math.ceil((double) rowCount / pageSize);
        refreshPage();
        // If the snapshot already holds row 0, as it does right after construction, this takes the
        // reselect branch. The highlight and pageChangeListener are then left as they are, and the
        // reselect notification is skipped because updating is still true.
        selectPageNum(getPageNum(0), true);

        updating = false;
    }

    @DebugLog
    void selectPageNum(PageNum pageNum, boolean updateIndicator) {
        int positionInIndicator;
        Log.d(TAG, "selectPageNum() called with: pageNum = [" + pageNum + "], updateIndicator = [" + updateIndicator + "]");
        // Selection identity is the absolute row index, not the slot. The same slot on another
        // page counts as a new selection.
        if (selectedPageNum != null && pageNum != null && selectedPageNum.positionInRecyclerView == pageNum.positionInRecyclerView) {
            notifyReselected(pageNum);
        } else {
            if (updateIndicator) {
                // A PageNum that was never added to the list keeps position -1, so it changes
                // neither the highlight nor the PageChangeListener, yet it still becomes the
                // selection below.
                positionInIndicator = pageNum != null ? pageNum.getPosition() : -1;
                if (positionInIndicator != -1) {
                    setIndicatorSelected(positionInIndicator);
                    if (pageChangeListener != null) {
                        pageChangeListener.onPageChanged(pageNum.positionInRecyclerView, true);
                    }
                }

            }

            PageNum oldNum = selectedPageNum;
            if (oldNum != null) {
                notifyDeselected(oldNum);
            }
            if (pageNum != null) {
                // The snapshot is taken after the deselect notification, so listeners see the old
                // selection being deselected before the new one is selected.
                selectedPageNum = pageNum.copy(pageNum);
                notifySelected(pageNum);
            }
        }
    }

    public void addPageNum(@NonNull PageNum pageNum, boolean select) {

        insertPageNum(pageNum, pageNums.size(), select);
    }

    public void insertPageNum(@NonNull PageNum pageNum, int position, boolean select) {
        // createPageNum sets parent to this view, so only PageNums built by this instance pass the
        // check.
        if (pageNum.parent != this) {
            throw new IllegalArgumentException("PageNum belongs to a different LqkPageView.");
        }

        addPageNumAt(pageNum, position);
        indicatorGroup.addView(pageNum.textView);

        // attach goes through onPageNumClicked, so selecting on insert behaves like a user tap on
        // the new slot.
        if (select) {
            pageNum.attach();
        }
    }

    public static class DefaultPageNumListener implements PageNumListener {
        private static final String TAG = "DefaultPageNumListener";

        public DefaultPageNumListener(HorizontalRetailProductListView productListView) {
        }

        @Override
        public void onPageNumSelected(PageNum num) {
            Log.d(TAG, "onNumSelected() called with: pageNum = [" + num + "]");
        }

        @Override
        public void onPageNumReselected(PageNum num) {
        }

        @Override
        public void onPageNumDeselected(PageNum pageNum) {

        }


    }

    public int getPageNumCount() {
        return pageNums.size();
    }

    @DebugLog
    private void setIndicatorSelected(int position) {
        // Assumes the first pageSize children of indicatorGroup are the indicator TextViews in
        // slot order.
        for (int i = 0; i < pageSize; i++) {
            indicatorGroup.getChildAt(i).setSelected(i == position);
        }
    }

    @DebugLog
    private void notifyReselected(@NonNull PageNum pageNum) {
        // Listeners run from the most recently added to the first, and the loop stops as soon as
        // updating is true.
        for (int i = listeners.size() - 1; i >= 0 && !updating; --i) {
            listeners.get(i).onPageNumReselected(pageNum);
        }
    }

    @DebugLog
    private void notifySelected(@NonNull PageNum state) {
        for (int i = listeners.size() - 1; i >= 0 && !updating; --i) {
            listeners.get(i).onPageNumSelected(state);
        }
    }

    private void addPageNumAt(PageNum pageNum, int position) {
        pageNum.setPosition(position);
        pageNums.add(position, pageNum);
        final int count = pageNums.size();
        // Insertion shifts every later PageNum one slot to the right, and its row index is reset
        // to its slot index until updatePageItems sets the real value.
        for (int i = position + 1; i < count; ++i) {
            final PageNum current = pageNums.get(i);
            current.setPosition(i);
            current.setPositionInRecyclerView(i);
        }
    }

    public void setPageChangeListener(PageChangeListener pageChangeListener) {
        this.pageChangeListener = pageChangeListener;
    }

    /**
     * Get the PageNum at the specified index.
     *
     * @param index Index of the PageNum view to obtain
     * @return PageNum
     */
    @Nullable
    public PageNum getPageNum(int index) {
        if (index >= 0 && index < getPageNumCount()) {
            return pageNums.get(index);
        }
        return null;
    }

    public PageNum createPageNum() {
        PageNum pageNum = new PageNum();
        pageNum.visibility = VISIBLE;
        pageNum.parent = this;
        pageNum.currentPage = 1;
        pageNum.textView = createIndicatorView(pageNum);
        return pageNum;
    }

    public void addListener(@NonNull PageNumListener listener) {
        // Duplicates are detected with equals, so a listener already in the list is not added
        // again.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @DebugLog
    private void notifyDeselected(@NonNull PageNum pageNum) {
        for (int i = listeners.size() - 1; i >= 0 && !updating; --i) {
            listeners.get(i).onPageNumDeselected(pageNum);
        }
    }

    public static final class PageNum {

        private int position = -1;

        private CharSequence text;

        private int currentPage;

        private int positionInRecyclerView;

        private CharSequence contentDesc;

        private TextView textView;

        private HorizontalLqkPageView parent;

        private int visibility;

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            final PageNum other = (PageNum) obj;
            // Two PageNums are equal when they sit in the same slot, whatever page or text they
            // hold.
            return position == other.position;
        }

        @Override
        public String toString() {
            return "PageNum{" +
                    "textView=" + textView +
                    ", position=" + position +
                    ", mText=" + text +
                    ",currentPageNumPage=" + currentPage +
                    ",mPositionInRecyclerView=" + positionInRecyclerView +
                    ", mContentDesc=" + contentDesc +
                    ", mPosition=" + position +
                    ", mParent=" + parent +
                    ", visibility=" + visibility +
                    '}';
        }

        public void attach() {
            if (parent == null) {
                throw new IllegalArgumentException("PageNum not attached to a LqkPageView");
            }

            // Selecting runs with updateIndicator true, so it highlights the slot and fires the
            // PageChangeListener as a tap would.
            parent.onPageNumClicked(this);
        }

        void updateView() {
            textView.setVisibility(visibility);
            textView.setText(text);
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public void setPositionInRecyclerView(int positionInRecyclerView) {
            this.positionInRecyclerView = positionInRecyclerView;
        }

        @NonNull
        public PageNum setText(@Nullable CharSequence text) {
            this.text = text;
            textView.setText(text);

            return this;
        }

        /**
         * Reads only source and ignores the receiver. The text is not copied, so a snapshot's text
         * is null.
         */
        PageNum copy(PageNum source) {
            PageNum dest = new PageNum();
            dest.textView = source.textView;
            dest.contentDesc = source.contentDesc;
            dest.position = source.position;
            dest.parent = source.parent;
            dest.positionInRecyclerView = source.positionInRecyclerView;
            dest.visibility = source.visibility;
            dest.currentPage = source.currentPage;
            return dest;
        }
    }

    public interface PageNumListener {
        void onPageNumSelected(PageNum pageNum);

        void onPageNumReselected(PageNum pageNum);

        void onPageNumDeselected(PageNum pageNum);
    }

    public interface PageChangeListener {
        /**
         * pagePosition is the absolute row index (positionInRecyclerView), and every call shown in
         * this class passes fromUser as true.
         */
        void onPageChanged(int pagePosition, boolean fromUser);
    }
}
