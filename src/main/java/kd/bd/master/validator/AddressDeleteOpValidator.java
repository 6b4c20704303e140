/*
 * Delete validator that rejects each address marked both as a customer address and as a delivery
 * address, with a message saying where such data must be deleted instead. The whole check is
 * skipped when the operation variable ischeck is the string false.
 */
package kd.bd.master.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class AddressDeleteOpValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 操作参数ischeck为false时跳过校验
        if (this.getOption().containsVariable("ischeck")
                && "false".equals(this.getOption().getVariableValue("ischeck"))) {
            return;
        }

        StringBuilder errorinfo = null;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // A new builder for each entity keeps one address's message out of the next one.
            errorinfo = new StringBuilder();
            if (dataEntity.getDataEntity().getBoolean("iscustomeradd")
                    && dataEntity.getDataEntity().getBoolean("isdeliveryaddress")) {
                errorinfo.append(ResManager.loadKDString("数据来源是全渠道云，根据全渠道云-渠道客户中心-渠道信息-渠道收货地址路径找到对应渠道收货地址基础资料删除",
                        "AddressDeleteOpValidator_1", "bd-master-opplugin"));

                this.addErrorMessage(dataEntity, errorinfo.toString());
            }

        }

    }
}
