/*
 * Adds a GroupStandardValidator, set to the current entity name, to the operation's validators;
 * the delete plugin registers the same validator type alongside its own group cleanup.
 */
package kd.bd.master;

import kd.bd.master.validator.GroupStandardValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class GroupStandardEnablePlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        GroupStandardValidator validator = new GroupStandardValidator();
        String entityKey = this.billEntityType.getName();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }
}
