/*
 * Specializes the group-standard save flow for the bd_supplier entity. It reassigns organisations
 * by re-running save, turns off custom data, and on modify points supplier link fields that refer
 * to the master record back at the record itself.
 */
package kd.bd.master;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SupplierStandardSavePlugin extends GroupstandardSavePlugin {
    /**
     * Loads the suppliers by id and sets both createorg and org to the given organisation. It then
     * runs the normal save operation on them with no options and turns that result into the
     * parent's per-id message map.
     */
    public Map<Long, String> orgPermChangeCheck(List<Long> ids, DynamicObject org) {
        // 生成数据包
        DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("bd_supplier"));
        for (DynamicObject data : load) {
            data.set("createorg", org);
            data.set("org", org);
        }
        OperationResult executeOperate = OperationServiceHelper.executeOperate("save", "bd_supplier", load, null);
        return this.getMessage(executeOperate);
    }

    public boolean checkNeedCustomData(String entityType, DynamicObject dataInfo) {
        // Returns false for every entity type and record.
        return false;
    }

    @Override
    public boolean handleModify(DynamicObject dataInfo) {
        // The parent's return value is ignored; this method always returns true after its own
        // update.
        super.handleModify(dataInfo);
        Long masterid = dataInfo.getLong("masterid");
        DynamicObject invoicesupplier = dataInfo.getDynamicObject("invoicesupplierid");
        DynamicObject receivingsupplier = dataInfo.getDynamicObject("receivingsupplierid");
        DynamicObject deliversupplier = dataInfo.getDynamicObject("deliversupplierid");
        
        // 重新设置关联本方供应商的数据项为自身
        if (invoicesupplier != null && masterid.equals(invoicesupplier.getLong("id"))) {
            dataInfo.set("invoicesupplierid", dataInfo.getPkValue());
        }
        if (receivingsupplier != null && masterid.equals(receivingsupplier.getLong("id"))) {
            dataInfo.set("receivingsupplierid", dataInfo.getPkValue());
        }
        if (deliversupplier != null && masterid.equals(deliversupplier.getLong("id"))) {
            dataInfo.set("deliversupplierid", dataInfo.getPkValue());
        }

        // Writes the repointed fields directly with an update rather than through another save
        // operation.
        SaveServiceHelper.update(dataInfo);
        return true;
    }
}
