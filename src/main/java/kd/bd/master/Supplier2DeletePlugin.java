/*
 * Deletes suppliers together with their supplier group detail rows, then updates business partner
 * data. While registering the validator, it also sets an option that lists entities whose
 * references to a supplier are ignored. Before the transaction, prepareOperParams builds the
 * OperationContext and group details are deleted by supplier id. After the transaction, that same
 * context goes to dealWithBizPartner with the supplier role, so both hooks must run in that order
 * on one instance.
 */
package kd.bd.master;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bd.master.helper.BizpartnerHelper;
import kd.bd.master.validator.SupplierDeleteValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * supplier2 供应商删除插件
 */
public class Supplier2DeletePlugin extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(Supplier2DeletePlugin.class);

    private static final String PROP_ID = "id";
    private static final String PROP_SUPPLIER = "supplier";

    /**
     * Partner role code passed to dealWithBizPartner for suppliers.
     */
    private static final String SUPPLIER_PARTNER_ROLE = "1";


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // bizpartner is added to the loaded fields; nothing in this class reads it directly.
        e.getFieldKeys().add("bizpartner");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        try (TraceSpan span = Tracer.create(Supplier2DeletePlugin.class.getSimpleName(), "onAddValidators")) {
            super.onAddValidators(e);
            e.addValidator(new SupplierDeleteValidator());
            // 忽略以下实体对供应商的引用：供应商、供应商集团明细、地址、经营地址
            this.getOption().setVariableValue("ignorerefentityids", "bd_supplier,bd_suppliergroupdetail,bd_address,bd_suppliersite");
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        log.info("Supplier2DeletePlugin.beforeExecuteOperationTransaction, record num:" + (e.getDataEntities() == null ? "null" : e.getDataEntities().length));

        try (TraceSpan span = Tracer.create(Supplier2DeletePlugin.class.getSimpleName(), "beforeExecuteOperationTransaction")) {
            super.beforeExecuteOperationTransaction(e);
            // Stored in the field so afterExecuteOperationTransaction can pass the same context
            // on.
            operationContext = BizpartnerHelper.prepareOperParams(e, "bd_supplier");

            // 按供应商id删除集团供应商明细
            List<Long> ids = Arrays.asList(e.getDataEntities()).stream().map(d -> (Long) d.get(PROP_ID)).collect(Collectors.toList());
            // Ids come from each record's id field cast to Long. All matching group detail rows
            // are removed in one call, and the returned count, for example 0 when none existed, is
            // only logged.
            int delResult = DeleteServiceHelper.delete("bd_suppliergroupdetail",
                    new QFilter[]{new QFilter(PROP_SUPPLIER, "in", ids)});

            log.info("bd_supplier delete operation, delete bd_suppliergroupdetail " + delResult + " record");

        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        try (TraceSpan span = Tracer.create(Supplier2DeletePlugin.class.getSimpleName(), "afterExecuteOperationTransaction")) {
            super.afterExecuteOperationTransaction(e);
            BizpartnerHelper.dealWithBizPartner(e, operationContext, "bd_supplier", SUPPLIER_PARTNER_ROLE);
        }
    }
}
