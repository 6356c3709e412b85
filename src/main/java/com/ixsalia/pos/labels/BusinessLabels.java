/*
 * Turns numeric codes stored for a shop (age group, shop type, industry type) into localized
 * display text by looking up Android string resources through the given Context. Each lookup is a
 * static switch with no shared state, and any code without a case yields an empty string. The
 * shop-type mapping also depends on LQKVersion.isFranchiseSupported(), so the same code can give
 * different text depending on that flag. getLabelsFromCsv builds on getAgeGroupLabel to turn a
 * comma-separated list of age-group codes into a comma-separated list of labels.
 */
package com.ixsalia.pos.labels;

import android.content.Context;

import com.ixsalia.basic.LQKVersion;
import com.ixsalia.infrastructure.R;
import com.ixsalia.util.StringUtil;

/**
 * Holds only static methods, so no instance is needed.
 */
public class BusinessLabels {
    /**
     * 根据年龄段类型获取对应的文本
     */
    public static String getAgeGroupLabel(Context context, int ageGroupType) {
        // Only codes 1, 2 and 3 have text; any other value returns "" without touching the
        // Context.
        switch (ageGroupType) {
            case 1:
                return context.getString(R.string.children);
            case 2:
                return context.getString(R.string.youth);
            case 3:
                return context.getString(R.string.mid_old);
            default:
                return "";
        }
    }

    /**
     * 根据店铺类型获取对应的文本
     */
    public static String getShopTypeLabel(Context context, int shopType) {
        // With franchise support, code 2 gives the direct-operation chain label and code 3 the
        // franchise label. Without it, code 2 gives the plain chain label and code 3 has no case.
        if (LQKVersion.isFranchiseSupported()) {
            switch (shopType) {
                case 1:
                    return context.getString(R.string.shop_type_single);
                case 2:
                    return context.getString(R.string.shop_chain_direct_operation);
                case 3:
                    return context.getString(R.string.shop_type_franchise);

            }
        } else {
            switch (shopType) {
                case 1:
                    return context.getString(R.string.shop_type_single);
                case 2:
                    return context.getString(R.string.shop_type_serial);
            }
        }
        // Reached for any code the active switch does not match, e.g. 3 when franchise support is
        // off, since neither switch has a default branch.
        return "";
    }

