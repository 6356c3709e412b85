/*
 * Implements ProductDataSource on top of the local database models. Each query or update opens a
 * RetailProductBusinessModel, ProductDao or ProductExtModel, makes its request and closes it, so
 * no database handle is kept between calls. buildNotEnoughQtyMessage merges order lines that share
 * a product ID and compares sold volume with stock, including spec-product checks. applyPromotions
 * filters the adapter's available promotions, then applies a single match automatically, reuses an
 * earlier choice, or asks through a dialog. Status updates and deletions return false for a null
 * or empty list.
 */
package com.ixsalia.main.product;

import android.content.Context;
import android.content.DialogInterface;

import com.ixsalia.db.model.ProductDao;
import com.ixsalia.entity.PosActivityProductEntity;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.db.entity.VipEntity;
import com.ixsalia.db.prefs.IxsaliaPreferenceManager;
import com.ixsalia.db.promotion.entity.PromotionEntity;
import com.ixsalia.db.sync.DbSyncUtil;
import com.ixsalia.main.ProductMultiItem;
import com.ixsalia.main.SelectedProductAdapter;
import com.ixsalia.main.activity.ProductDataSource;
import com.ixsalia.product.models.ProductExtModel;
import com.ixsalia.product.models.RetailProductBusinessModel;
import com.ixsalia.promotion.util.PromotionCalculator;
import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.dialog.ItemSelectDialog;
import com.ixsalia.ui.dialog.OptionDialog;
import com.ixsalia.util.CollectionUtil;
import com.ixsalia.util.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PosProductRepositoryImpl implements ProductDataSource {
    private Context context;
    private Logger log = new Logger(PosProductRepositoryImpl.class.getName());

    public PosProductRepositoryImpl(Context context) {
        this.context = context;
    }

    /**
     * Returns the pos_not_enough_qty header followed by one product name per line for each
     * shortage, or "" when no name was added. ArrayList.clone is shallow: the merge below changes
     * only the copied list's structure, not the caller's list.
     */
    @Override
    public String buildNotEnoughQtyMessage(ArrayList<PosActivityProductEntity> productList){

        //复制一份，这样下面对复制的列表改变就不会影响 原先的值
        ArrayList<PosActivityProductEntity> mergedList = (ArrayList<PosActivityProductEntity>) productList.clone();

        //如果订单中有相同ID的商品，则合并数量
        for (int j = 0; j < mergedList.size(); j++) {
            // For each j, the inner loop scans from the end down to index 1. On an ID match, a
            // clone of entry j with both volumes summed is inserted at j+1, and entry j is removed
            // so the clone takes its place; then entry i is removed. Example: IDs 5,7,5 with
            // volumes 1,2,3 give 5(1),5(4),7(2),5(3), then 5(4),7(2),5(3), then 5(4),7(2). If
            // cloning fails, the pair stays unmerged.
            for (int i = mergedList.size() - 1; i >= 1; i--) {
                if (j != i) {
                    PosActivityProductEntity f = mergedList.get(j);
                    PosActivityProductEntity s = mergedList.get(i);
                    if (f.getID() == s.getID()) {
                        try {
                            PosActivityProductEntity temp = f.clone();
                            double s_qty = s.getSalesVolumes();
                            temp.setSalesVolumes(f.getSalesVolumes() + s_qty);
                            mergedList.add(j + 1, temp);
                            mergedList.remove(j);
                            mergedList.remove(i);
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        StringBuilder warnningMessage = new StringBuilder();
        RetailProductBusinessModel retailProductBusinessModel = new RetailProductBusinessModel(context);
        warnningMessage.append(context.getString(R.string.pos_not_enough_qty));
        for (PosActivityProductEntity productOrder : mergedList) {
            double productSaleQty = productOrder.getSalesVolumes();
            double productQty = productOrder.getQuantity();
            // Only lines whose sold volume exceeds stock are examined. A line with ID 0 is skipped
            // without a warning, and a line with no spec-product record is reported at once.
            if (productSaleQty > productQty) {
                if (productOrder.getID() != 0) {
                    //查询是否是规格商品
                    HashMap<String, Object> map = retailProductBusinessModel.queryBigProductInfo(productOrder.getID());
                    if (map.isEmpty()) {
                        warnningMessage.append(productOrder.getName());
                        warnningMessage.append("\n");
                        continue;
                    }
                    // The casts expect "bigProductQty" and "num" to hold Double values and "bigId"
                    // a Long value; a missing key or another type makes the cast or unboxing
                    // throw.
                    double bigProductQty = (double) map.get("bigProductQty");
                    long productGoodsId = (long) map.get("bigId");
                    if (bigProductQty < 1) {
                        warnningMessage.append(productOrder.getName());
                        warnningMessage.append("\n");
                    } else if (productSaleQty > productQty + (double) map.get("num")) { //规格商品库存不足以增加除已选择的规格商品
                        warnningMessage.append(productOrder.getName());
                        warnningMessage.append("\n");
                    } else {
                        //检查套餐或单品库存
                        for (PosActivityProductEntity productOrderForGoods : productList) {
                            // The product bigId is looked up in the caller's unmerged list. Only
                            // its first line is checked, and it warns when stock minus sold volume
                            // is below 1, e.g. 3 - 2.5 = 0.5. No matching line adds nothing.
                            if (productOrderForGoods.getID() == productGoodsId) {
                                if (productOrderForGoods.getQuantity() - productOrderForGoods.getSalesVolumes() < 1) {
                                    warnningMessage.append(productOrder.getName());
                                    warnningMessage.append("\n");
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
        retailProductBusinessModel.close();
        // Comparing with the bare header shows whether any name was appended.
        if (warnningMessage.toString().equals(context.getString(R.string.pos_not_enough_qty))) {
            return "";
        } else {
            return warnningMessage.toString();
        }
    }

    /**
     * Opens a model only for this query and closes it before returning; queryProductList and
     * queryStockCount follow the same pattern.
     */
    @Override
    public List<ProductMultiItem> queryProducts(long tvTitleTag, String keyword, int begin, int size) {
        List<ProductMultiItem> productMultiItems;
        RetailProductBusinessModel retailProductBusinessModel = new RetailProductBusinessModel(context);
        productMultiItems = retailProductBusinessModel.queryProducts(tvTitleTag, keyword, begin, size);
        retailProductBusinessModel.close();
        return productMultiItems;
    }

    /**
     * Reads all its inputs from the adapter. relief gets a[0] each time the predicate accepts a
     * promotion, and later code indexes it by position in filter, so it relies on both lists
     * following the same order.
     */
    @Override
    public void applyPromotions(SelectedProductAdapter adapter) {
        ArrayList<PromotionEntity> promotions = adapter.getAvailablePromotions();
        final List<PromotionEntity> promotionEntities = adapter.getPromotionList();
        final List<Double> relief = new ArrayList<>();
        if (promotions != null && promotions.size() > 0) {
            final VipEntity vip = adapter.getVip();
            log.debug("全部优惠活动" + promotions);
            final List<PromotionEntity> filter = CollectionUtil.filter(promotions, new CollectionUtil.Predicate<PromotionEntity>() {
                @Override
                public boolean accept(PromotionEntity promotionEntity) {
                    //按时间过滤
                    boolean isTime = PromotionCalculator.isInTime(promotionEntity.getTime());
                    //按顾客分类过滤

                    String type = promotionEntity.getPeopleTypeEntity().getIdOfItem() + "";
                    // The last three characters of the people type id form its suffix; an id
                    // shorter than three characters makes substring throw, as does a short VIP
                    // level number below.
                    String typeSuffix = type.substring(type.length() - 3, type.length());
                    // Preferences are opened and closed on every predicate call to read the people
                    // type prefix.
                    IxsaliaPreferenceManager mIxsaliaPreferenceManager = new IxsaliaPreferenceManager(context);
                    String customerClassificationOfGeneral = mIxsaliaPreferenceManager.getPeopleTypePrefix() + "111";
                    mIxsaliaPreferenceManager.close();
                    String someVip = customerClassificationOfGeneral + "002";
                    boolean isPeopleType = false;
                    // Codes are prefix + "111" + a three-digit tail. With a VIP, tail 002 never
                    // matches, tails 003 and 001 always match, and any other type matches when its
                    // suffix equals the VIP level's last three digits. Without a VIP, only tails
                    // 003 and 002 match.
                    if (vip != null) {
                        String levelNumber = String.valueOf(vip.levelNumber);
                        if (someVip.equals(type)) {
                            isPeopleType = false;
                        } else if ((customerClassificationOfGeneral + "003").equals(type) || (customerClassificationOfGeneral + "001").equals(type)) {
                            isPeopleType = true;
                        } else if (levelNumber.substring(levelNumber.length() - 3, levelNumber.length()).equals(typeSuffix)) {
                            isPeopleType = true;
                        }
                    } else {
                        if ((customerClassificationOfGeneral + "003").equals(type) || someVip.equals(type)) {
                            isPeopleType = true;
                        }
                    }

                    //按促销类型过滤
                    boolean ifSale = false;
                    int promotionType = promotionEntity.getPromotionType();
                    // Promotion type 4 is dropped when its gift product total is 0 or less; other
                    // types pass this check.
                    if (promotionType == 4 && promotionEntity.getGiftProductTotalNum() <= 0) {
                        ifSale = false;
                    } else {
                        ifSale = true;
                    }


                    //按购买商品总量和总金额过滤
                    double[] a = PromotionCalculator.calculate(promotionEntity, adapter.hashMapSelectedQuantityNumberBytypeID, adapter.hashMapSelectedQuantityAmountBytypeID);

                    // a[0] and a[1] are logged as the sales amount and quantity; a[2] must be
                    // exactly 1 for the promotion to match.
                    log.debug(promotionEntity.getName() + "选择分类：销售总金额---" + a[0] + "\n销售总数量----" + a[1]);
                    //是否符合金额条件
                    boolean ifAmount = a[0] >= promotionEntity.getMinBuyAmount();
                    //是否符合数量条件
                    boolean ifNum = a[1] >= promotionEntity.getMinBuyNum();

                    boolean matches = (isTime && isPeopleType && ifAmount && ifNum && ifSale && a[2] == 1);
                    if (matches) {
                        relief.add(a[0]);
                    }
                    return matches;
                }
            });

            log.debug("适合当前的全场活动有" + filter.size() + "\n" +
                    "分别为" + filter);

            // If the adapter already holds exactly this filtered list, only the relief at its
            // selected index is reapplied and the method returns without a dialog. With no stored
            // list and one match, the list is stored first. With no match, the promotion is
            // cleared and both branches below are skipped.
            if (filter.size() > 0) {
                if (promotionEntities != null) {
                    if (promotionEntities.equals(filter)) {
                        adapter.setManualDiscount(relief.get(adapter.getSelectedItem()));
                        return;
                    }
                } else {
                    if (filter.size() == 1) {
                        adapter.setPromotionList(filter);
                    }
                }
            } else {
                adapter.clearPromotion(true);
            }

            // One match is applied at index 0 with its relief value; two or more open a dialog
            // that touching outside does not dismiss.
            if (filter.size() == 1) {
                // 如果适用活动有1个，就自动优惠
                adapter.setPromotion(filter.get(0));
                adapter.setSelectedItem(0);
                adapter.setManualDiscount(relief.get(0));
            } else if (filter.size() >= 1) {
                // 如果适宜活动有多个 ，则展示弹框
                ItemSelectDialog dialog = new ItemSelectDialog<>(context, filter, new OptionDialog.OnItemSelectListener<PromotionEntity>() {
                    @Override
                    public void onItemSelected(OptionDialog dialog, int position, PromotionEntity itemData) {
                        // The order gift is removed before the chosen promotion is set; the price
                        // is then recalculated.
                        adapter.removeOrderGift();

                        adapter.setSelectedItem(position);
                        adapter.setPromotionList(filter);

                        PromotionEntity promotionEntity = filter.get(position);
                        adapter.setPromotion(promotionEntity);
                        adapter.setManualDiscount(relief.get(position));
                        adapter.calculateOrderPrice(true, true);
                    }
                });
                // Cancelling still stores the filtered list, so a later call with the same matches
                // takes the early return instead of reopening the dialog.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        adapter.setPromotionList(filter);
                    }
                });
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        }
    }

    @Override
    public List<ProductMultiItem> queryProductList(long typeId, String keyword, int begin, int size) {
        List<ProductMultiItem> productMultiItems;
        RetailProductBusinessModel retailProductBusinessModel = new RetailProductBusinessModel(context);
        productMultiItems = retailProductBusinessModel.queryProductList(typeId, keyword, begin, size);
        retailProductBusinessModel.close();
        return productMultiItems;
    }


    @Override
    public int queryStockCount(long productId) {
        RetailProductBusinessModel retailProductBusinessModel = new RetailProductBusinessModel(context);
        int count = retailProductBusinessModel.queryStockCount(productId);
        retailProductBusinessModel.close();
        return count;
    }

    /**
     * Stops with false at the first row whose update fails; entities processed before it keep
     * their new status and sync mark. An entity's status is set only after its row update
     * succeeds. The finally block closes the DAO on every return and on exceptions.
     */
    @Override
    public boolean updateProductStatus(List<ProductEntity> temp, int status) {
        if (temp == null || temp.isEmpty()) {
            return false;
        }
        ProductDao dao = new ProductDao(context);
        try {
            for (ProductEntity data : temp) {
                if (!dao.updateStatus(data.getID(),status)){
                    return false;
                }
                data.setStatus(status);
                DbSyncUtil.Companion.markProductChanged(data.getID());
            }
            return true;
        } finally {
            dao.close();
        }
    }

    @Override
    public boolean deleteProducts(List<ProductEntity> temp) {
        if (temp == null || temp.isEmpty()) {
            return false;
        }
        // The LinkedHashSet drops duplicate IDs while keeping first-seen order, e.g. 3,5,3 becomes
        // {3,5}.
        Set<Long> productIds = new LinkedHashSet<>();
        for (ProductEntity data : temp) {
            productIds.add(data.getID());
        }

        long[] productIdArray = new long[productIds.size()];
        int i = 0;
        for (Long productId : productIds) {
            productIdArray[i++] = productId;
        }
        RetailProductBusinessModel model=new RetailProductBusinessModel(context);
        boolean deleted=model.deleteProducts(productIdArray,true);
        model.close();
        return deleted;
    }

    /**
     * The item takes part in member points exactly when spare field 7 for its ID is 0.
     */
    @Override
    public void updateMemberPointFlag(PosActivityProductEntity item) {
        ProductExtModel m = new ProductExtModel(context);
        int spareField7 = m.getSpareField7(item.getID());
        m.close();
        item.setPartInMemberPoint(spareField7 == 0);
    }

}
