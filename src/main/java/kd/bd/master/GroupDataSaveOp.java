/*
 * Fills in a default grouping standard on group records before the save transaction. When the
 * entity has a standard property, each record whose standard resolves to 0 gets the default
 * standard id for its master data type, set on both standard and standard_id.
 */
package kd.bd.master;

import kd.bd.master.util.GroupStandardUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 分组保存插件
 */
public class GroupDataSaveOp extends AbstractOperationServicePlugIn{

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// createorg and standard are added so that both are loaded for the operation.
		e.getFieldKeys().add("createorg");
		e.getFieldKeys().add("standard");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		if (dataEntities == null || dataEntities.length <= 0) {
			return;
		}
		IDataEntityType dataEntityType = dataEntities[0].getDataEntityType();
		DataEntityPropertyCollection properties = dataEntityType.getProperties();
		if(properties.get("standard")==null)
			return;
		String defStandard = GroupStandardUtils.getDefGroupStandard(this.getMasterDataType());
		Long defStandardId = Long.valueOf(defStandard);
		for(DynamicObject group:e.getDataEntities())
		{
			Long standardId = GroupStandardUtils.getDataByType(group.get("standard"));
			if(standardId == 0) {
				group.set("standard",defStandardId);
				group.set("standard_id",defStandardId);
			}
		}
	}
	protected String getMasterDataType(){
		// Strips "group" from the entity name, so bd_materialgroup becomes bd_material.
		return billEntityType.getName().replace("group", "");
	}
}
