/*
 * Adds the supplier enable validator to this operation; that is the plugin's only behaviour.
 */
package kd.bd.master;

import kd.bd.master.validator.SupplierEnableValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 供应商启用校验插件
 */
public class SupplierEnablePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SupplierEnableValidator());
    }

}
