/*
 * Save validator for customer addresses: when the address purpose's master id equals one of the
 * two constants below and the trade terms are empty, it adds an error that names that purpose.
 */
package kd.bd.master.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @Description 客户地址保存校验
 */
public class AddressSaveExtValidator extends AbstractValidator {

    /**
     * These master ids are compared with the purpose's masterid field using equals on boxed Long
     * values.
     */
    private static final Long FREETOADDRESSMASTID = 1004930604598324224L;
    private static final Long QINGGUANMASTID = 1004931353885569024L; // masterid清关

    @Override
    public void validate() {

        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject entity = data.getDataEntity();
            DynamicObject addressUse = entity.getDynamicObject("customeraddrsspurpose");
            boolean isCustomer = entity.getBoolean("iscustomeradd");
            DynamicObject tradeterms = entity.getDynamicObject("hihn_tradeterms");

            // All four conditions must hold, so an address with no purpose, with trade terms
            // filled, or not flagged as a customer address passes.
            if (addressUse != null && (FREETOADDRESSMASTID.equals(addressUse.getLong("masterid"))
                    || QINGGUANMASTID.equals(addressUse.getLong("masterid"))) && tradeterms == null && isCustomer) {
                String errorMess = String.format(
                        ResManager.loadKDString("当客户地址用途为“%s”时，贸易术语不能为空。", "AddressSaveExtValidator_0", "bd-master-opplugin"),
                        addressUse.getString("name"));

                this.addErrorMessage(data, errorMess);
            }
        }

    }

}
