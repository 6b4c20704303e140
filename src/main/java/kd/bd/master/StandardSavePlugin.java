/*
 * Registers a group-standard save validator and passes it the name of the entity being saved,
 * taken from this plugin's bill entity type.
 */
package kd.bd.master;

import kd.bd.master.validator.StandardSaveValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 集团标准保存插件
 */
public class StandardSavePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        StandardSaveValidator validator = new StandardSaveValidator();
        String entityKey = this.billEntityType.getName();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }


}
