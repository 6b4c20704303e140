/*
 * Rejects enabling a customer whose linked business partner is not enabled, as judged by
 * PartnerValidatorUtils.isPartnerEnable for bd_customer; each record is checked on its own and
 * gets its own error.
 */
package kd.bd.master.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 客户启用 关联商务伙伴状态校验
 */
public class CustomerEnableValidator extends AbstractValidator {
    private static final String BD_CUSTOMER = "bd_customer";

    public CustomerEnableValidator() {
        setEntityKey(BD_CUSTOMER);
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            boolean isPartnerEnable = PartnerValidatorUtils.isPartnerEnable(BD_CUSTOMER, dataEntity);
            if (!isPartnerEnable) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("启用失败，请先启用客户对应的商务伙伴", "CustomerEnableValidator_0", "bd-master-opplugin"));
            }
        }
    }
}
