/*
 * Checks classification standards before an operation. A record is rejected when its primary key
 * matches the fixed basic standard of its kind, where the kind depends on whether the entity name
 * contains supplier, customer or material. When the createOrg operation variable is set, a record
 * whose create org differs is also rejected. Unlike GroupStandardValidator, a missing variable
 * does not end validation early. preparePropertys adds createOrg to the properties the framework
 * loads.
 */
package kd.bd.master.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class GroupStandardDisableValidator extends AbstractValidator {

    public static final String PROP_SUPPLIER = "supplier";
    public static final String PROP_CUSTOMER = "customer";
    public static final String PROP_MATERIAL = "material";

    @Override
    public void validate() {
        // 是否有指定组织操作
        String useOrgIDStr = null;
        try {
            useOrgIDStr = getOption().getVariableValue("createOrg");
        } catch (Exception e) {
            // 若未发现createorg变量则会抛出异常，不做任何处理
        }
        // With no "createOrg" variable only the basic standard check runs.
        // 检查保存对象的创建组织，是否和指定的组织相同
        Long useOrgID = StringUtils.isBlank(useOrgIDStr) ? null : Long.parseLong(useOrgIDStr);

        DynamicObject baseData = null;
        DynamicObject createorg = null;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            baseData = dataEntity.getDataEntity();
           // The name tests run in the order supplier, customer, material, so a name containing
           // two of these words takes the first match.
           String entity = baseData.getDataEntityType().getName();
            // 基本分类标准的固定主键
            String value = "";
            if (entity.contains(PROP_SUPPLIER)) {
                value = "716529547008326656";
            } else if (entity.contains(PROP_CUSTOMER)) {
                value = "712984405228187648";
            } else if (entity.contains(PROP_MATERIAL)) {
                value = "730148448254487552";
            }
            // Compares against the primary key's string form, so the key must match exactly as the
            // key prints.
            if (value.equals(baseData.getPkValue().toString())) {
                addErrorMessage(dataEntity, ResManager.loadKDString("基本分类标准不允许操作。", "StandardSaveValidator_0",
                        "bd-master-opplugin"));
            }

            // 创建组织
            createorg = baseData.getDynamicObject("createorg");
            // useOrgID is null when the variable was absent or blank, which turns this check off.
            if (useOrgID != null && createorg != null && !useOrgID.equals(createorg.getPkValue())) {
                addErrorMessage(dataEntity, ResManager.loadKDString("当前业务组织不是分类标准的创建组织，不允许操作。",
                        "GroupStandardValidator_0", "bd-master-opplugin"));
            }
        }
    }

    @Override
    public Set<String> preparePropertys() {
        // 加载createOrg
        Set<String> keys = super.preparePropertys();
        keys.add("createOrg");
        return keys;
    }
}
