/*
 * Drives the customer-facing second screen. A Presentation inflates one layout into
 * DualScreenViews, which holds every widget and a ViewFlipper whose children are the idle page
 * (0), the guide/QR panel (1), the logo page (2) and the member panel (3). QrController reaches
 * those widgets only through the QrViews interface and cycles carousel images from a QrImageCache,
 * with a separate index for each image list. The presentation formats amounts and member data into
 * the views. It also keeps a weak static reference to the newest instance, which
 * DualScreenViews.toggleProducts uses to reach the controller.
 */
package com.ixsalia.print.dualscreen;

import android.annotation.TargetApi;
import android.app.Presentation;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.Nullable;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.entity.VipEntity;
import com.ixsalia.infrastructure.R;
import com.ixsalia.ui.ViewFinder;
import com.ixsalia.ui.container.LayoutSlot;
import com.ixsalia.ui.container.ViewContainer;
import com.ixsalia.util.BitmapLoader;
import com.ixsalia.util.NumberFormatUtil;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.ToastUtil;

import java.io.File;
import java.lang.ref.WeakReference;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class DualScreenPresentation extends Presentation {
    /**
     * Weak, so the static slot does not keep a dismissed presentation alive. Each constructor call
     * overwrites it with the newest instance.
     */
    @Nullable
    private static WeakReference<DualScreenPresentation> instance;
    public final DualScreenViews views;
    private final QrController controller;
    /**
     * Cleared in onStop, which disposes any subscriptions added so far but leaves the container
     * usable if the presentation is shown again.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    @Nullable
    public static DualScreenPresentation getInstance() {
        // Null until the first presentation is constructed. After that, get() yields null once the
        // instance has been collected.
        if (instance == null) {
            return null;
        }
        return instance.get();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public DualScreenPresentation(final Context outerContext, Display device) {
        super(outerContext, device);
        // Published before the views are built, so getInstance() already returns this object while
        // the rest of the constructor runs.
        instance = new WeakReference<DualScreenPresentation>(this);

        // create inflates the layout and installs it as this window's content. The controller and
        // refreshLabels both need these views, so this step must come first.
        views = DualScreenViews.create(getWindow());
        controller = new QrController(getContext(), views);
        refreshLabels();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void refreshLabels() {
        // Resets the texts and colours to their defaults. The amount label is blanked, the
        // discount row gets the discount title, the deduction row gets the point-deduction title,
        // and both values use the main black text colour.
        views.amountLabel.setText("");
        views.setSubtitleText(getContext().getString(R.string.print_content_discount));
        views.deductionLayout.label.getView().setText(getContext().getString(R.string.print_content_point_deduction));
        views.deductionLayout.value.getView().setTextColor(getResources().getColor(R.color.text_main_black));
        views.discountLayout.value.getView().setTextColor(getResources().getColor(R.color.text_main_black));
    }

    public QrController getController() {
        return controller;
    }

    public void showAmountChange(double amount) {
        // The sign is dropped, so a negative change displays as positive: -12.5 becomes the cached
        // token followed by the NumberFormatUtil form of 12.5.
        amount = Math.abs(amount);
        views.setDiscountText(RootApplication.getCachedToken() + formatAmount(amount));
        // The row is hidden when ToastUtil.isZero reports the absolute amount as zero and shown
        // otherwise, so a stale row disappears once the discount returns to zero.
        if (ToastUtil.isZero(amount)) {
            views.setDiscountVisible(false);
        } else {
            views.setDiscountVisible(true);
        }
    }


    public void showPointDeduction(double amount) {
        // Same rule as showAmountChange, applied to the point-deduction row: absolute value, token
        // prefix, hidden at zero.
        amount = Math.abs(amount);
        views.setDeductionText(RootApplication.getCachedToken() + formatAmount(amount));
        if (ToastUtil.isZero(amount)) {
            views.setDeductionVisible(false);
        } else {
            views.setDeductionVisible(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        disposables.clear();
    }

    public void setMemberPanelVisible(boolean visible) {
        // The panel is shown only when the caller asks for it and the database helper reports
        // members enabled. Every other combination sends the flipper back to the idle page.
        if (!visible || !RootApplication.getDbHelper().isMemberEnabled()) {
            views.showMemberPanel(false);
            return;
        }
        views.showMemberPanel(visible);
    }

    public void setVipPanelVisible(boolean visible) {
        // Same gate for the product list, using the VIP flag. toggleProducts also switches which
        // carousel list QrController plays.
        if (!visible || !RootApplication.getDbHelper().isVipEnabled()) {
            views.toggleProducts(false);
            return;
        }
        views.toggleProducts(visible);
    }

    public void showMember(VipEntity vip, Double discount) {
        // A null member, or a disabled member feature, returns to the idle page without binding.
        // Otherwise the fields are filled before the panel is flipped in, so it never appears with
        // old data.
        if (vip == null || !RootApplication.getDbHelper().isMemberEnabled()) {
            views.showMemberPanel(false);
        } else {
            views.bindMember(vip, discount);
            views.showMemberPanel(true);
        }
    }

    public void showDiscount(double amount) {
        amount = Math.abs(amount);
        // Writes into the amount text, not the discount row. The sign is dropped and the cached
        // token is prefixed.
        views.setAmountText(RootApplication.getCachedToken() + formatAmount(amount));
    }

    public void showDiscountLabel(double amount) {
        Math.abs(amount);
        views.setSubtitleText(getContext().getString(R.string.print_content_discount));
    }

    /**
     * Every amount this class shows goes through NumberFormatUtil.formatDouble, so changing the
     * format here changes all rows.
     */
    public String formatAmount(double amount) {
        return NumberFormatUtil.formatDouble(amount);
    }

    /**
     * Decides what the guide/QR side of the screen shows and runs the image carousel. It touches
     * widgets only through QrViews, so any implementation of that interface can back it.
     */
    public static class QrController {
        private final QrViews views;
        private Context context;

        @Nullable
        private QrImageCache imageCache;

        /**
         * Last shown position in the getFallbackFile list, which is used whenever the guide is
         * shown or the getFile list is empty. It starts at -1, so the first step lands on index 0.
         */
        private int primaryIndex = -1;
        /**
         * Last shown position in the getFile list. It is used only while the guide is hidden and
         * that list has images, and it starts at -1 like primaryIndex.
         */
        private int secondaryIndex = -1;

        public QrController(Context context, QrViews views) {
            this.context = context;
            this.views = views;
            Handler handler = new Handler();
        }

        /**
         * Returns the image one past the current index of whichever list the flags select.
         * showNextPage has already checked that this index is below the list size.
         */
        private File nextFile(boolean fallback, boolean shown) {
            if (!shown && fallback) {
                return imageCache.getFile(selectIndex(shown, fallback) + 1);
            }
            return imageCache.getFallbackFile(selectIndex(shown, fallback) + 1);
        }

        /**
         * Chooses which list to play and its size. The flag is true only when the guide is hidden
         * and getCount() is above zero, which selects the getFile list. In every other case the
         * getFallbackFile list is used, including when getFile has no images.
         */
        private Pair<Integer, Boolean> getPageInfo(boolean guideShown) {
            final Boolean[] fallback = new Boolean[1];
            int size;
            if (guideShown) {
                fallback[0] = false;
                size = imageCache.getFallbackCount();
            } else {
                if (imageCache.getCount() == 0) {
                    size = imageCache.getFallbackCount();
                    fallback[0] = false;
                } else {
                    size = imageCache.getCount();
                    fallback[0] = true;
                }
            }
            return Pair.create(size, fallback[0]);
        }

        public void showNextPage() {
            // Advances the carousel one image per call and wraps to the start. Each list keeps its
            // own index, so switching lists resumes where that list left off.
            if (imageCache == null) {
                return;
            }

            boolean shown = views.isGuideShown();
            Pair<Integer, Boolean> pageInfo = getPageInfo(shown);
            int size = pageInfo.first;
            // When the chosen list has no images, the player is hidden and the empty text is shown
            // instead.
            if (size == 0) {
                // 如果没有图片, 禁止展示
                views.setPlayerVisibility(View.GONE);
                views.setEmptyVisibility(View.VISIBLE);
                return;
            }
            views.setPlayerVisibility(View.VISIBLE);
            views.setEmptyVisibility(View.GONE);

            // Example with three images and index -1: successive calls show 0, 1 and 2. Then
            // nextIndex 3 reaches the size, so firstFile shows index 0 and the index resets to 0.
            // If the list shrinks below the stored index, this branch also resets to 0.
            int nextIndex = selectIndex(shown, pageInfo.second) + 1;
            if (nextIndex >= size) {
                showImageFile(firstFile(pageInfo.second, shown));
                storeIndex(0, pageInfo.second, shown);
            } else {
                showImageFile(nextFile(pageInfo.second, shown));
                storeIndex(nextIndex, pageInfo.second, shown);
            }
        }

        public void setBackground(Drawable drawable) {
            views.setLogoImage(drawable);
        }

        /**
         * Every QR method follows the same steps. It leaves the idle page, shows the lower image
         * on flipper child 1, then sets the hint and the payable amount. setActualPay makes the
         * amount text visible again after a guide has hidden it.
         */
        public void showUnionQr(Drawable drawable, SpannableStringBuilder amount) {
            views.setFirstPageVisible(false);
            views.setLowerPanelVisible(true);
            views.setLowerImage(drawable);
            views.setHintVisible(true);
            views.setHintText(context.getString(R.string.dual_screen_union_qrcode_hint));
            views.setActualPay(amount);
        }

        public void showPlaceholder() {
            // Hides the lower image and the hint and returns the flipper to the idle page. The
            // upper image and amount text keep their visibility but sit on child 1, which is no
            // longer displayed.
            views.setLowerPanelVisible(false);
            views.setHintVisible(false);
            views.setFirstPageVisible(true);
        }


        /**
         * Same steps as showUnionQr, with its own hint string.
         */
        public void showEcnyQr(Drawable drawable, SpannableStringBuilder amount) {
            views.setFirstPageVisible(false);
            views.setLowerPanelVisible(true);
            views.setLowerImage(drawable);
            views.setHintVisible(true);
            views.setHintText(context.getString(R.string.dual_screen_ecny_qrcode_hint));
            views.setActualPay(amount);
        }

        /**
         * Same steps as showUnionQr in a slightly different order, with its own hint string.
         */
        public void showWechatQr(Drawable drawable, SpannableStringBuilder amount) {
            views.setFirstPageVisible(false);
            views.setLowerPanelVisible(true);
            views.setHintVisible(true);
            views.setLowerImage(drawable);
            views.setHintText(context.getString(R.string.dual_screen_wechat_qrcode_hint));
            views.setActualPay(amount);
        }

        /**
         * true puts the guide drawable on flipper child 1 through setUpperPanelVisible, which also
         * hides the lower image, the hint and the amount. false falls back to the idle page.
         */
        public void showWechatGuide(boolean show) {
            if (show) {
                views.setFirstPageVisible(false);
                views.setUpperPanelVisible(true);
                views.setUpperImage(context.getResources().getDrawable(R.drawable.wechat_scan_pay_guide));
            } else {
                showPlaceholder();
            }
        }

        /**
         * Same as showWechatGuide, with the other guide drawable.
         */
        public void showAlipayGuide(boolean show) {
            if (show) {
                views.setFirstPageVisible(false);
                views.setUpperPanelVisible(true);
                views.setUpperImage(context.getResources().getDrawable(R.drawable.alipay_scan_pay_guide));
            } else {
                showPlaceholder();
            }
        }

        /**
         * Both index helpers use the same test that produces getPageInfo's flag, so the index read
         * or written belongs to the list being played.
         */
        private int selectIndex(boolean shown, Boolean fallback) {
            if (!shown && fallback) {
                return secondaryIndex;
            } else {
                return primaryIndex;
            }
        }

        private void storeIndex(int nextIndex, Boolean fallback, boolean shown) {
            if (!shown && fallback) {
                secondaryIndex = nextIndex;
            } else {
                primaryIndex = nextIndex;
            }
        }

        /**
         * Index 0 of the selected list, used when the carousel wraps.
         */
        private File firstFile(boolean fallback, boolean shown) {
            if (!shown && fallback) {
                return imageCache.getFile(0);
            }
            return imageCache.getFallbackFile(0);
        }

        private void showImageFile(File file) {
            // The bitmap is decoded on the calling thread before it is handed to the player view.
            Bitmap bitmap = BitmapLoader.decodeBitmap(file);
            views.setPlayerImage(new BitmapDrawable(context.getResources(), bitmap));
        }

        /**
         * Flips to child 2 and puts the drawable into the logo image, the same view that
         * setBackground writes to.
         */
        public void showQr(Drawable drawable) {
            views.setSecondPageVisible(true);
            views.setLogoImage(drawable);
        }

        public void showAlipayQr(Drawable drawable, SpannableStringBuilder amount) {
            views.setFirstPageVisible(false);
            views.setLowerPanelVisible(true);
            views.setHintVisible(true);
            views.setLowerImage(drawable);
            views.setHintText(context.getString(R.string.dual_screen_alipay_qrcode_hint));
            views.setActualPay(amount);
        }

        public void setAlipayGuide(boolean show) {
            if (show) {
                views.setFirstPageVisible(false);
                views.setUpperPanelVisible(true);
                views.setUpperImage(context.getResources().getDrawable(R.drawable.alipay_scan_pay_guide));
            } else {
                showPlaceholder();
            }
        }

        /**
         * Operations QrController needs from the screen. Visibility setters take View constants
         * such as View.GONE, and isGuideShown decides which carousel list plays.
         */
        interface QrViews {
            void setFirstPageVisible(boolean show);

            void setLogoImage(Drawable drawable);

            void setSecondPageVisible(boolean show);

            void setUpperImage(Drawable drawable);

            void setUpperPanelVisible(boolean show);

            void setLowerImage(Drawable drawable);

            void setLowerPanelVisible(boolean show);

            void setHintText(String hintText);

            void setHintVisible(boolean show);

            void setActualPay(SpannableStringBuilder stringBuilder);

            boolean isGuideShown();

            void setPlayerVisibility(int visible);

            void setEmptyVisibility(int visible);

            void setPlayerImage(Drawable drawable);
        }
    }

    /**
     * Holds every widget of the presentation layout, each found once in the constructor, and
     * implements QrViews on top of them.
     */
    public static class DualScreenViews implements QrController.QrViews {
        static final int LAYOUT_ID = R.layout.layout_dual_screen_presentation;
        /**
         * Starts true, so the first carousel step uses the getFallbackFile list. Only
         * toggleProducts changes it.
         */
        public boolean guideShown = true;
        public View root;
        /**
         * A LayoutSlot holds only an id until bindRow attaches the found row view. Its label and
         * value views are what the text setters write to.
         */
        public LayoutSlot discountLayout = new LayoutSlot(R.id.layout_discount);
        public LayoutSlot deductionLayout = new LayoutSlot(R.id.layout_deduction);
        public ViewGroup productsLayout;
        public TextView amountLabel;
        public TextView amountText;
        public ImageView playerView;
        public TextView emptyText;
        public ViewFlipper switcher;
        public TextView hintText;
        public ImageView lowerImage;
        public ImageView upperImage;
        public TextView actualPayText;
        public ImageView logoImage;
        public TextView memberCardText,
                memberNameText,
                memberPointLabel,
                memberPointText,
                memberPhoneText,
                memberBalanceLabel,
                memberBalanceText,
                memberDiscountText,
                memberLevelText,
                memberDiscountAmountLabel,
                memberDiscountAmountText;

        public DualScreenViews(View root) {
            this.root = root;
            TextView storeName = (TextView) ViewFinder.find(root, R.id.storeName);
            ImageView storeLogo = (ImageView) ViewFinder.find(root, R.id.storeLogo);
            productsLayout = (ViewGroup) ViewFinder.find(root, R.id.layout_products);
            ListView lv = (ListView) ViewFinder.find(root, R.id.lv);

            // Must run before any setter that reaches into these slots, such as the ones
            // refreshLabels calls.
            bindRow(discountLayout);
            bindRow(deductionLayout);
            ViewGroup tagPrice = (ViewGroup) ViewFinder.find(root, R.id.layout_amount);
            amountLabel = (TextView) ViewFinder.find(root, R.id.tv_amount_label);
            TextView tvQty = (TextView) ViewFinder.find(root, R.id.tv_qty);
            amountText = (TextView) ViewFinder.find(root, R.id.tv_amount);
            TextView tvChange = (TextView) ViewFinder.find(root, R.id.tv_change);

            View finishBanner = ViewFinder.find(root, R.id.finish_banner);

            playerView = (ImageView) ViewFinder.find(root, R.id.iv_player);
            emptyText = (TextView) ViewFinder.find(root, R.id.tv_empty);
            switcher = (ViewFlipper) ViewFinder.find(root, R.id.switcher);
            hintText = (TextView) ViewFinder.find(root, R.id.tv_hint);
            lowerImage = (ImageView) ViewFinder.find(root, R.id.iv_lower);
            upperImage = (ImageView) ViewFinder.find(root, R.id.iv_upper);
            actualPayText = (TextView) ViewFinder.find(root, R.id.tv_actual_pay);
            logoImage = (ImageView) ViewFinder.find(root, R.id.iv);

            ViewGroup memberPanel = (ViewGroup) ViewFinder.find(root, R.id.layout_member);
            ImageView ivMemberAvatar = (ImageView) ViewFinder.find(memberPanel, R.id.iv_member_avatar);
            memberCardText = (TextView) ViewFinder.find(memberPanel, R.id.tv_member_card);
            memberNameText = (TextView) ViewFinder.find(memberPanel, R.id.tv_member_name);
            memberPointLabel = (TextView) ViewFinder.find(memberPanel, R.id.tv_member_point_label);
            memberPointText = (TextView) ViewFinder.find(memberPanel, R.id.tv_member_point);
            memberPhoneText = (TextView) ViewFinder.find(memberPanel, R.id.tv_member_phone);
            memberBalanceLabel = (TextView) ViewFinder.find(memberPanel, R.id.tv_member_balance_label);
            memberBalanceText = (TextView) ViewFinder.find(memberPanel, R.id.tv_member_balance);
            memberDiscountText = (TextView) ViewFinder.find(memberPanel, R.id.tv_member_discount);
            memberLevelText = (TextView) ViewFinder.find(memberPanel, R.id.tv_member_level);
            memberDiscountAmountLabel = (TextView) ViewFinder.find(memberPanel, R.id.tv_member_discount_amount_label);
            memberDiscountAmountText = (TextView) ViewFinder.find(memberPanel, R.id.tv_member_discount_amount);
        }

        private void bindRow(ViewContainer settlePanel) {
            // Finds the row inside root by the slot's own id, so root has to be assigned before
            // this is called.
            View rowView = ViewFinder.find(root, settlePanel.getLayoutId());
            settlePanel.setView(rowView);
        }

        @Override
        public void setEmptyVisibility(int visible) {
            emptyText.setVisibility(visible);
        }

        @Override
        public void setPlayerVisibility(int visible) {
            playerView.setVisibility(visible);
        }

        @Override
        public void setFirstPageVisible(boolean show) {
            // Only true does anything. false leaves the flipper as it is, and the next panel call
            // picks the child.
            if (show) {
                switcher.setDisplayedChild(0);
            }
        }

        @Override
        public void setPlayerImage(Drawable drawable) {
            playerView.setImageDrawable(drawable);
        }

        @Override
        public void setSecondPageVisible(boolean show) {
            if (show) {
                switcher.setDisplayedChild(2);
            }
        }

        @Override
        public void setLogoImage(Drawable drawable) {
            logoImage.setImageDrawable(drawable);
        }

        @Override
        public void setUpperImage(Drawable drawable) {
            upperImage.setImageDrawable(drawable);
        }

        @Override
        public void setUpperPanelVisible(boolean show) {
            // Guides and QR codes share child 1, so showing the upper panel hides the lower image,
            // the amount and the hint. Hiding it only clears the upper image.
            if (show) {
                switcher.setDisplayedChild(1);
                upperImage.setVisibility(View.VISIBLE);
                lowerImage.setVisibility(View.GONE);
                actualPayText.setVisibility(View.GONE);
                hintText.setVisibility(View.GONE);
            } else {
                upperImage.setVisibility(View.GONE);
            }
        }

        @Override
        public void setLowerImage(Drawable drawable) {
            lowerImage.setImageDrawable(drawable);
        }

        @Override
        public void setLowerPanelVisible(boolean show) {
            // Unlike the upper panel, this leaves the hint and amount alone; the QR methods set
            // those right afterwards.
            if (show) {
                switcher.setDisplayedChild(1);
                lowerImage.setVisibility(View.VISIBLE);
                upperImage.setVisibility(View.GONE);
            } else {
                lowerImage.setVisibility(View.GONE);
            }
        }

        @Override
        public void setHintText(String hint) {
            hintText.setText(hint);
        }

        @Override
        public void setHintVisible(boolean show) {
            hintText.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        @Override
        public void setActualPay(SpannableStringBuilder amount) {
            // Made visible on every call because setUpperPanelVisible hides it.
            actualPayText.setVisibility(View.VISIBLE);
            actualPayText.setText(amount);
        }

        @Override
        public boolean isGuideShown() {
            return guideShown;
        }

        /**
         * Both row setters use GONE, so a hidden row leaves no gap.
         */
        public void setDeductionVisible(boolean visible) {
            deductionLayout.getView().setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        public void setDiscountVisible(boolean visible) {
            discountLayout.getView().setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        public void setDeductionText(String str) {
            deductionLayout.value.getView().setText(str);
        }

        public void setDiscountText(String str) {
            discountLayout.value.getView().setText(str);
        }

        public void setAmountText(String s) {
            amountText.setText(s);
        }

        public void setSubtitleText(String s) {
            discountLayout.label.getView().setText(s);
        }

        /**
         * Null hides the label and value with INVISIBLE, which keeps their space so the panel does
         * not shift. Otherwise the amount is formatted by ToastUtil.formatMoney.
         */
        public void setDiscountAmount(@Nullable Double discountAmount) {
            if (discountAmount != null) {
                memberDiscountAmountLabel.setVisibility(View.VISIBLE);
                memberDiscountAmountText.setVisibility(View.VISIBLE);
                memberDiscountAmountText.setText(
                        ToastUtil.formatMoney(root.getContext(), discountAmount, true));
            } else {
                memberDiscountAmountLabel.setVisibility(View.INVISIBLE);
                memberDiscountAmountText.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * The member panel is child 3. Hiding it always returns to idle child 0, whatever was
         * showing before.
         */
        public void showMemberPanel(boolean show) {
            if (show) {
                switcher.setDisplayedChild(3);
            } else {
                switcher.setDisplayedChild(0);
            }
        }

        public void toggleProducts(boolean show) {
            // guideShown changes only on a real transition, and each change advances the carousel
            // so it switches to the other list at once. getInstance() is dereferenced directly, so
            // the presentation must exist when this runs.
            if (show) {
                productsLayout.setVisibility(View.VISIBLE);
                playerView.setScaleType(ImageView.ScaleType.FIT_XY);
                if (guideShown) {
                    guideShown = false;
                    DualScreenPresentation.getInstance().getController().showNextPage();
                }
            } else {
                productsLayout.setVisibility(View.GONE);
                playerView.setScaleType(ImageView.ScaleType.FIT_XY);
                if (!guideShown) {
                    guideShown = true;
                    DualScreenPresentation.getInstance().getController().showNextPage();
                }
            }
        }

        public void bindMember(VipEntity vip, Double discount) {
            // Does nothing for a null member; showMember filters that case before calling.
            if (vip != null) {
                // Card and phone go through StringUtil.maskSensitive with a four-star mask. The
                // name is masked only in a Chinese locale.
                memberCardText.setText(StringUtil.maskSensitive(vip.card, "****"));
                memberPhoneText.setText(StringUtil.maskSensitive(vip.phone, "****"));
                if (ToastUtil.isChineseLocale(root.getContext())) {
                    memberNameText.setText(StringUtil.maskName(vip.name, "*"));
                } else {
                    memberNameText.setText(vip.name);
                }

                // A negative balance hides both balance widgets with GONE. Zero or more is shown
                // formatted.
                if (vip.balance >= 0) {
                    memberBalanceLabel.setVisibility(View.VISIBLE);
                    memberBalanceText.setVisibility(View.VISIBLE);
                    memberBalanceText.setText(ToastUtil.formatMoney(root.getContext(), vip.balance, true));
                } else {
                    memberBalanceLabel.setVisibility(View.GONE);
                    memberBalanceText.setVisibility(View.GONE);
                }
                // Points follow the configuration switch. INVISIBLE keeps the row's space when
                // points are off.
                if (LQKConfiguration.getInstance().isPointEnabled()) {
                    memberPointLabel.setVisibility(View.VISIBLE);
                    memberPointText.setVisibility(View.VISIBLE);
                    memberPointText.setText(vip.point + "");
                } else {
                    memberPointLabel.setVisibility(View.INVISIBLE);
                    memberPointText.setVisibility(View.INVISIBLE);
                }
                memberPointText.setText(vip.point + "");
                memberDiscountText.setText(vip.discount + "");
                // The discount text depends on locale. The Chinese form divides the whole-number
                // part by ten, so 85 becomes 8.5 followed by 折. Other locales show the remainder
                // to 100, so 85 becomes 15% off.
                if (ToastUtil.isChineseLocale(root.getContext())) {
                    memberDiscountText.setText(((double) ((int) vip.discount)) / 10 + "折");
                } else {
                    memberDiscountText.setText((int) (100 - vip.discount) + "% off");
                }
                memberLevelText.setText(vip.levelName);
                setDiscountAmount(discount);
            }
        }

        /**
         * Inflates the layout without a parent and installs it as the window's content. The
         * returned object is the only handle to the widgets.
         */
        public static DualScreenViews create(Window root) {
            Context context = root.getContext();
            View rootView = LayoutInflater.from(context).inflate(LAYOUT_ID, null);

            DualScreenViews views = new DualScreenViews(rootView);
            root.setContentView(views.root);
            return views;
        }
    }

}
