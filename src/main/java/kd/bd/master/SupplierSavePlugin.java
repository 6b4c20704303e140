/*
 * Supplier save operation plugin: it asks the framework to load extra supplier fields, registers a
 * validator, and then works in two phases on the same instance. Inside the transaction, each
 * record gets its required fields, status defaults and group-standard data. The group data is
 * stored in the parameter map of a newly created OperationContext. When business partners are
 * enabled, records are also split by whether they already link a partner and handed to the partner
 * helper. After the transaction, the same parameter map is read back to write and delete group
 * detail rows and to replace the operation's data entities, so beginOperationTransaction must run
 * before afterExecuteOperationTransaction.
 */
package kd.bd.master;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.master.consts.SupplierStatusConst;
import kd.bd.master.helper.BizInfoHelper;
import kd.bd.master.helper.BizpartnerHelper;
import kd.bd.master.helper.GroupStandardHelper;
import kd.bd.master.helper.MasterDataHelper;
import kd.bd.master.helper.SupplierServiceHelper;
import kd.bd.master.util.MasterClearDataEntityCacheUtil;
import kd.bd.master.util.MasterDataUtil;
import kd.bd.master.validator.SupplierSaveValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.OperationContext;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class SupplierSavePlugin extends AbstractOperationServicePlugIn {

    private static Log log = LogFactory.getLog(SupplierSavePlugin.class);

    /**
     * 集团标准集成帮助类
     */
    private GroupStandardHelper groupStandardHelper = new GroupStandardHelper();

    /**
     * Adds field keys so the operation loads them onto the data entities given to later events,
     * where the helpers read them or fill in defaults.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("isdefault_linkman");
        e.getFieldKeys().add("isdefault_bank");
        e.getFieldKeys().add("bankaccount");
        e.getFieldKeys().add("bizfunction");
        e.getFieldKeys().add("type");
        e.getFieldKeys().add("idno"); // 证件号码
        e.getFieldKeys().add("simplepinyin"); // 助记码
        e.getFieldKeys().add("group");
        // 业务伙伴 和 供应商状态的字段需要校验该字段的值是否为null，如果为null就要设置默认值
        e.getFieldKeys().add("bizpartner");
        e.getFieldKeys().add("supplier_status");
        e.getFieldKeys().add("invoicesupplierid");
        e.getFieldKeys().add("receivingsupplierid");
        e.getFieldKeys().add("deliversupplierid");
        e.getFieldKeys().add("entry_groupstandard");
        e.getFieldKeys().add("invalid");

        // 业务伙伴同步到供应商的字段
        e.getFieldKeys().add("associatedaddress");
        e.getFieldKeys().add("simplename");
        e.getFieldKeys().add("country");
        e.getFieldKeys().add("bizpartner_address");
        e.getFieldKeys().add("linkman");
        e.getFieldKeys().add("bizpartner_phone");
        e.getFieldKeys().add("bizpartner_fax");
        e.getFieldKeys().add("societycreditcode");
        e.getFieldKeys().add("tx_register_no");
        e.getFieldKeys().add("artificialperson");
        e.getFieldKeys().add("internal_company");
        e.getFieldKeys().add("picturefield");
        e.getFieldKeys().add("regcapital");
        e.getFieldKeys().add("establishdate");
        e.getFieldKeys().add("businessterm");
        e.getFieldKeys().add("businessscope");
        e.getFieldKeys().add("postal_code");
        e.getFieldKeys().add("admindivision");
        e.getFieldKeys().add("url");
        e.getFieldKeys().add("iban");
        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("taxregistplace"); // 税务登记地点
        e.getFieldKeys().add("entry_tax"); // 税务资质
        e.getFieldKeys().add("duns"); // 邓白氏编号
        e.getFieldKeys().add("curegcapital"); // 币种
    }

    /**
     * Only the validator registration is wrapped in the trace span, not the validation itself.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        try (TraceSpan traceSpan = Tracer.create("SupplierSavePlugin", "validator: SupplierSaveValidator")) {
            e.addValidator(new SupplierSaveValidator());
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        log.info("SupplierSavePlugin.beginOperationTransaction, record num:"
            + (e.getDataEntities() == null ? "null" : e.getDataEntities().length));
        try (TraceSpan traceSpan = Tracer.create("SupplierSavePlugin", "beginOperationTransaction")) {
            // 设置默认供应商状态
            DynamicObject defaultSupSatus =
                BusinessDataServiceHelper.loadSingleFromCache(SupplierStatusConst.SUPPLIERSTATUS_NORMAL, "bd_supplierstatus");

            // A fresh context replaces whatever was there, so the parameter map filled below is
            // exactly the one afterExecuteOperationTransaction reads back.
            operationContext = new OperationContext();
            Map<String, Object> parameter = operationContext.getParameter();
            // A new context may return no parameter map; creating and attaching one gives
            // setGroupData somewhere to write.
            if (parameter == null) {
                parameter = new HashMap<>();
                operationContext.setParameter(parameter);
            }
            List<DynamicObject> newBizPartners = new ArrayList<>();
            List<DynamicObject> oldBizPartners = new ArrayList<>();
            for (DynamicObject data : e.getDataEntities()) {
                // The record's primary key is the key under which its group data is stored in the
                // parameter map.
                String supplierId = MasterDataHelper.getDataPk(data);
                GroupStandardHelper.setGroupData(parameter, data, supplierId, e.getOperationKey());
                MasterDataHelper.setPublicRequiredFields(data);
                SupplierServiceHelper.setSupplierRequiredFields(data, supplierId, defaultSupSatus);
                // The data status depends on the operation options, so the same record can get a
                // different status under different options.
                MasterDataHelper.setDataStatus(data, getOption());

                // Records without a partner link go into one list and linked records into the
                // other; both lists go to saveBizPartner in a single call after the loop.
                if (data.get("bizpartner") == null) {
                    newBizPartners.add(data);
                } else {
                    oldBizPartners.add(data);
                }

            }
            // 处理业务伙伴，
            if (BizpartnerHelper.isEnablepartner()) {
                try {
                    log.info("newBizPartners:" + newBizPartners.size() + " oldBizPartners" + oldBizPartners.size());
                    BizpartnerHelper.saveBizPartner(newBizPartners, oldBizPartners);
                } catch (Exception ex) {
                    // Any failure in the partner save cancels the operation and is rethrown as a
                    // business exception carrying only the message, so the original exception type
                    // and stack trace are dropped.
                    e.setCancelOperation(true);
                    throw new KDBizException(ex.getMessage());
                }
            }

            // 同步更新名称和类型相同的基础资料
            if (BizInfoHelper.isEnableSyncBizInfo()) {
                // The operation result is passed along so the sync helper can report on the same
                // result the user sees.
                BizInfoHelper.updateBizInfoByNameAndType(e.getDataEntities(), operationResult);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        try (TraceSpan traceSpan = Tracer.create("SupplierSavePlugin", "afterExecuteOperationTransaction")) {
            // A null or empty batch returns before the group lookup, so no detail rows are written
            // or deleted.
            if (e.getDataEntities() == null || e.getDataEntities().length <= 0) {
                return;
            }
            // 获取隐射组织信息
            Map<String, Object> parameter = operationContext.getParameter();
            try (TraceSpan traceSpan1 = Tracer.create("MaterialSavePlugin", "getGroupOrg")) {
                groupStandardHelper.getGroupOrg(parameter, e.getDataEntities(), "bd_suppliergroup");
            }
            // 更新后返回的数据
            List<DynamicObject> successObjs = new ArrayList<>();
            // 集团明细数据受影响的下游实体数据
            List<DynamicObject> entityGroupDetails = new ArrayList<>();
            // 集团分配删除的数据
            Set<Long> deleteIds = new HashSet<>();
            boolean flag = false;
            // 获取已有的分配数据
            Map<String, Map<Object, DynamicObject>> grpDetailFromDB = GroupStandardHelper.queryGrpDetailByMasterId(e, parameter);
            for (DynamicObject dataEntity : e.getDataEntities()) {
                try {
                    // 设置集团明细信息
                    GroupStandardHelper.setGroupDetail("bd_supplier", parameter, successObjs, entityGroupDetails, deleteIds, dataEntity,
                        e.getOperationKey(), grpDetailFromDB);
                } catch (KDBizException exp) {
                    // A business exception for one record is logged as an error on the operation
                    // result and the loop carries on with the next record; other exception types
                    // still propagate.
                    operationResult.addErrorInfo(
                        MasterDataUtil.buildErrMessage(dataEntity, exp, ResManager.loadKDString("保存供应商失败。", "SupplierSavePlugin_0", "bd-master-opplugin")));
                }
                // 清理缓存
                MasterClearDataEntityCacheUtil.clearDataEntityCache(dataEntity, "t_bd_supplierlinkman");
                MasterDataHelper.checkMasterId(dataEntity, flag);
            }
            if (deleteIds.size() > 0) {
                // All stale detail rows collected across the batch are deleted in one call by id.
                DeleteServiceHelper.delete("bd_suppliergroupdetail", new QFilter[] { new QFilter("id", "in", deleteIds) });
            }
            // 保存明细
            if (entityGroupDetails.size() > 0) {
                SaveServiceHelper.save(entityGroupDetails.toArray(new DynamicObject[0]));
            }
            // Only entities that setGroupDetail put into successObjs stay as the operation's data;
            // if none were added, later steps see an empty array.
            e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
            if (flag) {
                SaveServiceHelper.save(e.getDataEntities());
            }
        }

    }

}
