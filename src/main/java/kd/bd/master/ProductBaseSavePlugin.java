/*
 * Before the transaction writes, sets the control strategy field to "6" on every record being
 * saved, overwriting any entered value; the field is added to the load list so it is present on
 * each record.
 */
package kd.bd.master;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 产品基础资料保存插件，保存时设置控制策略
 */
public class ProductBaseSavePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("ctrlstrategy");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject data : e.getDataEntities()) {
            // 设置控制策略
            data.set("ctrlstrategy", "6");
        }
    }
}
