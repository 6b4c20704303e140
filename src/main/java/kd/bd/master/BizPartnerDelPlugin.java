/*
 * Registers BizPartnerDelValidator on the business partner delete operation, without calling the
 * parent validator hook first.
 */
package kd.bd.master;

import kd.bd.master.validator.BizPartnerDelValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 商业伙伴删除插件
 * 
 */
public class BizPartnerDelPlugin extends AbstractOperationServicePlugIn {
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new BizPartnerDelValidator());
	}

}
