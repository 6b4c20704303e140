/*
 * Rejects operations on the basic classification standard record of suppliers, customers or
 * materials by comparing each entity's primary key with a fixed key chosen from its entity type
 * name.
 */
package kd.bd.master.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 标准分类数据保存校验器
 *
 */
public class StandardSaveValidator extends AbstractValidator {
    public static final String PROP_SUPPLIER = "supplier";
    public static final String PROP_CUSTOMER = "customer";
    public static final String PROP_MATERIAL = "material";

    @Override
    public void validate() {
        DynamicObject baseData = null;
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            baseData = dataEntity.getDataEntity();
            String entity = baseData.getDataEntityType().getName();

            String value = "";
            // Matching is by substring and in this order, so a type name containing both supplier
            // and customer uses the supplier key.
            if (entity.contains(PROP_SUPPLIER)) {
                value = "716529547008326656";
            } else if (entity.contains(PROP_CUSTOMER)) {
                value = "712984405228187648";
            } else if (entity.contains(PROP_MATERIAL)) {
                value = "730148448254487552";
            }
            // The comparison is on string form, so the record's key value is converted with
            // toString() before matching.
            if (value.equals(baseData.getPkValue().toString())) {
                this.addErrorMessage(dataEntity,
                    ResManager.loadKDString("基本分类标准不允许操作。", "StandardSaveValidator_0", "bd-master-opplugin"));
            }
        }
    }

}
