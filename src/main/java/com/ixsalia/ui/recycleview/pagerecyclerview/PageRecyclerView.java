/*
 * Makes a RecyclerView snap by whole pages along its scroll axis and reports paging events to
 * registered listeners. setupPaging installs two listeners. The fling listener picks the page next
 * to dragStartPage in the fling direction. The scroll listener records dragStartPage when a drag
 * begins, snaps to the nearest page when scrolling stops between pages, and updates currentPage
 * only when the list rests on a page boundary. scrollToPage is the one path that moves the list.
 * pageLength and scrollOffset measure pixels along whichever axis the layout manager scrolls, so
 * the layout manager decides horizontal or vertical paging.
 */
package com.ixsalia.ui.recycleview.pagerecyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 按页翻动的 RecyclerView：一页就是控件的宽（横向布局）或高（纵向布局），
 * 手指滑动或快速拨动后总是停在某一页的开头，像 ViewPager 一样。
 * 页码从 0 开始；列表的格子要铺满整页（不足一页时由适配器补空格）。
 */
public class PageRecyclerView extends RecyclerView {

    /** 与 ViewPager.OnPageChangeListener 相同的回调；state 取 RecyclerView.SCROLL_STATE_* */
    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    /**
     * Each callback loops over a copy, so a listener may register another listener while it is
     * being notified.
     */
    private final List<OnPageChangeListener> pageChangeListeners = new ArrayList<>();
    /**
     * Guards setupPaging so the fling and scroll listeners are installed at most once.
     */
    private boolean pagingEnabled;
    /**
     * Changed only by updateCurrentPage and reset. A smooth scroll leaves it unchanged until
     * scrolling goes idle on a page boundary.
     */
    private int currentPage;
    /** 开始拖动时所在的页，快速拨动时按方向翻到相邻页 */
    private int dragStartPage;

    public PageRecyclerView(@NonNull Context context) {
        super(context);
    }

