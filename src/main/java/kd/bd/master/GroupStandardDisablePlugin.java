/*
 * Registers a GroupStandardDisableValidator, keyed to the current entity name, for the operation
 * this plugin is attached to, so that its checks run as part of that operation.
 */
package kd.bd.master;

import kd.bd.master.validator.GroupStandardDisableValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class GroupStandardDisablePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        GroupStandardDisableValidator validator = new GroupStandardDisableValidator();
        String entityKey = this.billEntityType.getName();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }
}
