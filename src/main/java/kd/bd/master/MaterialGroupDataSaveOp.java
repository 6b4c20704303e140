/*
 * Adds a GroupDataSaveValidator for bd_materialgroup on save and reports bd_material as the master
 * data type.
 */
package kd.bd.master;

import kd.bd.master.validator.GroupDataSaveValidator;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 物料分组保存校验插件
 */
public class MaterialGroupDataSaveOp extends GroupDataSaveOp{

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new GroupDataSaveValidator("bd_materialgroup"));
    }

    @Override
    protected String getMasterDataType() {
        return "bd_material";
    }
}
