/*
 * Rejects records whose create org differs from the org passed in the createOrg operation
 * variable; when that variable is missing, blank or unreadable, nothing is checked.
 * GroupDataSaveValidator runs this check last.
 */
package kd.bd.master.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class GroupDataValidator extends AbstractValidator {
    public GroupDataValidator(String entityNumber) {
        setEntityKey(entityNumber);
    }

    @Override
    public void validate() {
        checkCreateorg(dataEntities);
    }
    
    private void checkCreateorg(ExtendedDataEntity[] dataEntities) {
        //获取操作指定的创建组织，为空则不校验
        String useOrgIDStr = null;
        try {
            // getVariableValue throws when the variable is absent, so the exception is swallowed
            // and the value stays null.
            useOrgIDStr = getOption().getVariableValue("createOrg");    
        } catch (Exception e) {
            //若未发现createorg变量则会抛出异常，不做任何处理
        }
        if (StringUtils.isBlank(useOrgIDStr)) {
            return;
        }
        
        //检查保存对象的创建组织，是否和指定的组织相同
        Long useOrgID = Long.parseLong(useOrgIDStr);
        DynamicObject baseData = null;
        DynamicObject createorg = null;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            baseData = dataEntity.getDataEntity();
            createorg = baseData.getDynamicObject("createorg");
            // Records with no create org pass.
            if (createorg != null && !useOrgID.equals(createorg.getPkValue())){
                // The message is filled with the record's number and the current operation's name.
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "当前组织不是编码为%1$s分类的创建组织，%2$s失败。","GroupDataValidator_0","bd-master-opplugin"),baseData.getString("number"),this.getOperationName()));
            }
        }
    }
}