    public PageRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PageRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 开启按页翻动，在设置 LayoutManager 之后调用；重复调用没有影响。
     */
    public void setupPaging() {
        if (pagingEnabled) {
            return;
        }
        pagingEnabled = true;
        // Returning true replaces RecyclerView's own momentum fling, so a fling moves at most one
        // page from where the drag started.
        setOnFlingListener(new OnFlingListener() {
            @Override
            public boolean onFling(int velocityX, int velocityY) {
                int velocity = isHorizontal() ? velocityX : velocityY;
                // Direction decides the page, not speed: from page 2, any positive velocity
                // targets page 3 and any negative one page 1. Zero velocity falls back to the
                // nearest page.
                int target = velocity > 0 ? dragStartPage + 1 : velocity < 0 ? dragStartPage - 1 : nearestPage();
                // clampPage keeps the target within 0 to pageCount - 1, so a fling past the last
                // page stays on it.
                scrollToPage(clampPage(target), true);
                return true;
            }
        });
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == SCROLL_STATE_DRAGGING) {
                    // Snapshot taken at drag start, so the fling target is relative to the page
                    // the finger started on, not to wherever the list is mid-drag.
                    dragStartPage = currentPage;
                } else if (newState == SCROLL_STATE_IDLE) {
                    int offset = scrollOffset();
                    int pageLength = pageLength();
                    // A page length of 0 (no layout yet) skips snapping. Otherwise a non-zero
                    // remainder means the list rests between pages, e.g. offset 1500 with length
                    // 1000 leaves 500.
                    if (pageLength > 0 && offset % pageLength != 0) {
                        // 停在两页之间时回到最近的一页
                        scrollToPage(nearestPage(), true);
                        // If smoothScrollBy started a snap, the state has left IDLE. Returning
                        // withholds this IDLE notice. The next IDLE runs the branch again, finds
                        // the offset aligned, and updates the page.
                        if (getScrollState() != SCROLL_STATE_IDLE) {
                            // 已开始回弹，等回弹停下时再通知
                            return;
                        }
                    } else {
                        // Already aligned, so rounding gives the exact page, e.g. offset 2000 with
                        // length 1000 gives page 2.
                        updateCurrentPage(nearestPage());
                    }
                }
                // Every state change reaches listeners except an IDLE that started a snap.
                for (OnPageChangeListener listener : new ArrayList<>(pageChangeListeners)) {
                    listener.onPageScrollStateChanged(newState);
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                int pageLength = pageLength();
                // Before layout the length is 0 and dividing by it would throw, so no event is
                // sent.
                if (pageLength <= 0) {
                    return;
                }
                int offset = scrollOffset();
                // Integer division gives the page at the leading edge, and the remainder gives the
                // pixels into it. Offset 1250 with length 1000 gives page 1, 250 pixels, fraction
                // 0.25.
                int page = offset / pageLength;
                int pixels = offset - page * pageLength;
                for (OnPageChangeListener listener : new ArrayList<>(pageChangeListeners)) {
                    listener.onPageScrolled(page, pixels / (float) pageLength, pixels);
                }
            }
        });
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        if (listener != null && !pageChangeListeners.contains(listener)) {
            pageChangeListeners.add(listener);
        }
    }

    /** 当前页，从 0 开始 */
    public int getCurrentPage() {
        return currentPage;
    }

    /** 页数（按内容总长度计算，至少为 1） */
    public int getPageCount() {
        int pageLength = pageLength();
        if (pageLength <= 0) {
            return 1;
        }
        int range = isHorizontal() ? computeHorizontalScrollRange() : computeVerticalScrollRange();
        // Ceiling division of the total scroll range: range 2500 with length 1000 gives 3 pages. A
        // range of 0 gives 0, which is raised to 1.
        return Math.max(1, (range + pageLength - 1) / pageLength);
    }

    /**
     * 翻到第 page 页（从 0 开始）。
     *
     * @param smooth 为 true 时滚动过去，否则立即跳过去
     */
    public void scrollToPage(int page, boolean smooth) {
        int pageLength = pageLength();
        // Negative pages become 0. There is no upper bound here; callers inside this class clamp
        // first.
        int target = Math.max(page, 0);
        if (pageLength > 0) {
            // Distance is relative to the current offset: page 3 with length 1000, starting from
            // offset 2400, moves 600 pixels.
            int distance = target * pageLength - scrollOffset();
            // When the list is already on the page, or the length is 0, nothing scrolls and
            // currentPage is set at once below.
            if (distance != 0) {
                if (smooth) {
                    if (isHorizontal()) {
                        smoothScrollBy(distance, 0);
                    } else {
                        smoothScrollBy(0, distance);
                    }
                    // 滚动停下时（SCROLL_STATE_IDLE）再更新当前页
                    return;
                }
                // Stops any running fling or smooth scroll so it cannot carry the list away from
                // the page after the jump.
                stopScroll();
                if (isHorizontal()) {
                    scrollBy(distance, 0);
                } else {
                    scrollBy(0, distance);
                }
            }
        }
        updateCurrentPage(target);
    }

    /** 回到第一页（数据整体替换后调用） */
    public void reset() {
        stopScroll();
        // Fields are cleared directly rather than through updateCurrentPage, so the reset sends no
        // onPageSelected.
        scrollToPosition(0);
        currentPage = 0;
        dragStartPage = 0;
    }

    private void updateCurrentPage(int page) {
        // Same page is ignored, so onPageSelected fires only on an actual change.
        if (page == currentPage) {
            return;
        }
        currentPage = page;
        for (OnPageChangeListener listener : new ArrayList<>(pageChangeListeners)) {
            listener.onPageSelected(page);
        }
    }

    private int clampPage(int page) {
        // getPageCount is at least 1, so the upper bound is never below 0.
        return Math.max(0, Math.min(page, getPageCount() - 1));
    }

    private int nearestPage() {
        int pageLength = pageLength();
        if (pageLength <= 0) {
            return 0;
        }
        // Rounds to the nearest page: offset 1499 with length 1000 gives page 1, and 1500 gives
        // page 2.
        return clampPage(Math.round(scrollOffset() / (float) pageLength));
    }

    private boolean isHorizontal() {
        LayoutManager layoutManager = getLayoutManager();
        // With no layout manager, paging is treated as horizontal.
        return layoutManager == null || layoutManager.canScrollHorizontally();
    }

    /**
     * 一页的长度：控件内放得下的整格的长度（格宽按控件宽度整除列数得到，常比控件略窄），
     * 这样翻页后每页的第一列正好在左边。
     */
    private int pageLength() {
        int length = isHorizontal()
                ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
        View cell = getChildCount() > 0 ? getChildAt(0) : null;
        int cellLength = cell == null ? 0 : isHorizontal() ? cell.getWidth() : cell.getHeight();
        // Trims the length to a whole number of cells measured from the first child: 1000 pixels
        // with 333-pixel cells gives 999. With no children, or a cell larger than the view, the
        // full length is kept.
        if (cellLength > 0 && length >= cellLength) {
            length -= length % cellLength;
        }
        return length;
    }

    private int scrollOffset() {
        return isHorizontal() ? computeHorizontalScrollOffset() : computeVerticalScrollOffset();
    }
}
