/*
 * Feeds an AbsListView with the products of one chosen category. Products load off the main thread
 * and then reach the list 20 at a time as the user scrolls to the bottom. setProductType stores
 * the category and calls queryProducts, which refills allProducts (the full result) and
 * displayList (the rows shown) and passes displayList to the ProductListener. Three placeholder
 * entities, told apart by identity rather than content, become an "add product", "no data" or
 * "query" row. Tapping one opens a new-product dialog or the ProductQueryPanel; tapping a real
 * product goes through selectProduct, which opens a meal-set dialog for meal sets.
 */
package com.ixsalia.main;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixsalia.basic.LQKVersion;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.DbCommonMethod;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.entity.MealSetEntity;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.db.entity.ProductItemInMealSetInfo;
import com.ixsalia.db.entity.ProductTypeEntity;
import com.ixsalia.db.model.ProductDao;
import com.ixsalia.entity.ProductDialogEntity;
import com.ixsalia.log.TrackLogger;
import com.ixsalia.print.util.PrintTableUtil;
import com.ixsalia.product.models.RetailProductBusinessModel;
import com.ixsalia.product.MealSetProductDialog;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.util.ToastUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

public class ProductListAdapter extends BaseAdapter {
    /**
     * Callbacks to the hosting screen: each loaded list, loading start and end, a chosen product,
     * and the prefilled data for a new-product dialog.
     */
    public interface ProductListener {
        void onProductsLoaded(ArrayList<ProductEntity> products);

        void onLoadingChanged(boolean loading);

        void onProductSelected(ProductEntity pProduct);

        void onProductDialog(ProductDialogEntity pProductEntity);
    }

    private ActivityRoot activity;
    /**
     * The three placeholders have identical fields and are compared only with ==, so each must
     * stay a distinct instance; getItemViewType and the click listener depend on that identity.
     */
    private final ProductEntity emptyPlaceholder = new ProductEntity(0, null, null, 0, 0);
    private final ProductEntity addPlaceholder = new ProductEntity(0, null, null, 0, 0);
    private final ProductEntity queryPlaceholder = new ProductEntity(0, null, null, 0, 0);
    private ProductTypeEntity productType;
    private String storeId = "";
    private boolean showPrice;
    private boolean addRowEnabled;
    /**
     * queryEnabled has two uses: the add/empty row is inserted only while it is false, and the
     * new-product dialog receives it as isStockManage.
     */
    private boolean queryEnabled;
    private RetailProductBusinessModel productModel;

    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * displayList is what the list shows: a growing prefix of allProducts, plus the query
     * placeholder at index 0 when that is configured.
     */
    private ArrayList<ProductEntity> displayList = new ArrayList<>();
    /**
     * Index of the last 20-item page appended to displayList; queryProducts resets it to 0 and the
     * scroll listener increments it.
     */
    private int pageIndex = 0;
    /**
     * Full result of the last query, including any add/empty placeholder, from which later pages
     * are cut.
     */
    private ArrayList<ProductEntity> allProducts = new ArrayList<>();
    /**
     * True while the last page read held at least 20 items; a shorter page stops further paging.
     */
    private boolean hasMorePages;
    private boolean showQuantity;
    private boolean memberEnabled;

    @Override
    public int getViewTypeCount() {
        // Four row layouts: 0 empty-data placeholder, 1 add placeholder, 2 product, 3 query
        // placeholder. The count must cover every value getItemViewType returns so that recycled
        // views are only handed back to rows of the same type.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        ProductEntity product = getItem(position);
        if (product == addPlaceholder) {
            return 1;
        } else if (product == emptyPlaceholder) {
            return 0;
        } else if (product == queryPlaceholder) {
            return 3;
        } else {
            return 2;
        }
    }

    @Override
    public int getCount() {
        if (displayList == null) {
            return 0;
        }
        return displayList.size();
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so nothing here relies on item ids.
        return 0;
    }

