/*
 * Delete plugin for groups that loads createorg along with the data and registers a
 * GroupDataValidator built for the current entity name.
 */
package kd.bd.master;

import kd.bd.master.validator.GroupDataValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 分组删除操作插件，添加分组数据校验
 */
public class GroupDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("createorg");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        super.onAddValidators(e);
        String entityKey = this.billEntityType.getName();
        // The entity name is passed both to the constructor and to setEntityKey.
        GroupDataValidator validator = new GroupDataValidator(entityKey);
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }
}
