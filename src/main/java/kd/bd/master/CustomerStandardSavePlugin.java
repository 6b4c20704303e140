/*
 * Customer-specific group standard save logic: it moves a set of customers to a new org by running
 * their normal save operation, opts out of custom data, and after the parent's modify handling
 * repoints invoice, delivery and payment customer references that hold the master id to the
 * record's own primary key before writing the record back.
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

public class CustomerStandardSavePlugin extends GroupstandardSavePlugin {

    public Map<Long, String> orgPermChangeCheck(List<Long> ids, DynamicObject org) {
        // Full customer records are loaded by id, and both createorg and org are set before
        // saving, so the change goes through the regular save operation with its validators and
        // plugins rather than a direct write.
        DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("bd_customer"));
        for (DynamicObject data : load) {
            data.set("createorg", org);
            data.set("org", org);
        }
        OperationResult executeOperate = OperationServiceHelper.executeOperate("save", "bd_customer", load, null);
        return getMessage(executeOperate);
    }

    public boolean checkNeedCustomData(String entityType, DynamicObject dataInfo) {
        return false;
    }

    @Override
    public boolean handleModify(DynamicObject dataInfo) {
        super.handleModify(dataInfo);

        // Example: masterid 100, invoice customer id 100 and primary key 205 make
        // invoicecustomerid point to 205; a reference with any other id, or none, is left
        // unchanged.
        Long masterid = dataInfo.getLong("masterid");
        DynamicObject invoicecustomer = dataInfo.getDynamicObject("invoicecustomerid");
        DynamicObject delivercustomer = dataInfo.getDynamicObject("delivercustomerid");
        DynamicObject paymentcustomer = dataInfo.getDynamicObject("paymentcustomerid");

        if (invoicecustomer != null && masterid.equals(invoicecustomer.getLong("id"))) {
            dataInfo.set("invoicecustomerid", dataInfo.getPkValue());
        }
        if (delivercustomer != null && masterid.equals(delivercustomer.getLong("id"))) {
            dataInfo.set("delivercustomerid", dataInfo.getPkValue());
        }
        if (paymentcustomer != null && masterid.equals(paymentcustomer.getLong("id"))) {
            dataInfo.set("paymentcustomerid", dataInfo.getPkValue());
        }
        // The record is written with a direct update rather than a save operation, and true is
        // returned whatever the references held.
        SaveServiceHelper.update(dataInfo);
        return true;
    }

}