    @Override
    public ProductEntity getItem(int position) {
        return displayList.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Because of getItemViewType, a non-null recycled view always comes from a row of the same
        // type, so casting its tag to ProductViewHolder in case 2 is consistent.
        int type = getItemViewType(position);
        switch (type) {
            case 0:
                if (view == null) {
                    view = View.inflate(activity, R.layout.pos_activity_product_item_add_nodata, null);
                }
                break;
            default:
                ToastUtil.logDebug("商品列表的样式索引出错，这里不会进来");
                break;
            case 1:
                if (view == null) {
                    view = View.inflate(activity, com.ixsalia.db.R.layout.pos_activity_product_item_add, null);
                }
                break;
            case 2:
                ProductViewHolder holder;
                ProductEntity product = getItem(position);
                if (view == null) {
                    view = View.inflate(activity, R.layout.pos_activity_product_item, null);
                    TextView nameView = (TextView) view.findViewById(com.ixsalia.db.R.id.product_name);
                    View statusView = view.findViewById(com.ixsalia.meituan.R.id.product_status);
                    TextView qtyView = (TextView) view.findViewById(com.ixsalia.db.R.id.product_qty);
                    TextView priceView = (TextView) view.findViewById(com.ixsalia.db.R.id.product_price);
                    TextView specsView = view.findViewById(R.id.product_color_size);
                    holder = new ProductViewHolder(nameView, statusView, qtyView, priceView, specsView);
                    view.setTag(holder);
                } else {
                    holder = (ProductViewHolder) view.getTag();
                }
                // Records which product this possibly recycled row now displays.
                holder.boundItem = product;

                setProductName(holder.nameView, product.name);
                // The status marker shows for products whose isNormal is false; selectProduct
                // refuses such products with a sold-out toast.
                if (product.isNormal) {
                    holder.statusView.setVisibility(View.GONE);
                } else {
                    holder.statusView.setVisibility(View.VISIBLE);
                }
                // Quantity appears only when the category has quantities (showQuantity comes from
                // productType.hasQty) and the product is normal.
                if (showQuantity && product.isNormal) {
                    holder.qtyView.setVisibility(View.VISIBLE);
                    holder.qtyView.setText(product.quantityString);
                } else {
                    holder.qtyView.setVisibility(View.GONE);

                }

                if (showPrice) {
                    // The member price is used only when both memberEnabled and memberPriceShown
                    // are true; otherwise the regular price string is shown.
                    if (memberEnabled && memberPriceShown) {
                        holder.priceView.setText(product.getMemberPriceString());
                    } else {
                        holder.priceView.setText(product.getPriceString());
                    }
                } else
                    holder.priceView.setText("");

                // Shows "color/size" from the clothes size info, for example "Red/M"; a product
                // without colours and sizes shows none.
                holder.specView.setText(product.getClothesSizeInfo() == null ? "" : String.format("%s/%s", product.getClothesSizeInfo().getColor().getName(),product.getClothesSizeInfo().getSize().getName()));
                break;
            case 3:
                if (view == null) {
                    view = View.inflate(activity, R.layout.pos_activity_product_item_query, null);
                }
                break;
        }

        return view;
    }

    private boolean memberPriceShown;

    /**
     * Caches the product row's child views in the view tag so that recycled rows skip the
     * findViewById lookups.
     */
    private static class ProductViewHolder {
        TextView nameView;
        View statusView;
        TextView priceView;
        TextView qtyView;
        TextView specView;
        ProductEntity boundItem;

        ProductViewHolder(TextView nameView, View statusView, TextView qtyView, TextView priceView, TextView specView) {
            this.nameView = nameView;
            this.statusView = statusView;
            this.qtyView = qtyView;
            this.priceView = priceView;
            this.specView = specView;
        }
    }

    private final ProductListener listener;

    private MealSetProductDialog mealSetDialog;

    private ProductQueryPanel queryPanel;

    /**
     * Creates the meal-set dialog on first use and reuses it afterwards; confirming a meal set
     * forwards it to listener.onProductSelected like any product.
     */
    private MealSetProductDialog getMealSetDialog() {
        if (mealSetDialog == null) {
            mealSetDialog = new MealSetProductDialog(activity, new MealSetProductDialog.OnMealSetSelectedListener() {
                @Override
                public void onConfirm(MealSetEntity pMealSetEntity) {
                    listener.onProductSelected(pMealSetEntity);
                }
            });
        }
        return mealSetDialog;
    }

