/*
 * Adapts the shared group data save plugin for suppliers: it registers a group data validator for
 * bd_suppliergroup and reports bd_supplier as its master data type.
 */
package kd.bd.master;

import kd.bd.master.validator.GroupDataSaveValidator;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 供应商集团数据保存。
 * 针对集团层的变更
 */
public class SupplierGroupDataSaveOp extends GroupDataSaveOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 注册集团数据保存校验器
        e.addValidator(new GroupDataSaveValidator("bd_suppliergroup"));
    }

    @Override
    protected String getMasterDataType() {
        // 应用到该操作插件的基础资料类型
        return "bd_supplier";
    }
}
