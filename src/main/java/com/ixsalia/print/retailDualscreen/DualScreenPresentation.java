/*
 * Drives a customer-facing second screen during checkout by showing a cart list with totals and a
 * QR-code or payment-image area side by side. The constructor inflates one PresentationViews and
 * hands it to both controllers, so the cart controller and the QR controller write into the same
 * view tree. PaymentQrController cycles image files on a Handler timer. PosDisplayController fills
 * the product list and the money labels. When the cart panel is shown or hidden, PresentationViews
 * flips its expanded flag and asks the QR controller, through the static current() instance, to
 * advance a page. PosDisplayController.initView must run before any call that touches its adapter.
 */
package com.ixsalia.print.retailDualscreen;

import android.annotation.TargetApi;
import android.app.Presentation;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.product.models.ClothesSizeInfo;
import com.ixsalia.entity.PosActivityProductEntity;
import com.ixsalia.db.preference.PosPreferenceManager;
import com.ixsalia.pos.AmountFormatter;
import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.ViewFinder;
import com.ixsalia.ui.container.LayoutSlot;
import com.ixsalia.ui.container.ViewContainer;
import com.ixsalia.util.ToastUtil;
import com.bumptech.glide.Glide;
import com.ixsalia.print.retailDualscreen.controller.DualScreenController;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Android Presentation shown on a secondary Display; the API level annotation matches the platform
 * level where Presentation was added.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class DualScreenPresentation extends Presentation {
    /**
     * Both controllers and the views are created once in the constructor and never replaced, so
     * the getters below always return the same objects.
     */
    private final PaymentQrController qrController;
    private final PosDisplayController amountController;
    private final PresentationViews views;
    /**
     * Set by every constructor call, so it points at the newest presentation; the weak reference
     * lets a dismissed presentation be garbage-collected instead of being held by this static.
     */
    @Nullable
    public static WeakReference<DualScreenPresentation> currentInstance;

    /**
     * Returns null when no presentation has been built yet or the last one has been collected;
     * PresentationViews.setProductsVisible calls this and expects a live instance.
     */
    @Nullable
    public static DualScreenPresentation current(){
        if((currentInstance != null)){
            return currentInstance.get();
        }else {
            return null;
        }
    }

    /**
     * The steps run in order: currentInstance is registered first, then the layout is set as
     * window content, then both controllers receive the same view holder, and finally the labels
     * get their initial text. PosDisplayController.initView is not called here, so its adapter is
     * still null when the constructor returns.
     */
    public DualScreenPresentation(Context outerContext, Display display) {
        super(outerContext, display);
        currentInstance = new WeakReference<>(this);
        views = PresentationViews.inflate(getWindow());
        qrController = new PaymentQrController(getContext(), views);
        amountController = new PosDisplayController(getContext(), views);
        resetLabels();
    }

    /**
     * Clears the amount label, fills the discount and deduction captions from string resources and
     * sets both value texts to the main black colour.
     */
    private void resetLabels() {
        views.amountLabel.setText("");
        views.discountLayout.label.getView().setText(getContext().getString(R.string.pos_pay_discount_title));
        views.deductionLayout.label.getView().setText(getContext().getString(com.ixsalia.vip.R.string.print_content_point_deduction));
        views.deductionLayout.value.getView().setTextColor(getResources().getColor(com.ixsalia.db.R.color.text_main_black));
        views.discountLayout.value.getView().setTextColor(getResources().getColor(com.ixsalia.db.R.color.text_main_black));
    }

    @NonNull
    public PaymentQrController getQrController(){
        return qrController;
    }

    @NonNull
    public PosDisplayController getAmountController(){
        return amountController;
    }

    /**
     * 收银购物车推送内容用的控制器。
     */
    @NonNull
    public DualScreenController getController() {
        // Returns the same PosDisplayController as getAmountController, seen through its
        // DualScreenController interface; the getters below also return that one instance.
        return amountController;
    }

    // 以下几个都是购物车、金额这块显示的控制器
    @NonNull
    public PosDisplayController getProductView() {
        return amountController;
    }

    @NonNull
    public PosDisplayController getTitleView() {
        return amountController;
    }

    @NonNull
    public PosDisplayController getScreenView() {
        return amountController;
    }

    @NonNull
    public PosDisplayController getDualScreenView() {
        return amountController;
    }

    @NonNull
    public PosDisplayController getDisplayView() {
        return amountController;
    }

    /**
     * Removes the pending refresh task first, so the Handler does not keep re-posting page changes
     * to a dismissed window.
     */
    @Override
    public void dismiss() {
        qrController.stopTimer();
        super.dismiss();
    }

    /**
     * Rotates QR images from a QrCodeInfo on a repeating Handler task and switches the view
     * between the default page and fixed payment-hint images.
     */
    public static class PaymentQrController {


        private final QrCodeView view;

        public PaymentQrController(Context context, QrCodeView view) {
            this.context = context;
            this.view = view;
            // A no-argument Handler binds to the looper of the thread that runs the constructor,
            // so RefreshTask runs on that thread.
            handler = new Handler();
        }
        private Context context;

        RefreshTask refreshTask;
        private Handler handler;

        /**
         * Both indices start at -1, so the first advance computes -1 + 1 = 0 and shows the first
         * file. The primary and secondary lists keep separate positions, so switching between them
         * resumes each list where it stopped.
         */
        private int primaryIndex = -1;
        private int secondaryIndex = -1;

        //<editor-fold desc="内部类和接口">
        private class RefreshTask implements Runnable {

            /**
             * The period between page changes, used both for re-posting and as the spacing of the
             * whole cycle.
             */
            long delayMillis;

            public RefreshTask(long delayMillis) {
                this.delayMillis = delayMillis;
            }

            /**
             * Advances one page and then re-posts itself, which forms the repeating timer. Once
             * qrInfo is null it returns without re-posting, so the loop ends by itself.
             */
            @Override
            public void run() {
                if(qrInfo == null){
                    return;
                }

                advancePage();

                handler.postDelayed(this, delayMillis);
            }
        }
        //</editor-fold>

        private Pair<Integer, Boolean> resolvePageState(boolean isExpend) {
            // Picks which list to page through. When the view is expanded, the primary list is
            // always used. Otherwise the secondary list is preferred, falling back to the primary
            // list when the secondary list is empty. For example, not expanded with 3 secondary
            // files gives (3, true); not expanded with 0 secondary files gives (primary count,
            // false).
            Boolean useSecondary;
            int pageCount;
            if (isExpend) {
                pageCount = qrInfo.getPrimaryCount();
                useSecondary = false;
            } else if (qrInfo.getSecondaryCount() == 0) {
                useSecondary = false;
                pageCount = qrInfo.getPrimaryCount();
            } else {
                useSecondary = true;
                pageCount = qrInfo.getSecondaryCount();
            }
            return Pair.create(pageCount, useSecondary);
        }

        /**
         * Set by startTimedDisplay; every page helper below dereferences it without a check, so
         * they are only reached after advancePage has confirmed it is non-null.
         */
        @Nullable
        private QrCodeInfo qrInfo;

        /**
         * Reads the stored position of the list chosen by the same expanded/secondary rule as
         * resolvePageState.
         */
        private int pageIndexFor(boolean isExpend, Boolean useSecondary) {
            int index;
            if (isExpend || !useSecondary) {
                index = primaryIndex;
            } else {
                index = secondaryIndex;
            }
            return index;
        }

        /**
         * Writes the position back using the same rule as pageIndexFor, so reads and writes always
         * hit the same counter.
         */
        private void storePageIndex(int index, Boolean useSecondary, boolean isExpend) {
            if (isExpend || !useSecondary) {
                primaryIndex = index;
            } else {
                secondaryIndex = index;
            }
        }

        /**
         * Used when the cycle wraps around to the start of the chosen list.
         */
        private File firstPageFile(boolean useSecondary, boolean isExpend) {
            if (isExpend || !useSecondary) {
                return qrInfo.getPrimaryFile(0);
            } else {
                return qrInfo.getSecondaryFile(0);
            }
        }

        /**
         * Fetches the file one past the stored position; the caller has already checked that this
         * index is below pageCount.
         */
        private File nextPageFile(boolean useSecondary, boolean isExpend) {
            if (isExpend || !useSecondary) {
                return qrInfo.getPrimaryFile(pageIndexFor(isExpend, useSecondary) + 1);
            } else {
                return qrInfo.getSecondaryFile(pageIndexFor(isExpend, useSecondary) + 1);
            }
        }

        /**
         * Shows the next image of the active list and wraps back to the start at the end. It is
         * called by RefreshTask and whenever the cart panel toggles the expanded state.
         */
        public void advancePage() {
            if (qrInfo == null) {
                return;
            }

            // The expanded flag is read on every call, so a layout change takes effect on the next
            // page without restarting the timer.
            boolean isExpend = view.isExpanded();

            int pageCount;
            Pair<Integer, Boolean> pair = resolvePageState(isExpend);
            pageCount = pair.first;
            Boolean useSecondary = pair.second;

            // With no files in the chosen list, the QR image is hidden and the empty text is shown
            // instead; setTitleText writes the title into that empty text.
            if (pageCount == 0) {
                view.setQrImageVisibility(View.GONE);
                view.setEmptyVisibility(View.VISIBLE);
            } else {
                view.setQrImageVisibility(View.VISIBLE);
                view.setEmptyVisibility(View.GONE);

                try {
                    // Example: with 2 primary files and primaryIndex 1, nextIndex is 2, which is
                    // not below 2, so file 0 is shown and 0 is stored. With primaryIndex -1, file
                    // 0 is shown and 0 is stored.
                    int nextIndex = pageIndexFor(isExpend, useSecondary) + 1;

                    if (nextIndex >= pageCount) {
                        //回到首页
                        showQrImage(firstPageFile(useSecondary, isExpend));
                        storePageIndex(0, useSecondary, isExpend);
                    } else {
                        showQrImage(nextPageFile(useSecondary, isExpend));
                        storePageIndex(nextIndex, useSecondary, isExpend);
                    }
                } catch (Exception e) {
                    // A failed lookup is only logged. The image is hidden only if the primary list
                    // is empty; otherwise the last image stays on screen.
                    e.printStackTrace();
                    if (qrInfo.getPrimaryCount() == 0) {
                        view.setQrImageVisibility(View.GONE);
                        view.setEmptyVisibility(View.VISIBLE);
                    }
                }
            }
        }


        /**
         * Starts at once with a 5 * 1000 = 5000 ms period between pages.
         */
        public void startDisplay(String pngPath) {
            int timerPeriod = 5*1000;
            startTimedDisplay(pngPath, 0, timerPeriod);
        }

        /**
         * The old task is removed before a new one is posted, so only one refresh loop runs at a
         * time. The page indices are not reset, but an index past the end of the new lists wraps
         * to 0 on the next advance.
         */
        public void startTimedDisplay(String pngPath, long delayMillis, long timerPeriod) {
            stopTimer();
            qrInfo = QrCodeInfo.fromPath(pngPath);
            refreshTask = new RefreshTask(timerPeriod);
            handler.postDelayed(refreshTask, delayMillis);
        }

        /**
         * Returns the switcher to its first child and hides the lower image and the hint.
         */
        public void showDefaultScreen() {

            view.setLowerPageVisible(false);
            view.setHintVisible(false);
            view.showPrimaryPage(true);
        }

        /**
         * Only removes the pending callback; qrInfo stays set, so a later advancePage call still
         * works.
         */
        public void stopTimer() {
            if (refreshTask != null) {
                handler.removeCallbacks(refreshTask);
            }
        }

        /**
         * Glide loads the file asynchronously into the QR ImageView.
         */
        public void showQrImage(File qrFile) {
            view.loadQrImage(context, qrFile);
        }

        /**
         * setLowerPageVisible(true) moves the switcher to its second child and hides the upper
         * image, and then the drawable and hint text are filled in.
         */
        public void showAlipayQr(Drawable drawable) {
            view.showPrimaryPage(false);
            view.setLowerPageVisible(true);
            view.setLowerImage(drawable);
            view.setHintVisible(true);
            view.setHintText(context.getString(com.ixsalia.vip.R.string.dual_screen_alipay_qrcode_hint));
        }

        public void showWechatQr(Drawable drawable) {
            view.showPrimaryPage(false);
            view.setLowerPageVisible(true);
            view.setHintVisible(true);
            view.setLowerImage(drawable);
            view.setHintText(context.getString(com.ixsalia.vip.R.string.dual_screen_wechat_qrcode_hint));
        }

        /**
         * Uses the same lower-page layout as the other QR methods, with the e-CNY hint string.
         */
        public void showEcnyQr(Drawable drawable, SpannableStringBuilder builder) {
            view.setLowerPageVisible(true);
            view.setLowerImage(drawable);
            view.setHintVisible(true);
            view.setHintText(context.getString(com.ixsalia.db.R.string.dual_screen_ecny_qrcode_hint));
        }

        /**
         * A scan-pay payment shows the fixed guide drawable on the upper page; any other payment
         * falls back to the default page.
         */
        public void showAlipayScanGuide(boolean isScanPay) {
            if (isScanPay) {
                view.showPrimaryPage(false);
                view.setUpperPageVisible(true);
                Drawable drawable = context.getResources().getDrawable(com.ixsalia.vip.R.drawable.alipay_scan_pay_guide);
                view.setUpperImage(drawable);
            } else {
                showDefaultScreen();
            }
        }

        public void showUnionQr(Drawable drawable) {
            view.setLowerPageVisible(true);
            view.setLowerImage(drawable);
            view.setHintVisible(true);
            view.setHintText(context.getString(com.ixsalia.vip.R.string.dual_screen_union_qrcode_hint));
        }

        /**
         * Implemented by PresentationViews; the int arguments are View visibility constants.
         */
        public interface QrCodeView {
            void setEmptyVisibility(int visible);

            void setQrImageVisibility(int visibility);

            boolean isExpanded();

            void loadQrImage(Context context, File file);

            void showPrimaryPage(boolean show);

            void setUpperPageVisible(boolean show);

            void setUpperImage(Drawable image);

            void setLowerPageVisible(boolean show);

            void setLowerImage(Drawable image);

            void setHintVisible(boolean visible);

            void setHintText(String text);
        }

        public void showWechatScanGuide(boolean isScanPay) {
            if (isScanPay) {
                view.showPrimaryPage(false);
                view.setUpperPageVisible(true);
                Drawable drawable = context.getResources().getDrawable(com.ixsalia.vip.R.drawable.wechat_scan_pay_guide);
                view.setUpperImage(drawable);
            } else {
                showDefaultScreen();
            }
        }
    }

    /**
     * Formats cart contents and money values for the second screen. All output goes through
     * PosDisplayView, and product rows go through ProductListAdapter.
     */
    public static class PosDisplayController implements DualScreenController {
        private final PosDisplayView view;
        private final Context context;

        public PosDisplayController(Context context, @NonNull PosDisplayView view) {
            this.context = context;
            this.view = view;
        }

        /**
         * Created only in initView; setProducts, clearProducts, setCartActive and setDiscountMode
         * all dereference it.
         */
        private ProductListAdapter adapter;

        /**
         * Set only through setDiscountMode, which setReturnMode calls; while it is true, totals
         * are shown negative and discounts and deductions positive.
         */
        private boolean discountMode = false;

        /**
         * The sign of the input is dropped and then reapplied from the mode. For example, -12.5 in
         * normal mode is formatted as 12.5, and in discount mode as -12.5. The text is prefixed
         * with RootApplication.getCachedToken().
         */
        public void showAmount(double totalMoney) {
            totalMoney = Math.abs(totalMoney);
            view.setAmountText(RootApplication.getCachedToken()+ AmountFormatter.format(discountMode ? -totalMoney : totalMoney));
        }

        public void showQuantity(String qty) {
            view.setQuantityText(qty);
        }

        /**
         * Replaces the list in place. notifyDataSetChanged also fires the change listener set in
         * initView, which shows or hides the product panel when autoShow is on.
         */
        public void setProducts(Collection<PosActivityProductEntity> products) {
            adapter.getProducts().clear();
            adapter.getProducts().addAll(products);
            adapter.notifyDataSetChanged();
            // Passing the item count, one past the last index, targets the end of the list.
            view.scrollToProduct(adapter.getCount());//先显示最底部
        }

        public void clearProducts(){
            adapter.getProducts().clear();
            adapter.notifyDataSetChanged();
        }

        /**
         * 清空购物车这块：商品、合计、优惠、找零都不再显示。
         */
        public void clear() {
            // Hiding the change line also makes the quantity text visible again, because
            // PresentationViews swaps those two views.
            clearProducts();
            showAmount(0);
            showQuantity("");
            view.setDiscountVisible(false);
            view.setDeductionVisible(false);
            view.setChangeVisible(false);
        }

        /**
         * 回到开始收银时的样子：清空，退出退货显示，去掉结算完成的横幅。
         */
        public void reset() {
            clear();
            setDiscountMode(false);
            view.setBannerVisible(false);
        }

        /**
         * 购物车是否在收银中；不在时（如刚结算完）收起商品列表，让出位置给收款码和图片。
         */
        public void setCartActive(boolean active) {
            // The product panel is shown only when all three hold: the cart is active, the
            // auto-show preference is on, and at least one product is loaded.
            showProducts(active && autoShow && !adapter.getProducts().isEmpty());
        }

        /**
         * Same effect as setCartActive.
         */
        public void setEnabled(boolean enabled) {
            setCartActive(enabled);
        }

        /**
         * 空闲页：收起商品列表只显示图片；收银中时按购物车内容显示。
         */
        public void showIdlePage(boolean active) {
            setCartActive(active);
        }

        /**
         * 退货时金额显示为负数，并标出横幅。
         */
        public void setReturnMode(boolean returnMode) {
            // Return mode uses the discount-mode sign rules and row negation.
            setDiscountMode(returnMode);
        }

        /**
         * Only toggles the finish banner's visibility; setDiscountMode sets its selected state
         * separately.
         */
        public void setSettlementFinished(boolean finished) {
            view.setBannerVisible(finished);
        }

        /**
         * 副屏的标题（如店名、欢迎语），在没有图片时显示。
         */
        public void setTitle(String title) {
            view.setTitleText(title);
        }

        @Override
        public void setProductList(List<PosActivityProductEntity> products) {
            setProducts(products);
        }

        @Override
        public void setTotalAmount(double amount) {
            showAmount(amount);
        }

        @Override
        public void setTotalInfo(String info) {
            showQuantity(info);
        }

        @Override
        public void setChangeAmount(double change) {
            showChange(change);
        }

        @Override
        public void release() {
            clear();
        }

        public void showProducts(boolean show) {
            view.setProductsVisible(show);
        }

        /**
         * Also switches the adapter to negated row amounts and sets the banner's selected state,
         * which PresentationViews inverts, so enabling this mode leaves the banner unselected.
         * Rows already drawn change only after the next list refresh.
         */
        public void setDiscountMode(boolean enabled) {
            discountMode = enabled;
            adapter.setFormatAmount(!enabled);
            view.setBannerSelected(enabled);
        }

        /**
         * The percentage is made positive, rounded to an integer and appended to the discount
         * title; for example, -12.6 becomes "13%" after the title.
         */
        public void showDiscountPercent(double percent) {
            percent = Math.abs(percent);
            view.setDiscountLabel(context.getString(R.string.pos_pay_discount_title)+(int)Math.round(percent)+"%");


        }

        /**
         * In normal mode a discount of 3 is formatted as -3, and in discount mode as 3. The row is
         * hidden whenever ToastUtil.isZero reports the value as zero.
         */
        public void showDiscountAmount(double discount) {
            discount = Math.abs(discount);
            view.setDiscountText(RootApplication.getCachedToken()+AmountFormatter.format(discountMode ? discount : -discount));

            if(ToastUtil.isZero(discount)){
                view.setDiscountVisible(false);
            } else {
                view.setDiscountVisible(true);
            }
        }

        /**
         * Follows the same sign and visibility rules as showDiscountAmount, applied to the
         * point-deduction row.
         */
        public void showDeductionAmount(double deduction) {
            deduction = Math.abs(deduction);
            view.setDeductionText(RootApplication.getCachedToken()+AmountFormatter.format(discountMode ? deduction : -deduction));

            if(ToastUtil.isZero(deduction)){
                view.setDeductionVisible(false);
            } else {
                view.setDeductionVisible(true);
            }
        }

        public void showBanner(boolean isRefund) {
            view.setBannerVisible(isRefund);
        }

        /**
         * The value keeps its sign here, unlike the other amounts. Showing the change line hides
         * the quantity text, and hiding it shows the quantity again.
         */
        public void showChange(double odd_change) {
            if(ToastUtil.isZero(odd_change)){
                view.setChangeVisible(false);
            } else {
                view.setChangeVisible(true);
                view.setChangeText(context.getString(R.string.pos_pay_odd_change_title) + " "
                        + RootApplication.getCachedToken()+ AmountFormatter.format(odd_change));
            }
        }

        /**
         * Mirrors the auto-show products preference read in initView; when it is false, the change
         * listener never opens the product panel.
         */
        private boolean autoShow = true;

        /**
         * Must be called once before any cart data is pushed, because it builds the adapter. The
         * panel starts hidden in both branches; only the autoShow value differs.
         */
        public void initView() {
            PosPreferenceManager preferenceManager = new PosPreferenceManager(context);
            if (preferenceManager.isAutoShowProducts()) {
                autoShow = true;
                // setProductsVisible(false) needs DualScreenPresentation.current() only when
                // expanded changes; since expanded starts true, this first call does not touch the
                // QR controller.
                showProducts(false);
            } else {
                autoShow = false;
                showProducts(false);
            }
            preferenceManager.close();
            // The adapter has to exist before the setDiscountMode call at the end, which
            // configures it.
            adapter = new ProductListAdapter(context);
            adapter.setChangeListener(new ProductListAdapter.DataChangeListener() {
                @Override
                public void onDataChanged() {
                    // Runs before the ListView refresh on every data change, so the panel opens
                    // with the first product and closes when the list empties.
                    if (autoShow) {
                        if (adapter.getProducts().size() > 0) {
                            showProducts(true);
                        } else {
                            showProducts(false);
                        }
                    }
                }
            });
            view.setAdapter(adapter);

            view.setDiscountVisible(false);
            view.setDeductionVisible(false);

            view.setChangeVisible(false);
            view.setBannerVisible(false);

            setDiscountMode(false);
        }

        /**
         * Implemented by PresentationViews; this is the only way the controller reaches the
         * widgets.
         */
        public interface PosDisplayView {
            void setProductsVisible(boolean visible);

            void setBannerSelected(boolean selected);

            void setBannerVisible(boolean visible);

            void setAmountText(String amount);

            void setDiscountLabel(String label);

            void setDiscountText(String discount);

            void setDeductionText(String deduction);

            void setQuantityText(String quantity);

            void setAdapter(ListAdapter adapter);

            void setDiscountVisible(boolean visible);

            void setDeductionVisible(boolean visible);
            void setChangeVisible(boolean visible);

            void setChangeText(String changeText);

            void scrollToProduct(int i);

            void setTitleText(String title);
        }


        //<editor-fold desc="产品适配器">
        private static class ProductListAdapter extends BaseAdapter {
            /**
             * When false, each row's amount string is passed through ToastUtil.negateAmountString.
             */
            private boolean formatAmount = true;

            public void setFormatAmount(boolean formatAmount) {
                this.formatAmount = formatAmount;
            }

            /**
             * The controller mutates this list directly through getProducts and then calls
             * notifyDataSetChanged itself.
             */
            private final List<PosActivityProductEntity> products = new ArrayList<>();
            public ProductListAdapter(Context contex) {
                this.context = contex;
            }

            private Context context;


            @Override
            public int getCount() {
                return products.size();
            }

            @Override
            public PosActivityProductEntity getItem(int position) {
                return products.get(position);
            }

            public List<PosActivityProductEntity> getProducts() {
                return products;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup viewGroup) {

                // Standard row recycling: a new row is inflated and tagged with its holder only
                // when no convertView is given, and bindRow reads that tag back.
                View chlidView = convertView;
                if (chlidView == null) {
                    chlidView = LayoutInflater.from(context).inflate(R.layout.item_layout_selected_product, viewGroup, false);
                    chlidView.setTag(new ProductViewHolder(chlidView));
                }

                PosActivityProductEntity entity = getItem(position);
                bindRow(chlidView, entity);
                return chlidView;
            }

            private DataChangeListener changeListener;

            public void setChangeListener(DataChangeListener changeListener) {
                this.changeListener = changeListener;
            }

            /**
             * The listener is called before the base notification, so panel visibility is updated
             * before the ListView redraws.
             */
            @Override
            public void notifyDataSetChanged() {
                if (changeListener != null) {
                    changeListener.onDataChanged();
                }
                super.notifyDataSetChanged();
            }

            public interface DataChangeListener {
                void onDataChanged();
            }

            private void bindRow(View chlidView, PosActivityProductEntity productData) {
                // getView never passes a null row, so in practice this branch is not reached from
                // there.
                if (null == chlidView) {
                    notifyDataSetChanged();
                    return;
                }
                // Products from a pending order or from a meal set are drawn as disabled rows.
                boolean rowEnabled = !productData.isFromPendingOrder() && !productData.isProductOfMealSet();
                chlidView.setEnabled(rowEnabled);

                final ProductViewHolder holder = (ProductViewHolder) (chlidView.getTag());

                ClothesSizeInfo clothesSizeInfo = productData.getClothesSizeInfo();
                // Plain products, and any product with ID 0, use name2 when it is non-empty and
                // the database helper enables the second name; otherwise they use name.
                if (clothesSizeInfo == null || productData.ID == 0) {
                    String name2 = productData.name2;
                    if (name2 != null && name2.length() > 0 && RootApplication.getDbHelper().isShowProductName2()) {
                        holder.nameText.setText(productData.name2);
                    } else {
                        holder.nameText.setText(productData.name);
                    }
                } else {
                    String clothesInfoShow = "(" + clothesSizeInfo.getColor().getName() + "/" + clothesSizeInfo.getSize().getName() + ")";
                    // Products with size info show nameOfListShow in dark text, followed by the
                    // colour/size pair in smaller red text, rendered through Html.fromHtml.
                    String details = "<html>\n" +
                            "<font  color=\"#3D3D3D\">" + productData.nameOfListShow + "</font>\n" +
                            "<font  color=\"#DF554A\"><small><small>" + clothesInfoShow + "<small><small></font>\n" +
                            "</html>\n";
                    holder.nameText.setText(Html.fromHtml(details));
                }

                StringBuilder attributeNames = productData.getAttributeRuleNames();
                // The attribute line is hidden when there are no attribute names, so the row does
                // not keep a blank line.
                if (attributeNames.length() == 0) {
                    holder.attributeText.setVisibility(View.GONE);
                } else {
                    holder.attributeText.setVisibility(View.VISIBLE);
                    holder.attributeText.setText(attributeNames);
                }

                // Amount strings come from the entity; in return mode they are negated as strings,
                // not as numbers.
                if (formatAmount) {
                    holder.amountText.setText(productData.getAmountString());
                } else {
                    holder.amountText.setText(ToastUtil.negateAmountString(productData.getAmountString()));
                }

                double salesCount;
                // An unparsable sales volume is logged and shown as 0.
                try {
                    salesCount = Double.valueOf(productData.getSalesVolumesString());
                } catch (Exception e) {
                    e.printStackTrace();
                    salesCount = 0;
                }

                // A negative count marks a returned item: the count is shown positive and the
                // amount text is replaced by the returned-dish string. For example, "-1" becomes
                // "x1.0".
                if (salesCount < 0) {
                    salesCount = -salesCount;
                    holder.amountText.setText(context.getString(com.ixsalia.vip.R.string.pos_retreat_food));
                }
                // Concatenating a double always prints a decimal part, so a volume of "2" shows as
                // "x2.0".
                String saleQuantity = "x" + salesCount;
                holder.quantityText.setText(saleQuantity);
            }

            private static class ProductViewHolder {
                public TextView nameText;
                public TextView attributeText;
                public TextView quantityText;
                public TextView amountText;

                /**
                 * The four text views are looked up once per inflated row and reused on every
                 * rebind.
                 */
                public ProductViewHolder(View itemView) {
                    nameText = (TextView) ViewFinder.find(itemView, com.ixsalia.db.R.id.product_name);
                    attributeText = (TextView) ViewFinder.find(itemView, R.id.attribute_name);
                    quantityText = (TextView) ViewFinder.find(itemView, R.id.product_quantity);
                    amountText = (TextView) ViewFinder.find(itemView, R.id.product_amount);

                }
            }
        }
        //</editor-fold>
    }

    //<editor-fold desc="PresentationViews">
    public static class PresentationViews implements PosDisplayController.PosDisplayView, PaymentQrController.QrCodeView {

        /**
         * Implements both view interfaces, so one object backs both controllers and holds the
         * expanded flag shared between them.
         */
        public View root;
        public ViewGroup productsLayout;

        public TextView amountValue;
        public ListView productList;

        /**
         * Field initializers run before the constructor body, so both slots already exist when
         * bindSlot attaches their views.
         */
        public LayoutSlot discountLayout = new LayoutSlot(com.ixsalia.eleme.R.id.layout_discount);
        public TextView quantityText;
        public TextView changeText;

        public LayoutSlot deductionLayout = new LayoutSlot(com.ixsalia.vip.R.id.layout_deduction);
        public View finishBanner;
        public TextView amountLabel;

        public TextView hintText;
        public TextView emptyText;
        public ImageView qrImage;
        public ViewAnimator switcher;
        public ImageView lowerImage;
        public ImageView upperImage;
        public PresentationViews(View root) {
            this.root = root;
            productsLayout = (ViewGroup) ViewFinder.find(root, com.ixsalia.vip.R.id.layout_products);
            productList = (ListView) ViewFinder.find(root, com.ixsalia.vip.R.id.lv);

            // Each slot is bound to the view found by its own id in the inflated root.
            bindSlot(discountLayout);
            bindSlot(deductionLayout);

            ViewGroup amountLayout = (ViewGroup) ViewFinder.find(root, com.ixsalia.vip.R.id.layout_amount);

            amountLabel = (TextView) ViewFinder.find(root, com.ixsalia.vip.R.id.tv_amount_label);
            amountValue = (TextView) ViewFinder.find(root, com.ixsalia.eleme.R.id.tv_amount);
            quantityText = (TextView) ViewFinder.find(root, com.ixsalia.vip.R.id.tv_qty);
            changeText = (TextView) ViewFinder.find(root, com.ixsalia.vip.R.id.tv_change);
            finishBanner = ViewFinder.find(root, com.ixsalia.vip.R.id.finish_banner);

            qrImage = (ImageView) ViewFinder.find(root, com.ixsalia.vip.R.id.iv);
            emptyText = (TextView) ViewFinder.find(root, com.ixsalia.vip.R.id.tv_empty);


            switcher = (ViewAnimator) ViewFinder.find(root, com.ixsalia.vip.R.id.switcher);
            hintText = (TextView) ViewFinder.find(root, com.ixsalia.vip.R.id.tv_hint);
            lowerImage = (ImageView) ViewFinder.find(root, com.ixsalia.vip.R.id.iv_lower);
            upperImage = (ImageView) ViewFinder.find(root, com.ixsalia.vip.R.id.iv_upper);
        }

        /**
         * Inflates without a parent and installs the result as the window's content, so the
         * returned holder's root is the whole presentation layout.
         */
        public static PresentationViews inflate(Window window){
            PresentationViews raw = new PresentationViews(LayoutInflater.from(window.getContext()).inflate(com.ixsalia.vip.R.layout.layout_dual_screen_presentation, null));
            window.setContentView(raw.root);
            return raw;
        }

        /**
         * Connects a ViewContainer to the view with its id; LayoutSlot handles its label and value
         * lookups itself.
         */
        private void bindSlot(ViewContainer holder){
            holder.bindView(ViewFinder.find(root, holder.getViewId()));
        }

        /**
         * Records whether the QR area is expanded, which is true while the product panel is
         * hidden. On each real change it advances the QR page once, so advancePage switches
         * between the primary and secondary lists. Repeated calls with the same value do not
         * advance.
         */
        @Override
        public void setProductsVisible(boolean visible) {

            if(visible){
                productsLayout.setVisibility(View.VISIBLE);
                qrImage.setScaleType(ImageView.ScaleType.FIT_XY);
                if(expanded){
                    expanded = false;
                    DualScreenPresentation.current().getQrController().advancePage();
                }
            }
            else {
                productsLayout.setVisibility(View.GONE);
                qrImage.setScaleType(ImageView.ScaleType.FIT_XY);
                if(!expanded){
                    expanded = true;
                    DualScreenPresentation.current().getQrController().advancePage();
                }
            }
        }

        /**
         * Inverted: selecting the banner in discount mode marks the view not selected.
         */
        @Override
        public void setBannerSelected(boolean selected) {
            finishBanner.setSelected(!selected);
        }

        @Override
        public void setBannerVisible(boolean visible) {
            finishBanner.setVisibility(visible?View.VISIBLE:View.GONE);
        }

        @Override
        public void setAmountText(String text) {
            amountValue.setText(text);
        }

        @Override
        public void setDiscountText(String discount) {
            discountLayout.value.getView().setText(discount);
        }

        @Override
        public void setDeductionText(String deduction) {
            deductionLayout.value.getView().setText(deduction);
        }

        @Override
        public void setQuantityText(String quantity) {
            quantityText.setText(quantity);
        }

        @Override
        public void setAdapter(ListAdapter adapter) {
            productList.setAdapter(adapter);
        }

        @Override
        public void setDiscountVisible(boolean visible) {
            discountLayout.getView().setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        @Override
        public void setDeductionVisible(boolean visible) {
            deductionLayout.getView().setVisibility(visible?View.VISIBLE:View.GONE);
        }

        /**
         * The change text and the quantity text share one position: exactly one of them is visible
         * after each call.
         */
        @Override
        public void setChangeVisible(boolean visible) {
            changeText.setVisibility(visible ? View.VISIBLE : View.GONE);
            quantityText.setVisibility(visible ? View.GONE : View.VISIBLE);
        }

        @Override
        public void setChangeText(String changeText) {
            this.changeText.setText(changeText);
        }

        @Override
        public void scrollToProduct(int i) {
            productList.smoothScrollToPosition(i);
        }

        /**
         * The title goes into the same view that advancePage shows when there are no QR files.
         */
        @Override
        public void setTitleText(String title) {
            emptyText.setText(title);
        }

        /**
         * Starts true, matching the hidden product panel set up in initView.
         */
        public boolean expanded = true;

        @Override
        public void setQrImageVisibility(int visibility) {
            qrImage.setVisibility(visibility);
        }

        @Override
        public boolean isExpanded() {
            return expanded;
        }

        @Override
        public void loadQrImage(Context context, File file) {
            Glide.with(context).load(file).into(qrImage);
        }

        /**
         * Only a true argument acts; false leaves the switcher on whichever child it already
         * shows.
         */
        @Override
        public void showPrimaryPage(boolean show) {
            if(show){
                switcher.setDisplayedChild(0);
            }
        }

        /**
         * The upper and lower images share switcher child 1, so showing one hides the other;
         * hiding one leaves the switcher where it is.
         */
        @Override
        public void setUpperPageVisible(boolean visible) {
            if(visible){
                switcher.setDisplayedChild(1);
                upperImage.setVisibility(View.VISIBLE);
                lowerImage.setVisibility(View.GONE);
            } else {
                upperImage.setVisibility(View.GONE);

            }
        }

        @Override
        public void setUpperImage(Drawable image) {
            upperImage.setImageDrawable(image);
        }

        /**
         * Same pattern as setUpperPageVisible, for the lower image.
         */
        @Override
        public void setLowerPageVisible(boolean visible) {
            if(visible){
                switcher.setDisplayedChild(1);
                lowerImage.setVisibility(View.VISIBLE);
                upperImage.setVisibility(View.GONE);
            } else {
                lowerImage.setVisibility(View.GONE);
            }
        }

        @Override
        public void setLowerImage(Drawable image) {
            lowerImage.setImageDrawable(image);
        }

        @Override
        public void setHintVisible(boolean visible) {
            hintText.setVisibility(visible?View.VISIBLE:View.GONE);
        }

        @Override
        public void setHintText(String hint) {
            this.hintText.setText(hint);
        }

        /**
         * Receives a View visibility constant, which advancePage passes directly.
         */
        @Override
        public void setEmptyVisibility(int visible) {
            emptyText.setVisibility(visible);
        }

        @Override
        public void setDiscountLabel(String discountLabel) {
            discountLayout.label.getView().setText(discountLabel);
        }
    }
    //</editor-fold>
}
