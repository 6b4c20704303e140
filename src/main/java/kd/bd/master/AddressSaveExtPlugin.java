/*
 * Adds AddressSaveExtValidator to the address save operation after the parent's validators, so
 * every save is checked by it.
 */
package kd.bd.master;

import kd.bd.master.validator.AddressSaveExtValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 地址保存操作扩展插件
 *
 */
public class AddressSaveExtPlugin extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new AddressSaveExtValidator());
	}
}
