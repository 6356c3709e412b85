/*
 * Reads the attribute price rule of the current shop. execute builds a default filter, queries it
 * through AttributeRuleDao and wraps the returned setting in the response.
 */
package com.ixsalia.db.product;

import com.ixsalia.db.base.BaseUseCase;
import com.ixsalia.db.entity.AttributePriceRuleSetting;

/**
 * 读取当前店铺商品属性的加价规则
 */
public class GetAttributePriceRuleSettingUseCase extends BaseUseCase<GetAttributePriceRuleSettingUseCase.RequestValues,
        GetAttributePriceRuleSettingUseCase.ResponseValues> {

    @Override
    public ResponseValues execute(RequestValues request) {
        // The request has no fields. The shop is therefore always the new filter's default, read
        // at the time of the call.
        AttributeRuleDao.AttributeRuleFilter filter = new AttributeRuleDao.AttributeRuleFilter();
        return new ResponseValues(new AttributeRuleDao().query(filter).getPriceRuleSetting());
    }

    /**
     * 查询当前店铺
     */
    public static class RequestValues implements BaseUseCase.Request {
    }

    public static class ResponseValues implements BaseUseCase.Response {
        private final AttributePriceRuleSetting attributePriceRuleSetting;

        public ResponseValues(AttributePriceRuleSetting attributePriceRuleSetting) {
            this.attributePriceRuleSetting = attributePriceRuleSetting;
        }

        public AttributePriceRuleSetting getAttributePriceRuleSetting() {
            return attributePriceRuleSetting;
        }
    }
}
