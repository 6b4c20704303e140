/*
 * Customer group data save operation: registers a GroupDataSaveValidator for bd_customergroup and
 * reports bd_customer as the master data type to the parent class.
 */
package kd.bd.master;

import kd.bd.master.validator.GroupDataSaveValidator;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 客户分类数据保存操作插件
 * 
 */
public class CustomerGroupDataSaveOp extends GroupDataSaveOp {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new GroupDataSaveValidator("bd_customergroup"));
	}

	@Override
	protected String getMasterDataType() {
		return "bd_customer";

	}
}