    /**
     * Binds itself as listView's adapter and installs the scroll and click listeners, but loads
     * nothing until setProductType is called. storeId is read once here. When queryPanel is null,
     * taps on the query row do nothing.
     */
    public ProductListAdapter(ActivityRoot activity, boolean showPrice, ProductTypeAdapter legacyTypeAdapter, AbsListView listView, View queryPanel, ProductListener pListener) {
        this.activity = activity;
        storeId = ToastUtil.getStoreId();
        this.showPrice = showPrice;
        this.listener = pListener;
        productModel = new RetailProductBusinessModel(this.activity);


        if (queryPanel != null) {
            this.queryPanel = new ProductQueryPanel(activity, queryPanel, null, new ProductQueryPanel.SearchCallback() {
                @Override
                public void onSearchCancelled() {
                }

                @Override
                public void onProductPicked(ProductEntity product) {
                    selectProduct(product);
                }
            });
        }
        listView.setAdapter(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Paging runs only when the last row is visible, scrolling has stopped and more
                // pages exist; for example, with 20 rows shown the last visible position must be
                // 19.
                if (getCount() != view.getLastVisiblePosition() + 1 || scrollState != SCROLL_STATE_IDLE || !hasMorePages) {
                    return;
                }

                // Example with 45 entries in allProducts: pageIndex becomes 1, 45 - 20 = 25 > 20,
                // so entries 20..40 are appended and hasMorePages stays true. Next time pageIndex
                // is 2, 45 - 40 = 5, so entries 40..45 are appended and hasMorePages turns false.
                pageIndex++;
                List<ProductEntity> pageProductList = new ArrayList<ProductEntity>();
                // 从第二页开始的所有商品
                if ((allProducts.size() - pageIndex * 20) > 20) {
                    pageProductList = allProducts.subList(pageIndex * 20, (pageIndex + 1) * 20);
                } else if (allProducts.size() > 0) {
                    pageProductList = allProducts.subList(pageIndex * 20, allProducts.size());
                }
                hasMorePages = pageProductList.size() >= 20;
                displayList.addAll(pageProductList);
                // The same displayList instance is passed every time, so the listener sees one
                // list that keeps growing.
                listener.onProductsLoaded(displayList);
                notifyDataSetChanged();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TrackViewHelper.trackViewOnClick(parent, view, position);
                // Clicks are ignored until a category has been set.
                if (productType == null) return;
                ProductEntity entity = (ProductEntity) parent.getItemAtPosition(position);

                // Both the add and the empty placeholder open the new-product dialog, prefilled
                // with the current category id as a string.
                if (entity == addPlaceholder || entity == emptyPlaceholder) {
                    // 分类ID为500000时优先使用storeId
                    String typeId = "" + (productType.ID == 500000L ?
                            (ToastUtil.isStoreIdValid(storeId) ? storeId : "" + productType.ID) : "" + productType.ID);
                    // Fields start blank or zero so the dialog opens as a new product.
                    // isStockManage receives queryEnabled.
                    ProductDialogEntity.Builder builder = new ProductDialogEntity.Builder();
                    builder.productId(null);
                    builder.productName("");
                    builder.barcode("");
                    builder.price(null);
                    builder.qty(null);
                    builder.showWhere(3);
                    builder.stockPrice("0");
                    builder.type(typeId);
                    builder.isStockManage(queryEnabled);
                    builder.vipPrice("");
                    builder.hotKey("");
                    builder.priceType("0");
                    builder.weight("true");
                    builder.barcodeScaleOpen(false);
                    builder.plu("0");
                    builder.scaleCode("");
                    ProductDialogEntity productDialogEntity = builder.build();
                    listener.onProductDialog(productDialogEntity);
                } else if (entity == queryPlaceholder) {
                    if (ProductListAdapter.this.queryPanel != null) {
                        ProductListAdapter.this.queryPanel.showPanel();
                    }
                } else {
                    selectProduct(entity);
                }
            }
        });
        // Returning true consumes the long press, so it does nothing and is not followed by an
        // item click.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return true;
            }
        });

    }

    public void setQueryEnabled(boolean enabled) {
        queryEnabled = enabled;
    }

    /**
     * Resets paging, loads the first page on the io scheduler and rebuilds the rows on the main
     * thread. Loading is reported as started before the query and as ended after success or
     * failure. If the activity is finishing, nothing is loaded and no loading state is reported.
     */
    public void queryProducts() {
        pageIndex = 0;
        if (activity.isFinishing()) {
            return;
        }

        listener.onLoadingChanged(true);
        // The subscription is kept in disposables so that dispose() can stop the result from being
        // delivered.
        disposables.add(Observable.fromCallable((Callable<ArrayList>) () -> {
            if (productType == null) {
                return new ArrayList();
            }
            // pageIndex is 0 here because it was reset just above; the lambda reads the field when
            // it runs on the io thread.
            return productModel.queryProductsOfType(productType.ID, DbCommonMethod.Companion.getValue("tp"), 0, pageIndex);
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    // A new result always replaces the previous rows instead of appending to them.
                    if (displayList != null) {
                        displayList.clear();
                    }
                    // If the category was cleared before the result arrived, list is set to null:
                    // displayList stays empty and the query placeholder is skipped below.
                    if (productType == null) {
                        list = null;
                    } else {
                        ToastUtil.logDebug("查询了商品数据");

                        // Decided from the raw query size, before any placeholder is inserted.
                        hasMorePages = list.size() >= 20;

                        boolean isClothesEdition = (LQKVersion.getEdition() == LQKVersion.TYPE_CLOTHES);

                        // The add/empty row needs all of these: addRowEnabled, the configuration
                        // allowing product creation, a category that is not a meal set, query
                        // disabled, and the clothes edition. An empty result gets
                        // emptyPlaceholder, otherwise addPlaceholder goes at the front.
                        if (addRowEnabled && LQKConfiguration.getConfiguration().isProductAddEnabled()) {
                            // 添加一个“添加商品”的按钮
                            if (!productType.isMealSetType) { // 套餐区域时，不添加空白按钮
                                if (!queryEnabled && isClothesEdition) {
                                    if (list.isEmpty()) {
                                        list.add(0, emptyPlaceholder);
                                    } else {
                                        list.add(0, addPlaceholder);
                                    }
                                }
                            }
                        }
                        showQuantity = productType.hasQty;
                        allProducts.clear();
                        allProducts.addAll(list);
                        // First page only: with 35 entries, subList(0, 20) is shown and the
                        // remaining 15 wait for the scroll listener.
                        if (allProducts.size() <= 20) {
                            displayList.addAll(allProducts);
                        } else {
                            displayList.addAll(allProducts.subList(pageIndex * 20, 20));
                        }
                    }

                    // Prepended after the first page is cut, so the query row sits at display row
                    // 0 but is never part of allProducts.
                    if (list != null && LQKConfiguration.getConfiguration().isQueryPlaceholderShown()) {
                        // 添加一个“查询商品”的按钮
                        displayList.add(0, queryPlaceholder);
                    }
                    listener.onProductsLoaded(displayList);
                    notifyDataSetChanged();
                    listener.onLoadingChanged(false);
                }, throwable -> {
                    // On failure displayList is left untouched, so the previous rows stay on
                    // screen.
                    TrackLogger.INSTANCE.trackException(throwable);
                    listener.onLoadingChanged(false);
                }));
    }

    /**
     * Products that are not normal only produce a sold-out toast. For a meal set, its items are
     * read synchronously through a ProductDao that is opened and closed around the call. A null
     * item list selects the meal set directly, an empty one shows a toast, and otherwise the
     * dialog is filled; in that case selection happens only when the dialog is confirmed.
     */
    private void selectProduct(ProductEntity entity) {
        if (entity.isNormal) {
            if (entity instanceof MealSetEntity) {
                MealSetEntity mealSetEntity = (MealSetEntity) entity;
                ProductDao dao = new ProductDao(RootApplication.getInstance());
                ArrayList<ProductItemInMealSetInfo> products = mealSetEntity.obtProductItemOfMealSet(productModel, dao);
                dao.close();
                if (products == null) {
                    listener.onProductSelected(mealSetEntity);
                } else {
                    if (products.isEmpty()) {
                        ToastUtil.showToast(R.string.pos_product_mealset_noproduct);
                    } else {
                        getMealSetDialog().setData(mealSetEntity, products);

                    }
                }
            } else {
                listener.onProductSelected(entity);
            }
        } else {
            ToastUtil.show(R.string.pos_sell_out_tip);
        }
    }

    @Deprecated
    public void setLegacyData(ArrayList<HashMap<String, String>> products) {

    }

    /**
     * Takes effect on the next queryProducts, not on the rows already shown.
     */
    public void setAddRowEnabled(boolean pNewRow) {
        this.addRowEnabled = pNewRow;
    }

    /**
     * 设置要显示的商品列表分类
     */
    public void setProductType(ProductTypeEntity type) {
        // Every call reloads, even for the same category; passing null empties the list when the
        // result comes back.
        productType = type;
        queryProducts();
    }

    /**
     * Names that measure at most 24 by PrintTableUtil.measureWidth are shown whole at size 18.
     * Longer names are shown at size 16 as the first 7 characters, a line break, "..." and the
     * last 6 characters; for example, ABCDEFGHIJKLMNOPQRSTUVWXYZ1234, if it measures over 24,
     * becomes ABCDEFG, a line break, then ...YZ1234.
     */
    private void setProductName(TextView pProductName, String pName) {
        int tCharWidth = PrintTableUtil.measureWidth(pName);
        pProductName.setTextSize(tCharWidth <= 24 ? 18: 16);

        if (tCharWidth <= 24) {
            pProductName.setText(pName);
        } else {
            pProductName.setText(pName.substring(0, 7) + "\n..." + pName.substring(pName.length() - 6, pName.length()));
            pProductName.setTextSize(16);
        }
    }

    /**
     * clear() cancels pending query deliveries but, unlike dispose(), leaves the
     * CompositeDisposable usable for later queries.
     */
    public void dispose() {
        disposables.clear();
    }
}
