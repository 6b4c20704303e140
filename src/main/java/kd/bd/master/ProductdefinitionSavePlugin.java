/*
 * Before the transaction writes, sets ispreset on every saved record: "1" when its primary key is
 * in a fixed id list, "0" otherwise.
 */
package kd.bd.master;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 产品属性保存插件，按预置数据id设置是否预置
 */
public class ProductdefinitionSavePlugin extends AbstractOperationServicePlugIn {

    /**
     * contains compares with equals, so a pk matches only if it is a Long equal to one of these
     * values; a pk of another numeric type would not match.
     */
    private static final List<Object> ispresetIds = new ArrayList<>(Arrays.asList(1574506780321394688L, 1574506948219384832L, 1574507048505192448L, 1574507143111914496L));

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("ispreset");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject data : e.getDataEntities()) {
            // A null pk takes the "0" branch.
            if (data.getPkValue() != null && ispresetIds.contains(data.getPkValue())) {
                data.set("ispreset", "1");
            } else {
                data.set("ispreset", "0");
            }
        }
    }
}
