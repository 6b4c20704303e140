/*
 * Checks bills being audited: each bill's header control strategy must be filled in, and every
 * entry row that references a template material must carry the same control strategy as the
 * header. Errors are attached to the offending bill through the validator's error list, and
 * checking continues over all bills and rows rather than stopping at the first failure.
 */
package kd.bd.master.validator.bill;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;

public class MaterialReleaseBillAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (dataEntities == null || dataEntities.length <= 0) {
            return;
        }

        DynamicObject bill = null;
        String ctrlstrategy = null;
        for (ExtendedDataEntity entity : dataEntities) {
            bill = entity.getDataEntity();
            ctrlstrategy = bill.getString("ctrlstrategy");
            // A missing header strategy is reported, but rows are still compared against it, so
            // the same bill may also collect mismatch errors.
            if (StringUtils.isEmpty(ctrlstrategy)) {
                this.addErrorMessage(entity, ResManager.loadKDString("模版物料管控策略必填项输入为空。",
                        "MaterialReleaseBillAuditValidator_1", "bd-master-opplugin"));
            }

            DynamicObjectCollection billentrys = bill.getDynamicObjectCollection("billentry");
            if (billentrys == null || billentrys.size() <= 0) {
                continue;
            }

            // Each mismatching row adds its own message, so one bill can receive several identical
            // errors.
            for (DynamicObject material : billentrys) {
                DynamicObject tmpmaterial = material.getDynamicObject("templatematerial");
                // Rows without a template material are skipped rather than flagged.
                if (tmpmaterial == null) {
                    continue;
                }

                // Objects.equals treats two nulls as equal, so a null header strategy matches a
                // null row strategy.
                if (!Objects.equals(ctrlstrategy, tmpmaterial.getString("ctrlstrategy"))) {
                    this.addErrorMessage(entity, ResManager.loadKDString(
                            "分录行模版物料管控策略和单据模版物料管控策略需要保持一致。",
                            "MaterialReleaseBillAuditValidator_2", "bd-master-opplugin"));
                }
            }
        }
    }
}
