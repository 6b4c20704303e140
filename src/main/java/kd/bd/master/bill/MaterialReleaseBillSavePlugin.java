/*
 * Save operation plugin that loads the control strategy and template material fields and attaches
 * the same validator class as the audit plugin, so the same checks run when a bill is saved.
 */
package kd.bd.master.bill;

import kd.bd.master.validator.bill.MaterialReleaseBillAuditValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * @Description 物料发放单保存服务插件
 */
public class MaterialReleaseBillSavePlugin extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("ctrlstrategy");
		e.getFieldKeys().add("templatematerial");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new MaterialReleaseBillAuditValidator());
	}

}
