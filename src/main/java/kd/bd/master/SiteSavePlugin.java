/*
 * Prepares supplier and customer site records before the save transaction. It registers a site
 * validator, sets every record's status to "C" and sets enable to 1 when it is null. For
 * bd_suppliersite or bd_customersite, it also sets the control strategy to 2 and copies the linked
 * partner's masterid into the record. Records of any other entity type get only the status and
 * enable defaults.
 */
package kd.bd.master;

import kd.bd.master.validator.SiteValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * @Description : bd_suppliersite经营地址2.0，bd_customersite客户经营地址2.0保存插件
 **/
public class SiteSavePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SiteValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 获取选中单据数据包
        if (e.getDataEntities() == null || e.getDataEntities().length == 0) {
            return;
        }

        DynamicObject supplier = null;
        DynamicObject customer = null;
        // 循环特定单据标识，获取供应商|客户
        for (DynamicObject dyn : e.getDataEntities()) {
            // status is set on every record regardless of its current value.
            dyn.set("status", "C");
            if (dyn.get("enable") == null) {
                dyn.set("enable", 1);
            }
            String name = dyn.getDataEntityType().getName();
            if ("bd_suppliersite".equals(name)) {
                dyn.set("ctrlstrategy", 2);
                // When the supplier reference is null, supmasterid is left unchanged; the customer
                // branch works the same way.
                supplier = dyn.getDynamicObject("supplier");
                if (supplier != null) {
                    dyn.set("supmasterid", supplier.get("masterid"));
                }
            } else if ("bd_customersite".equals(name)) {
                dyn.set("ctrlstrategy", 2);
                customer = dyn.getDynamicObject("customer");
                if (customer != null) {
                    dyn.set("cusmasterid", customer.get("masterid"));
                }
            }

        }
    }


}
