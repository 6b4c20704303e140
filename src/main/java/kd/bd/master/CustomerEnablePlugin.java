/*
 * Registers CustomerEnableValidator on the customer enable operation, without calling the parent
 * validator hook first.
 */
package kd.bd.master;

import kd.bd.master.validator.CustomerEnableValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 客户启用插件
 * 
 */
public class CustomerEnablePlugin extends AbstractOperationServicePlugIn {
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new CustomerEnableValidator());
	}
}