    /**
     * 根据行业类型获取对应的文本
     */
    public static String getIndustryTypeLabel(Context context, int industryType) {
        // The codes are not contiguous. 160005 and 160011 to 160032 have no case here and fall to
        // the default.
        switch (industryType) {
            case 160001:
                return context.getString(R.string.industry_type_milk_tea);
            case 160002:
                return context.getString(R.string.industry_type_fast_food);
            case 160003:
                return context.getString(R.string.industry_type_desert);
            case 160004:
                return context.getString(R.string.industry_type_chinese_food);
            case 160006:
                return context.getString(R.string.industry_type_others);
            case 160007:
                return context.getString(R.string.industry_type_Arabic);
            case 160008:
                return context.getString(R.string.industry_type_American);
            case 160009:
                return context.getString(R.string.industry_type_Asian);
            case 160010:
                return context.getString(R.string.industry_type_Breakfast);
            case 160033:
                return context.getString(R.string.industry_type_supermarket);
            case 160034:
                return context.getString(R.string.industry_type_convenience);
            case 160035:
                return context.getString(R.string.industry_type_snack);
            case 160036:
                return context.getString(R.string.industry_type_fruit);
            case 160037:
                return context.getString(R.string.industry_type_beauty);
            case 160038:
                return context.getString(R.string.industry_type_accessory);
            case 160039:
                return context.getString(R.string.industry_type_general);
            case 160040:
                return context.getString(R.string.industry_type_maternal_and_child);
            case 160041:
                return context.getString(R.string.industry_type_clothes);
            case 160042:
                return context.getString(R.string.industry_type_auto_repair);
            case 160043:
                return context.getString(R.string.industry_type_luggage);
            case 160044:
                return context.getString(R.string.industry_type_mother_and_baby);
            case 160045:
                return context.getString(R.string.industry_type_outdoor_sport);
            case 160046:
                return context.getString(R.string.industry_type_watch_glasses);
            case 160047:
                return context.getString(R.string.industry_type_makeups);
            case 160048:
                return context.getString(R.string.industry_type_electric_bicycle);
            case 160049:
                return context.getString(R.string.industry_type_jewelry);
            case 160050:
                return context.getString(R.string.industry_type_women_clothing);
            case 160051:
                return context.getString(R.string.industry_type_men_clothing);
            case 160052:
                return context.getString(R.string.industry_type_children_wear);
            case 160053:
                return context.getString(R.string.industry_type_shoes_and_hats);
            case 160054:
                return context.getString(R.string.industry_type_underwear);
            // From here on the codes have seven digits, so 1600011 is a different value from
            // 160011. This second block runs from 1600011 to 1600032.
            case 1600011:
                return context.getString(R.string.industry_type_Burgers);
            case 1600012:
                return context.getString(R.string.industry_type_Cafe);
            case 1600013:
                return context.getString(R.string.industry_type_Chinese);
            case 1600014:
                return context.getString(R.string.industry_type_Desserts);
            case 1600015:
                return context.getString(R.string.industry_type_Egyptian);
            case 1600016:
                return context.getString(R.string.industry_type_Emirati);
            case 1600017:
                return context.getString(R.string.industry_type_Indian);
            case 1600018:
                return context.getString(R.string.industry_type_Japanese);
            case 1600019:
                return context.getString(R.string.industry_type_Lebanese);
            case 1600020:
                return context.getString(R.string.industry_type_Mandi);
            case 1600021:
                return context.getString(R.string.industry_type_Mexican);
            case 1600022:
                return context.getString(R.string.industry_type_Moroccan);
            case 1600023:
                return context.getString(R.string.industry_type_Pakistani);
            case 1600024:
                return context.getString(R.string.industry_type_Pizzas);
            case 1600025:
                return context.getString(R.string.industry_type_Sandwiches);
            case 1600026:
                return context.getString(R.string.industry_type_Seafood);
            case 1600027:
                return context.getString(R.string.industry_type_Shawarma);
            case 1600028:
                return context.getString(R.string.industry_type_Falafel);
            case 1600029:
                return context.getString(R.string.industry_type_Thai);
            case 1600030:
                return context.getString(R.string.industry_type_Turkish);
            case 1600031:
                return context.getString(R.string.industry_type_Vegetarian);
            case 1600032:
                return context.getString(R.string.industry_type_Kerala_Cousine);
            // An unknown industry code gives an empty label rather than an error, so callers
            // cannot tell "unknown" from "blank".
            default:
                return "";
        }
    }

    /**
     * 将逗号分隔的年龄段类型转换为逗号分隔的文本
     */
    public static String getLabelsFromCsv(Context context, String ageGroupCsv) {
        // When StringUtil.isEmpty reports the input empty, "" is returned without splitting or any
        // resource lookup.
        if (StringUtil.isEmpty(ageGroupCsv)) {
            return "";
        } else {
            // Splits on commas without trimming, so each piece reaches StringUtil.parseInt exactly
            // as written.
            String[] labels = ageGroupCsv.split(",");
            StringBuilder labelBuilder = new StringBuilder();
            for (final String label : labels) {
                // The separator test looks at the text built so far, not at the loop index. An
                // unknown code whose label is "" therefore adds nothing while the builder is still
                // empty. For example, "9,1" yields just the children label.
                if (!StringUtil.isEmpty(labelBuilder.toString())) {
                    labelBuilder.append(",");
                }
                // Example: "1,3" appends the children label, then a comma, then the mid_old label.
                labelBuilder.append(getAgeGroupLabel(context, StringUtil.parseInt(label)));
            }
            return labelBuilder.toString();
        }
    }
}
