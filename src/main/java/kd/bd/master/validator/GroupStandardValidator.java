/*
 * Rejects classification standard records whose create org differs from the org given in the
 * createOrg operation variable; when that variable is absent or blank, the whole validation is
 * skipped. It shares its create-org rule and message key with GroupStandardDisableValidator but
 * has no basic-standard check.
 */
package kd.bd.master.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 分类标准校验器
 */
public class GroupStandardValidator extends AbstractValidator {

    public static final String PROP_SUPPLIER = "supplier";
    public static final String PROP_CUSTOMER = "customer";
    public static final String PROP_MATERIAL = "material";



    @Override
    public void validate() {
        //是否有指定组织操作
        String useOrgIDStr = null;
        try {
            // Reading a variable that was never set throws, and the catch turns that into a
            // skipped validation.
            useOrgIDStr = getOption().getVariableValue("createOrg");
        } catch (Exception e) {
            // 若未发现createorg变量则会抛出异常，不做任何处理
        }
        if (StringUtils.isBlank(useOrgIDStr)) {
            return;
        }
        // 检查保存对象的创建组织，是否和指定的组织相同
        Long useOrgID = Long.parseLong(useOrgIDStr);

        DynamicObject baseData = null;
        DynamicObject createorg = null;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            baseData = dataEntity.getDataEntity();
            // 创建组织
            createorg = baseData.getDynamicObject("createorg");
            // Records without a create org are not checked.
            if (createorg != null && !useOrgID.equals(createorg.getPkValue())) {
                addErrorMessage(dataEntity, ResManager.loadKDString("当前业务组织不是分类标准的创建组织，不允许操作。", "GroupStandardValidator_0",
                    "bd-master-opplugin"));
            }
        }
    }

    @Override
    public Set<String> preparePropertys() {
        // 加载createOrg
        Set<String> keys = super.preparePropertys();
        // Keeps every inherited property and only adds createOrg.
        keys.add("createOrg");
        return keys;
    }

}
