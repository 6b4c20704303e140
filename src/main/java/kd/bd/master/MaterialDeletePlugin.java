/*
 * Deletes the multi-measure-unit records and material group detail records that belong to the
 * materials being deleted. onAddValidators sets an option so that references from those two
 * entities are ignored and do not block the delete. beforeExecuteOperationTransaction then
 * collects the materials' primary keys and deletes the rows in both entities that point at them.
 */
package kd.bd.master;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class MaterialDeletePlugin extends  AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(MaterialDeletePlugin.class);
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        try (TraceSpan tracespan = Tracer.create("MaterialDeletePlugin", "onAddValidators")) {
            super.onAddValidators(e);
            // 忽略单位和物料分组的引用完整性
            getOption().setVariableValue("ignorerefentityids",
                    "bd_multimeasureunit,bd_materialgroupdetail");
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        log.info("MaterialDeletePlugin.beforeExecuteOperationTransaction, record num:" +
                (e.getDataEntities() == null ? "null" : e.getDataEntities().length));
        try (TraceSpan tracespan = Tracer.create("MaterialDeletePlugin", "beforeExecuteOperationTransaction")) {
            super.beforeExecuteOperationTransaction(e);
            // A null or empty entity array skips both deletes.
            if (e.getDataEntities() == null || e.getDataEntities().length <= 0) {
                return;
            }
            List<Long> ids = new ArrayList<>(e.getDataEntities().length);
            for (DynamicObject obj : e.getDataEntities()) {
                // Primary keys must be Long; any other key type throws ClassCastException here.
                Long dataId = (Long) obj.getPkValue();
                ids.add(dataId);
            }

            // 删除物料多计量单位
            try (TraceSpan tracespan1 = Tracer.create("MaterialDeletePlugin", "delete bd_multimeasureunit")) {
                // One delete call matches every collected id against the materialid field. The
                // group detail delete below matches its material field the same way.
                DeleteServiceHelper.delete("bd_multimeasureunit", new QFilter[]{new QFilter("materialid", "in", ids)});
            }
            // 删除物料分组明细
            try (TraceSpan tracespan2 = Tracer.create("MaterialDeletePlugin", "delete bd_materialgroupdetail")) {
                DeleteServiceHelper.delete("bd_materialgroupdetail", new QFilter[]{new QFilter("material", "in", ids)});
            }
        }
    }
}
