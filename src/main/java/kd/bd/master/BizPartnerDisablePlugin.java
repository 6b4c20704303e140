/*
 * Registers BizPartnerDisableValidator on the business partner disable operation, without calling
 * the parent validator hook first.
 */
package kd.bd.master;

import kd.bd.master.validator.BizPartnerDisableValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 商业伙伴禁用插件
 * 
 */
public class BizPartnerDisablePlugin extends AbstractOperationServicePlugIn {
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new BizPartnerDisableValidator());
	}
	
}
