/*
 * Shows a paged list in a PageRecyclerView with a strip of clickable page-number labels and
 * prev/next buttons that move the strip one group at a time. The labels are a fixed pool of
 * pageSize PageNum slots that are reused; refreshPageNums rewrites their text, RecyclerView page
 * index and visibility whenever the strip changes. Selecting a slot (click, button, select(),
 * setTotalItemCount) goes through selectPageNum, which highlights the label, notifies
 * PageNumCallback listeners in reverse order (PageNumSyncListener then scrolls the list) and
 * reports to OnPageChangeListener. Scrolling the list goes the other way: PageChangeListener maps
 * the new page back to a slot, moves the strip if needed and selects it. setTotalItemCount must be
 * called before the page and strip counts mean anything.
 */
package com.ixsalia.ui.recycleview.pagerecyclerview;

import android.content.Context;
import android.content.res.TypedArray;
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

import com.ixsalia.infrastructure.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.util.ToastUtil;

import hugo.weaving.DebugLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Strip numbering is 1-based (currentPage, pageCount) while list pages and slot indexes are
 * 0-based.
 */
public class LqkPageView extends RelativeLayout {
    private static final String TAG = LqkPageView.class.getSimpleName();
    private RelativeLayout indicatorLayout;
    private LinearLayout indicatorGroup;
    private PageRecyclerView recyclerView;
    /**
     * Snapshot copy of the last selected slot, not the slot itself, so later rewrites of the
     * reused slot do not change what counts as selected.
     */
    private PageNum selectedPageNum;
    private int indicatorBackground = 0xff000000;
    private Drawable nextDrawable;
    private Drawable prevDrawable;
    private int textDrawableRes;
    private ImageView prevButton;
    private ImageView nextButton;
    private int indicatorPaddingLeft;
    private int indicatorPaddingRight;
    private int indicatorPaddingTop;
    private int indicatorPaddingBottom;
    private int textSize;
    private int textWidth;
    /**
     * Number of labels in one strip, read from num_size; the modulo and division steps below rely
     * on it being positive.
     */
    private int pageSize;
    private PageNumListener listener;
    /**
     * 1-based index of the strip currently shown; for example with pageSize 5, strip 2 covers list
     * pages 5 to 9.
     */
    private int currentPage;
    /**
     * Number of strips, ceil(totalPages / pageSize); for example 23 pages in strips of 5 gives 5.
     */
    private int pageCount;
    private PageChangeListener pageChangeListener;
    private PageNumCallback numSelectCallback;


    private final List<PageNum> pageNums = new ArrayList<>();
    private List<PageNumCallback> listeners = new ArrayList<>();
    /**
     * Only ever holds the current strip index, so lookups of any other strip return false.
     */
    private SparseBooleanArray selectedPages = new SparseBooleanArray();
    /**
     * While true, the notify loops stop at once, so listeners hear nothing during a full reset.
     */
    private boolean updating;
    private int itemsPerPage;//每页的item数量
    private int totalRvItemCount;// 总item个数
    private int totalPages;//总页数
    public LqkPageView(Context context) {
        this(context, null);
    }

