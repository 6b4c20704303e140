/*
 * Handles the material save operation: it declares extra fields to load, registers a validator,
 * fills in defaults inside the transaction, and after the transaction writes group-standard detail
 * rows and unit detail rows in batches. beginOperationTransaction creates a new OperationContext
 * and stores per-record state in its parameter map, including whether each record came from the
 * database. afterExecuteOperationTransaction reads that map back, so both hooks must run in that
 * order on the same instance. After the transaction, helper calls for each record fill shared
 * lists of rows to save and ids to delete. A KDBizException on one record is logged as an error
 * and the other records continue. Deletes then run before saves, and the operation's data entities
 * are replaced with the list the group helper filled.
 */
package kd.bd.master;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.master.helper.GroupStandardHelper;
import kd.bd.master.helper.MasterDataHelper;
import kd.bd.master.helper.MaterialServiceHelper;
import kd.bd.master.validator.MaterialSaveValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.OperationContext;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 物料保存后执行的后台插件。 更新集团物料和物料集团明细、物料单位明细。
 */
public class MaterialSavePlugin extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(MaterialSavePlugin.class);
    /**
     * Instance helper used only for getGroupOrg; the other GroupStandardHelper calls in this class
     * are static.
     */
    private GroupStandardHelper groupStandardHelper = new GroupStandardHelper();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 预先加载保存时需要的字段
        e.getFieldKeys().add("simplepinyin");
        e.getFieldKeys().add("auxptyunit");
        e.getFieldKeys().add("baseunit");
        e.getFieldKeys().add("entry_groupstandard");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("group");
        e.getFieldKeys().add("isuseauxpty");
        e.getFieldKeys().add("auxptyentry");
        e.getFieldKeys().add("serviceattribute");
        // materialtype, farmproducts, deductiblerate, suite and the enable flags are all read or
        // overwritten in beginOperationTransaction, so they need to be in this list.
        e.getFieldKeys().add("materialtype");
        e.getFieldKeys().add("configproperties");
        e.getFieldKeys().add("farmproducts");
        e.getFieldKeys().add("deductiblerate");
        e.getFieldKeys().add("enableinv");
        e.getFieldKeys().add("enableproduct");
        e.getFieldKeys().add("enableoutsource");
        e.getFieldKeys().add("enabletrustee");
        e.getFieldKeys().add("enableconsign");
        e.getFieldKeys().add("enableinspect");
        e.getFieldKeys().add("suite");
    }

    /**
     * 注册校验器 MaterialSaveValidator【单据校验器】
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        try (TraceSpan span = Tracer.create(MaterialSavePlugin.class.getSimpleName(), "onAddValidators")) {
            e.addValidator(new MaterialSaveValidator());
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        log.info("MaterialSavePlugin.beginOperationTransaction, record num:"
                + (e.getDataEntities() == null ? "null" : e.getDataEntities().length));

        try (TraceSpan span = Tracer
                .create(MaterialSavePlugin.class.getSimpleName(), "beginOperationTransaction")) {
            // 提前存放信息，在afterExecuteOperationTransaction中使用
            operationContext = new OperationContext();
            // A new context is created on every call, so any earlier parameter map is dropped;
            // when the new context has no map, one sized to the record count is attached.
            Map<String, Object> map = operationContext.getParameter();
            if (map == null) {
                map = new HashMap<>(e.getDataEntities().length);
                operationContext.setParameter(map);
            }

            for (DynamicObject data : e.getDataEntities()) {
                String materialId = MasterDataHelper.getDataPk(data);
                GroupStandardHelper.setGroupData(map, data, materialId, e.getOperationKey());

                // Under the same pk string, stores the entity state's fromDatabase flag; the map
                // is later passed to getGroupOrg, setGroupDetail and updateMaterialUnit.
                map.put(materialId, data.getDataEntityState().getFromDatabase());

                MasterDataHelper.setDataStatus(data, this.getOption());

                // 保存默认物流服务属性
                IDataEntityProperty prop = data.getDataEntityType().getProperties().get("serviceattribute");
                // The property handle is kept so the same property can be cleared and read again
                // below.
                DynamicObjectCollection serviceattributes = data.getDynamicObjectCollection(prop);
                String materialType = data.getString("materialtype");

                // Defaults are added only when the collection exists but has no rows; a null
                // collection or one that already has rows is left as it is.
                if (serviceattributes != null && serviceattributes.isEmpty()) {
                    // 当serviceattributes的dynamicObjectType为null或者serviceattributes的parent为null时，需重新获取一次
                    if (serviceattributes.getDynamicObjectType() == null || serviceattributes.getParent() == null) {
                        // Clearing the stored value and reading again returns a new collection
                        // from data, and the default rows are added to that collection.
                        data.getDataStorage().setLocalValue(prop, null);
                        serviceattributes = data.getDynamicObjectCollection(prop);
                    }
                    // Every branch sets this first row to the same id. Codes "7", "8" and "9" add
                    // a second row with a code-specific id, so code "8" ends up with two rows.
                    DynamicObject serviceattribute = serviceattributes.addNew();
                    // 按物料类型设置默认服务属性
                    switch (materialType) {
                        case "1": {
                            serviceattribute.set("fbasedataid_id", 1194029484878120960L);
                            break;
                        }
                        case "7": {
                            serviceattribute.set("fbasedataid_id", 1194029484878120960L);
                            DynamicObject serviceattribute2 = serviceattributes.addNew();
                            serviceattribute2.set("fbasedataid_id", 1194029878949760000L);
                            break;
                        }
                        case "8": {
                            serviceattribute.set("fbasedataid_id", 1194029484878120960L);
                            DynamicObject serviceattribute3 = serviceattributes.addNew();
                            serviceattribute3.set("fbasedataid_id", 1194030110357899264L);
                            break;
                        }
                        case "9": {
                            serviceattribute.set("fbasedataid_id", 1194029484878120960L);
                            DynamicObject serviceattribute4 = serviceattributes.addNew();
                            serviceattribute4.set("fbasedataid_id", 1194029708862343168L);
                            break;
                        }
                        // Any unmatched code is logged and still gets the common row, so every
                        // path through the switch leaves at least one row.
                        default: {
                            log.info("materialtype not matching");
                            serviceattribute.set("fbasedataid_id", 1194029484878120960L);
                            break;
                        }
                    }

                }

                // 只有物料类型是存货时才保留农副产品和可抵扣率，其他物料类型使用默认值
                // 农副产品(false),可抵扣率(0),成品属性(1)
                if (!"1".equals(materialType)) {
                    data.set("configproperties", "1");
                    data.set("farmproducts", false);
                    data.set("deductiblerate", 0);
                } else {
                    // For code "1", the rate is cleared only when farmproducts is present and
                    // false. A null farmproducts keeps the entered rate, and true with a rate of 9
                    // keeps 9.
                    if (data.get("farmproducts") != null && !data.getBoolean("farmproducts")) {
                        data.set("deductiblerate", 0);
                    }
                }

                // 物料类型是存货和固定资产且为套件时，生产、委外、受托、寄售、检验置为0
                if (("1".equals(materialType) || "9".equals(materialType)) && data.get("suite") != null && data.getBoolean("suite")) {
                    // Reached only when the code is "1" or "9" and suite is present and true; the
                    // null check guards getBoolean, and all five flags are set to 0 together.
                    data.set("enableproduct", 0);
                    data.set("enableoutsource", 0);
                    data.set("enabletrustee", 0);
                    data.set("enableconsign", 0);
                    data.set("enableinspect", 0);
                }

            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        try (TraceSpan traceSpan = Tracer
                .create(MaterialSavePlugin.class.getSimpleName(), "afterExecuteOperationTransaction")) {
            // An empty or null batch returns before any map lookup or helper call.
            if (e.getDataEntities() == null || e.getDataEntities().length <= 0) {
                return;
            }
            // This must be the map built in beginOperationTransaction, because the helpers below
            // read the per-record entries stored there.
            Map<String, Object> map = operationContext.getParameter();
            // Filled by setGroupDetail; at the end it replaces the operation's data entities.
            List<DynamicObject> successObjs = new ArrayList<>(16);
            // 该集合要添加集团物料明细，也要添加物料单位明细
            List<DynamicObject> entityGroupDetails = new ArrayList<>(16);
            // Ids of bd_materialgroupdetail rows to delete, collected by setGroupDetail across all
            // records.
            Set<Long> deleteIds = new HashSet<>();

            // 物料单位明细数据更新
            List<Object> deleteUnitIds = new ArrayList<>(16);

            try (TraceSpan span = Tracer.create(MaterialSavePlugin.class.getSimpleName(), "getGroupOrg")) {
                // Runs once for the whole batch, before the per-record loop, using the same shared
                // map.
                groupStandardHelper.getGroupOrg(map, e.getDataEntities(), "bd_materialgroup");
            }
            List<DynamicObject> measureUnits = new ArrayList<>(16);
            boolean flag = false;
            // Queried once for the batch and passed to every setGroupDetail call, so each record
            // looks up its existing details in this one result.
            Map<String, Map<Object, DynamicObject>> grpDetailFromDB = GroupStandardHelper.queryGrpDetailByMasterId(e, map);

            for (DynamicObject dataEntity : e.getDataEntities()) {

                try {
                    // 单条数据有异常也不抛出，其他的继续执行
                    // 集团标准
                    try (TraceSpan span = Tracer.create(MaterialSavePlugin.class.getSimpleName(), "setGroupDetail")) {
                        GroupStandardHelper.setGroupDetail("bd_material", map, successObjs, entityGroupDetails,
                                deleteIds, dataEntity, e.getOperationKey(), grpDetailFromDB);
                    }
                    // 插入物料单位明细
                    try (TraceSpan span = Tracer.create(MaterialSavePlugin.class.getSimpleName(), "updateMaterialUnit")) {
                        MaterialServiceHelper.updateMaterialUnit(map, measureUnits, deleteUnitIds, dataEntity);
                    }
                } catch (KDBizException exp) {
                    // The failing record gets one error entry. Anything the helpers added to the
                    // shared lists before the exception stays in those lists.
                    operationResult.addErrorInfo(buildErrMessage(dataEntity, exp));
                }
                // Runs for every record, including those that just failed.
                MasterDataHelper.checkMasterId(dataEntity, flag);
            }
            // 有多计量单位数据，或从单据界面保存时，先删除原有的多计量单位数据
            boolean containFromView = getOption().containsVariable("fromFormView");
            // fromFormView counts only when the option holds the exact string "true"; if it is
            // absent or holds any other value, isFromView is false.
            boolean isFromView = containFromView ? "true".equals(getOption().getVariableValue("fromFormView")) : false;
            // Reduces to: unit rows were collected, or the save came from the form view. For
            // example, a form-view save with no unit rows still deletes the existing
            // bd_multimeasureunit rows for the ids in deleteUnitIds.
            if (!measureUnits.isEmpty() || measureUnits.isEmpty() && isFromView) {
                QFilter[] filters = {new QFilter("materialid", "in", deleteUnitIds)};
                // The delete runs before the save below, so rows saved there are not removed by
                // this filter.
                DeleteServiceHelper.delete("bd_multimeasureunit", filters);
            }
            // 物料单位明细变更
            if (!measureUnits.isEmpty()) {
                SaveServiceHelper.save(measureUnits.toArray(new DynamicObject[0]));
            }

            // As with units, old group detail rows are deleted before the new ones are saved.
            if (!deleteIds.isEmpty()) {
                // 删除物料集团标准明细
                DeleteServiceHelper.delete("bd_materialgroupdetail",
                        new QFilter[]{new QFilter("id", "in", deleteIds)});
            }

            // 集团标准，批量保存
            if (!entityGroupDetails.isEmpty()) {
                SaveServiceHelper.save(entityGroupDetails.toArray(new DynamicObject[0]));
            }

            // From here on the operation carries only the records setGroupDetail placed in
            // successObjs.
            e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
            if (flag) {
                SaveServiceHelper.save(e.getDataEntities());
            }

        }
    }

    /**
     * Builds an error-level entry keyed by the record's pk, with data and row index fixed at 0. It
     * uses the exception's error code, a localized "save material failed" title and the
     * exception's message as the detail.
     */
    private ValidationErrorInfo buildErrMessage(DynamicObject obj, KDBizException exp) {
        Object pkId = obj.getPkValue();
        int dataIndex = 0;
        int rowIndex = 0;
        ErrorLevel errorLevel = ErrorLevel.Error;
        String msg = exp.getMessage();

        return new ValidationErrorInfo("", pkId, dataIndex, rowIndex, exp.getErrorCode().getCode(),
                ResManager.loadKDString("保存物料失败。", "MaterialSavePlugin_0", "bd-master-opplugin"), msg,
                errorLevel);
    }

}
