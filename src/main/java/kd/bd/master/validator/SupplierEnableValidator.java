/*
 * Fails enabling of each supplier whose linked business partner is not enabled, using
 * PartnerValidatorUtils against bd_supplier.
 */
package kd.bd.master.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 供应商启用校验器。
 *
 */
public class SupplierEnableValidator extends AbstractValidator {
    private static final String BD_SUPPLIER = "bd_supplier";

    public SupplierEnableValidator() {
        super();
        super.setEntityKey(BD_SUPPLIER);
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // A supplier with no stored row is treated as passing, since the helper returns true
            // when its query finds nothing.
            if (!PartnerValidatorUtils.isPartnerEnable(BD_SUPPLIER, dataEntity)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("启用失败，请先启用供应商对应的商务伙伴。", "SupplierEnableValidator_0",
                    "bd-master-opplugin"));
            }
        }
    }
}