    public LqkPageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LqkPageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }


    /**
     * Order matters: attributes must be read before views are built, because inflateViews uses
     * pageSize, paddings and drawables, and the buttons must exist before listeners are bound.
     */
    private void init(Context context, AttributeSet attrs) {
        readAttributes(context, attrs);
        inflateViews(context);
        bindClickListeners();
    }

    private void bindClickListeners() {
        nextButton.setOnClickListener((v) -> {
            TrackViewHelper.trackViewOnClick(v);
            // Moves forward only while a later strip exists; the new strip starts at slot 0, its
            // first page.
            if (currentPage < pageCount) {
                currentPage++;
                refreshCurrentPage();
                selectPageNum(getPageNumAt(0), true);
            } else {
                ToastUtil.show(R.string.pos_page_num_has_reached_the_end);
            }
        });
        prevButton.setOnClickListener((v) -> {
            TrackViewHelper.trackViewOnClick(v);
            // On the way back the target is the last slot, pageSize - 1, because any strip before
            // the last one is always full.
            if (currentPage == 1) {
                ToastUtil.show(R.string.pos_page_num_has_reached_the_first);
            } else {
                currentPage--;
                refreshCurrentPage();
                selectPageNum(getPageNumAt(pageSize - 1), true);
            }
        });
    }

    private void onPageNumClicked(PageNum pageNum) {
        selectPageNum(pageNum, true);
    }

    /**
     * Marks the current strip as the only selected one and redraws the labels with the number of
     * pages this strip really has.
     */
    public void refreshCurrentPage() {
        selectedPages.clear();
        selectedPages.put(currentPage, true);
        refreshPageNums(getCurrentPageSize());
    }

    /**
     * Every strip but the last is full; the last holds what is left over. Example: 23 pages in
     * strips of 5 leaves 3 on the last strip; 20 pages leaves remainder 0, so the full 5 is used.
     */
    private int getCurrentPageSize() {
        if (currentPage != pageCount) {
            return pageSize;
        }
        final int remainder = totalPages % pageSize;
        return remainder == 0 ? pageSize : remainder;
    }

    /**
     * 根据当前页和当前页policy size刷新所有{@link PageNum}的position和text.
     *
     * @param currentPagePolicySize 当前页policy size
     */
    @DebugLog
    public void refreshPageNums(int currentPagePolicySize) {
        for (int i = 0; i < pageSize; i++) {
            PageNum pageNum = pageNums.get(i);
            //刷新current value and position
            int positionInRecyclerView=(currentPage-1)*pageSize + i;
            pageNum.currentPage = currentPage;
            pageNum.positionInRecyclerView = positionInRecyclerView;
            pageNum.text = String.valueOf(positionInRecyclerView + 1);
            // Slots past the pages this strip really has are hidden with GONE, so a last strip of
            // 3 shows only slots 0 to 2.
            if (currentPagePolicySize <= pageSize) {
                //刷新Visibility
                pageNum.visibility = (i < currentPagePolicySize) ? VISIBLE : GONE;
            } else {
                pageNum.visibility = VISIBLE;
            }
            pageNum.updateView();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any event with exactly two pointers is consumed here and never reaches the default
        // handling.
        if (event.getPointerCount() == 2) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 是否是最后一页
     */
    public boolean isOnLastPage() {
        return currentPage == pageCount;
    }

    /**
     * 总页数
     */
    public int getTotalPages() {
        return this.totalPages;

    }

    /**
     * True when the current strip is the last one, because selectedPages holds only currentPage.
     */
    public boolean isLastPageSelected() {
        return selectedPages.get(pageCount);
    }

    /**
     * 有删除行为
     */
    public void reduceTotalItemCount() {
        totalRvItemCount--;
        Log.d(TAG, "totalRvItemCount reduceTotalRvItemCount() called" + totalRvItemCount);
    }

    /**
     * 选中当前页码条中的最后一个页码
     */
    public void goToPreviousPage() {
        // Picks the last visible slot of the current strip, for example slot 2 when the last strip
        // shows 3 pages.
        selectPageNum(getPageNumAt(getCurrentPageSize() - 1), true);
    }

    /**
     * @return 页码改变则返回页码差值，否则返回0
     */
    public int updatePageCount() {
        Log.d(TAG, "totalRvItemCount totalPageChange() called" + totalRvItemCount);
        // Example: 21 items at 10 per page were 3 pages; after a removal brings the count to 20
        // this gives 2, so diff is -1.
        int totalPageNew = (int) Math.ceil((double) totalRvItemCount / (double) itemsPerPage);
        int diff = totalPageNew - totalPages;
        if (0 != diff) {
            totalPages = totalPageNew;
            pageCount = (int) Math.ceil((double) (totalPageNew) / (double) pageSize);
            // If the strip count shrank below the current strip, the view jumps to the new last
            // strip; a count of 0 leaves currentPage unchanged.
            if (pageCount > 0 && currentPage > pageCount) {
                currentPage = pageCount;
                refreshCurrentPage();
            }
        }
        return diff;
    }

    /**
     * @param position 表示{@link PageRecyclerView}中的position
     */
    public
    @Nullable
    PageNum getPageNumForIndex(int position) {
        // Maps a 0-based list page to its slot and sets the slot's strip from it. Example: page 7
        // with pageSize 5 goes to slot 2 on strip ceil(8 / 5) = 2. Returns null if the slot pool
        // is smaller than pageSize.
        PageNum pageNum = getPageNumAt(position % pageSize);
        if (pageNum != null) {
            pageNum.currentPage = (int) Math.ceil((double) (position + 1) / (double) pageSize);
            pageNum.positionInRecyclerView = position;
        }
        return pageNum;
    }

    public int getPageNumCount() {
        return pageNums.size();
    }

    /**
     * Builds a slot owned by this view with its own label; it still has to be added with
     * addPageNum before it is part of the strip.
     */
    public PageNum createPageNum() {
        PageNum pageNum = new PageNum();
        pageNum.visibility = VISIBLE;
        pageNum.parent = this;
        pageNum.currentPage = 1;
        pageNum.textView = createPageNumView(pageNum);
        return pageNum;
    }

    private TextView createPageNumView(PageNum pageNum) {
        TextView text = new TextView(getContext());
        // Width comes from num_text_width in pixels and height fills the strip.
        text.setLayoutParams(new ViewGroup.LayoutParams(textWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        text.setTextColor(getResources().getColorStateList(R.color.num_text_color));
        text.setGravity(Gravity.CENTER);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // The tag links the label back to its slot so a click selects the right PageNum.
        text.setTag(pageNum);
        text.setClickable(true);
        text.setOnClickListener((v) -> {
            TrackViewHelper.trackViewOnClick(v);
            onPageNumClicked((PageNum) text.getTag());
        });
        text.setVisibility(pageNum.visibility);
        text.setBackgroundResource(textDrawableRes);
        text.setText(pageNum.text);
        return text;
    }

    public void addPageNum(@NonNull PageNum pageNum, boolean select) {
        addPageNum(pageNum, pageNums.size(), select);
    }

    public void addPageNum(@NonNull PageNum pageNum, int position, boolean select) {
        // Only slots built by this view's createPageNum can be added, since their label and click
        // handling point back here.
        if (pageNum.parent != this) {
            throw new IllegalArgumentException("PageNum belongs to a different LqkPageView.");
        }

        insertPageNum(pageNum, position);
        // The label is appended to the strip's layout, while the list insert honours position, so
        // the two orders match only when adding at the end.
        indicatorGroup.addView(pageNum.textView);
        if (select) {
            pageNum.select();
        }
    }

    private void insertPageNum(PageNum pageNum, int position) {
        pageNum.setPosition(position);
        pageNums.add(position, pageNum);

        final int count = pageNums.size();
        // Slots after the insertion point move up by one; their index and list page are reset to
        // their new index.
        for (int i = position + 1; i < count; ++i) {
            pageNums.get(i).setPosition(i);
            pageNums.get(i).setPositionInRecyclerView(i);
        }
    }


    @DebugLog
    private void notifyNumSelected(@NonNull PageNum pageNum) {
        // Listeners run newest first; the !updating test in the loop condition lets
        // setTotalItemCount silence all of them.
        for (int i = listeners.size() - 1; i >= 0 && !updating; i--) {
            listeners.get(i).onNumSelected(pageNum);
        }
    }

    @DebugLog
    private void notifyNumReselected(@NonNull PageNum pageNum) {
        for (int i = listeners.size() - 1; i >= 0 && !updating; i--) {
            listeners.get(i).onNumReselected(pageNum);
        }
    }

    @DebugLog
    private void notifyNumUnselected(@NonNull PageNum pageNum) {
        for (int i = listeners.size() - 1; i >= 0 && !updating; i--) {
            listeners.get(i).onNumUnselected(pageNum);
        }
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LqkPageView);
        // Missing num_size gives 0, in which case no slots are built and the first selection does
        // nothing.
        pageSize = typedArray.getInteger(R.styleable.LqkPageView_num_size, 0);

        // The attribute value, defaulting to 0, replaces the field's initial colour.
        indicatorBackground = typedArray.getInteger(R.styleable.LqkPageView_num_indicator_backgroundColor, 0);
        indicatorPaddingLeft = typedArray.getDimensionPixelSize(R.styleable.LqkPageView_num_indicator_paddingLeft, 0);
        indicatorPaddingRight = typedArray.getDimensionPixelSize(R.styleable.LqkPageView_num_indicator_paddingRight, 0);
        indicatorPaddingTop = typedArray.getDimensionPixelSize(R.styleable.LqkPageView_num_indicator_paddingTop, 0);
        indicatorPaddingBottom = typedArray.getDimensionPixelSize(R.styleable.LqkPageView_num_indicator_paddingBottom, 0);
        // Fallbacks are raw pixel counts, 63 wide and 16 for text size.
        textWidth = typedArray.getDimensionPixelSize(R.styleable.LqkPageView_num_text_width, 63);
        textSize = typedArray.getDimensionPixelSize(R.styleable.LqkPageView_num_text_size, 16);
        if (typedArray.hasValue(R.styleable.LqkPageView_num_pre_drawable)) {
            prevDrawable = typedArray.getDrawable(R.styleable.LqkPageView_num_pre_drawable);
        }
        if (typedArray.hasValue(R.styleable.LqkPageView_num_next_drawable)) {
            nextDrawable = typedArray.getDrawable(R.styleable.LqkPageView_num_next_drawable);
        }
        if (typedArray.hasValue(R.styleable.LqkPageView_num_text_drawable)) {
            // textDrawableRes keeps 0 when the attribute is absent, and setBackgroundResource then
            // sets no background.
            textDrawableRes = typedArray.getResourceId(R.styleable.LqkPageView_num_text_drawable, R.drawable.iv_num_background_next_pre);
        }
        typedArray.recycle();
    }

    private void inflateViews(Context context) {
        View rootView = inflate(context, R.layout.horizontal_page_view, null);
        indicatorLayout = (RelativeLayout) rootView.findViewById(R.id.indicator);
        prevButton = (ImageView) rootView.findViewById(R.id.iv_num_pre);
        nextButton = (ImageView) rootView.findViewById(R.id.iv_num_next);
        indicatorGroup = (LinearLayout) rootView.findViewById(R.id.indicatorGroup);
        recyclerView = (PageRecyclerView) rootView.findViewById(R.id.recyclerView);
        //设置背景颜色
        indicatorLayout.setBackgroundColor(indicatorBackground);
        //设置下面的padding
        indicatorLayout.setPadding(indicatorPaddingLeft, indicatorPaddingTop, indicatorPaddingRight, indicatorPaddingBottom);
        nextButton.setBackgroundDrawable(nextDrawable);
        prevButton.setBackgroundDrawable(prevDrawable);
        addView(rootView);

        //注册监听器,同步PageNum选中效果
        numSelectCallback = new PageNumSyncListener(recyclerView);
        // PageNumSyncListener turns a slot selection into a list scroll.
        addCallback(numSelectCallback);
        //初始化,注册监听器，以便于获取开始滚动一页，滚动释放时把页码选中
        pageChangeListener = new PageChangeListener(this);
        // PageChangeListener turns list page changes back into slot selections; it is reset before
        // being attached so both scroll states start at 0.
        pageChangeListener.reset();
        //添加监听器
        recyclerView.addOnPageChangeListener(pageChangeListener);
        //初始化每页PageNum
        for (int i = 0; i < pageSize; i++) {
            PageNum pageNum = createPageNum();
            pageNum.setText(String.valueOf(i + 1));
            addPageNum(pageNum, false);
        }
        //默认选中第一个PageNum
        PageNum firstPageNum = getPageNumAt(0);
        // Selects slot 0 at start-up; updating is false here, so listeners are notified.
        onPageNumClicked(firstPageNum);
    }

    /**
     * @param pageNum         被选中的页码。
     * @param updateIndicator 是否更新页码条的选中状态
     */
    @DebugLog
    void selectPageNum(PageNum pageNum, boolean updateIndicator) {
        Log.d(TAG, "selectPageNum() called with: " + "pageNum = [" + pageNum + "], " + "updateIndicator = [" + updateIndicator + "]");
        // Reselection is judged by list page, not slot, so the same slot on another strip counts
        // as a new selection.
        if (selectedPageNum != null
                && pageNum != null
                && selectedPageNum.positionInRecyclerView == pageNum.positionInRecyclerView) {
            notifyNumReselected(pageNum);
        } else {
            if (updateIndicator) {
                int selectedIndex = pageNum != null ? pageNum.getPosition() : -1;
                if (selectedIndex != -1) {
                    updateIndicatorSelection(selectedIndex);
                }
            }
            if (selectedPageNum != null) {
                notifyNumUnselected(selectedPageNum);
            }
            if (pageNum != null) {
                // The stored copy keeps the slot's index, list page, strip and visibility at the
                // moment of selection.
                selectedPageNum = pageNum.copy(pageNum);
                notifyNumSelected(pageNum);
                // The reported page is the 0-based list page, not the slot index.
                if (onPageChangeListener != null) {
                    onPageChangeListener.onPageChanged(pageNum.getPositionInRecyclerView());
                }
            }
        }
    }

    /**
     * 更新页码条的选中状态
     *
     * @param selectedIndex 选中下标
     */
    @DebugLog
    private void updateIndicatorSelection(int selectedIndex) {
        // Highlights exactly one of the first pageSize labels, the one whose index equals the
        // slot's position.
        for (int i = 0; i < pageSize; i++) {
            indicatorGroup.getChildAt(i).setSelected(i == selectedIndex);
        }
    }

    public interface PageNumListener {
    }

    /**
     * 选中的页变化时回调（点页码或翻页），page 为页序号，从 0 开始。
     */
    public interface OnPageChangeListener {
        /**
         * Default no-op, so implementers need not override it.
         */
        default void onPageChanged(int page) {
        }
    }

    private OnPageChangeListener onPageChangeListener;

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.onPageChangeListener = listener;
    }

    /**
     * @param totalItemCount RecyclerView的总项目数
     * @param itemsPerPage   每页项目
     */
    @DebugLog
    public void setTotalItemCount(int totalItemCount, int itemsPerPage) {
        // Recomputes every count from scratch, then shows strip 1 and selects its first slot.
        // Example: 23 items at 10 per page give 3 pages; with pageSize 5 that is one strip showing
        // labels 1 to 3.
        updating = true;
        this.itemsPerPage = itemsPerPage;
        this.totalRvItemCount = totalItemCount;
        Log.d(TAG, "totalRvItemCount setTotalRvItemNum() called" + totalRvItemCount);
        this.totalPages = (int) Math.ceil((double) totalItemCount / (double) itemsPerPage);
        currentPage = 1;
        selectedPages.clear();
        selectedPages.append(currentPage, true);
        // The list is reset directly because listeners, including the scroll sync, are muted while
        // updating is true; OnPageChangeListener still receives page 0.
        recyclerView.reset();
        this.pageCount = (int) Math.ceil((double) totalPages / (double) pageSize);
        refreshCurrentPage();

        //选中第一个PageNum
        PageNum firstPageNum = getPageNumAt(0);
        selectPageNum(firstPageNum, true);

        updating = false;
    }

    public void setListener(PageNumListener listener) {
        this.listener = listener;
    }


    @Nullable
    public PageNum getPageNumAt(int position) {
        // Out-of-range indexes return null instead of throwing, so callers must handle null.
        if (position < 0 || position >= getPageNumCount()) {
            return null;
        }
        return pageNums.get(position);
    }

    public void addCallback(@NonNull PageNumCallback callback) {
        // Duplicates, judged by the callback's equals, are ignored so a listener is never called
        // twice per event.
        if (!listeners.contains(callback)) {
            listeners.add(callback);
        }
    }

    /**
     * Keeps the list in step with the strip by scrolling to the selected slot's page.
     */
    public static class PageNumSyncListener implements PageNumCallback {
        private static final String TAG = "PageNumSyncListener";
        private PageRecyclerView recyclerView;


        public PageNumSyncListener(PageRecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public void onNumSelected(PageNum pageNum) {
            Log.d(TAG, "onNumSelected() called with: pageNum = [" + pageNum + "]");
            // The false flag is passed on to PageRecyclerView as given.
            recyclerView.scrollToPage(pageNum.getPositionInRecyclerView(), false);
        }

        @Override
        public void onNumUnselected(PageNum pageNum) {
            //不用做后续处理
        }

        @Override
        public void onNumReselected(PageNum pageNum) {

        }

    }

    public interface PageNumCallback {

        void onNumSelected(PageNum pageNum);

        void onNumUnselected(PageNum pageNum);

        void onNumReselected(PageNum pageNum);

    }

    /**
     * One reused slot in the strip: its index is fixed by insertion, while its list page, strip,
     * text and visibility are rewritten as the strip moves.
     */
    public static final class PageNum {

        private TextView textView;

        //PageNum position in PageNums array list
        private int position = -1;

        private CharSequence text;
        //PageNum下对应的RecyclerView的position
        private int positionInRecyclerView;
        private CharSequence contentDesc;
        private LqkPageView parent;
        private int currentPage;
        private int visibility;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PageNum pageNum = (PageNum) o;

            // Equality compares only the slot index, so a stored copy equals the slot it was taken
            // from.
            return position == pageNum.position;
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

        /**
         * Pushes the stored visibility and text to the label; refreshPageNums calls it after
         * rewriting each slot.
         */
        void updateView() {
            textView.setVisibility(visibility);
            textView.setText(text);
        }

        public int getPositionInRecyclerView() {
            return positionInRecyclerView;
        }

        /**
         * Selecting a slot detached from a view throws instead of doing nothing.
         */
        public void select() {
            if (parent == null) {
                throw new IllegalArgumentException("PageNum not attached to a LqkPageView");
            }
            parent.onPageNumClicked(this);
        }

        public void setPositionInRecyclerView(int positionInRecyclerView) {
            this.positionInRecyclerView = positionInRecyclerView;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        @NonNull
        public PageNum setText(@Nullable CharSequence text) {
            this.text = text;
            textView.setText(text);
            return this;
        }

        /**
         * Copies every field but text, sharing the same label and parent, so the copy is a
         * snapshot of the slot's state.
         */
        PageNum copy(PageNum pageNum) {
            PageNum res = new PageNum();
            res.textView = pageNum.textView;
            res.contentDesc = pageNum.contentDesc;
            res.position = pageNum.position;
            res.parent = pageNum.parent;
            res.positionInRecyclerView = pageNum.positionInRecyclerView;
            res.visibility = pageNum.visibility;
            res.currentPage = pageNum.currentPage;
            return res;
        }
    }

    /**
     * 页码所在页变化时刷新页码条
     */
    private void updateCurrentPage(PageNum pageNum) {
        // The strip is redrawn only when the slot's strip differs from the one shown.
        if (pageNum != null && currentPage != pageNum.currentPage) {
            currentPage = pageNum.currentPage;
            refreshCurrentPage();
        }
    }


    public static class PageChangeListener implements PageRecyclerView.OnPageChangeListener {
        private static final String TAG = "PageChangeListener";
        /**
         * Held weakly, so this listener does not keep the view alive; once the view is gone, page
         * events are ignored.
         */
        private final WeakReference<LqkPageView> viewRef;
        private int scrollState;
        private int previousScrollState;

        public PageChangeListener(LqkPageView pageIndicatorView) {
            viewRef = new WeakReference<>(pageIndicatorView);
        }

        void reset() {
            scrollState = 0;
            previousScrollState = 0;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Keeps the previous state only for the log line in onPageSelected.
            previousScrollState = scrollState;
            scrollState = state;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            Log.d(TAG, "onPageSelected() called with: " + "position = [" + position + "]" + " and " + "mScrollState=" + "[0]" + "and " + "mPreviousScrollState=" + "[" + previousScrollState + "]");
            LqkPageView view = viewRef.get();
            if (null != view) {
                PageNum current = view.selectedPageNum;
                //避免已经选中的effect.
                if (current.positionInRecyclerView != position
                        //排除滑动到最后一页没有数据的PageNum.
                        && position < view.getTotalPages()) {
                    //根据RecyclerView的position来重新设置pageNum的positionInRecyclerView
                    PageNum pageNum = view.getPageNumForIndex(position);
                    view.updateCurrentPage(pageNum);
                    view.selectPageNum(pageNum, true);
                }
            }

        }
    }
}
