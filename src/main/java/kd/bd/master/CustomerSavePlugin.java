/*
 * Handles the customer save operation: it widens the set of loaded fields, registers the save
 * validator, and before the transaction fills required fields, group data and status on each
 * customer and syncs business partners and business info when those features are on. After the
 * transaction it writes or deletes customer group detail records and replaces the operation's
 * entities with the list that the group helper accepted. Both transaction stages share the
 * parameter map of the OperationContext created in beginOperationTransaction, so that stage must
 * run first on the same plugin instance.
 */
package kd.bd.master;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.master.helper.BizInfoHelper;
import kd.bd.master.helper.BizpartnerHelper;
import kd.bd.master.helper.CustomerServiceHelper;
import kd.bd.master.helper.GroupStandardHelper;
import kd.bd.master.helper.MasterDataHelper;
import kd.bd.master.util.MasterClearDataEntityCacheUtil;
import kd.bd.master.util.MasterDataUtil;
import kd.bd.master.validator.CustomerSaveValidator;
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
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class CustomerSavePlugin extends AbstractOperationServicePlugIn{
    
    /** 日志 */
    private static Log log = LogFactory.getLog(CustomerSavePlugin.class);
    
    /**
     * Only getGroupOrg is called on this instance; every other GroupStandardHelper call in this
     * class is static.
     */
    private GroupStandardHelper groupStandardHelper = new GroupStandardHelper();
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("isdefault_linkman");
        e.getFieldKeys().add("isdefault_bank");
        e.getFieldKeys().add("bankaccount");
        e.getFieldKeys().add("bizfunction");
        e.getFieldKeys().add("type");//客户类别
        e.getFieldKeys().add("simplepinyin");//简拼
        e.getFieldKeys().add("idno");
        e.getFieldKeys().add("group");
        e.getFieldKeys().add("bizpartner");//业务伙伴
        e.getFieldKeys().add("invoicecustomerid");
        e.getFieldKeys().add("delivercustomerid");
        e.getFieldKeys().add("paymentcustomerid");
        e.getFieldKeys().add("entry_address");
        e.getFieldKeys().add("entry_groupstandard");
        e.getFieldKeys().add("invalid");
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
        e.getFieldKeys().add("customerstatus");
        e.getFieldKeys().add("taxregistplace");
        e.getFieldKeys().add("entry_tax");
        e.getFieldKeys().add("duns");
        e.getFieldKeys().add("curegcapital");
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        
        try(TraceSpan tracespen = Tracer.create("CustomerSavePlugin", "validator: CustomerSaveValidator");){
            e.addValidator(new CustomerSaveValidator());
        }
        
    }
    
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        log.info("CustomerSavePlugin.beginOperationTransaction, record num:"
                + (e.getDataEntities() == null ? "null" : e.getDataEntities().length));
        try(TraceSpan tracespen = Tracer.create("CustomerSavePlugin", "beginOperationTransaction");){
            // A new OperationContext replaces the inherited one, so the parameter map filled here
            // is the one afterExecuteOperationTransaction reads back.
            this.operationContext = new OperationContext();
            Map<String, Object> map = operationContext.getParameter();
            // When the new context has no map, one is created and set on it; otherwise later
            // getParameter calls would not return the entries added in this loop.
            if (map == null) {
                map = new HashMap<String, Object>();
                this.operationContext.setParameter(map);
            }
            List<DynamicObject> newBizPartners = new ArrayList<DynamicObject>();
            List<DynamicObject> oldBizPartners = new ArrayList<DynamicObject>();
            for (DynamicObject data : e.getDataEntities()) {
                // The primary key is resolved first because it is passed both to the group data
                // step and to the customer required-field step.
                String customerId = MasterDataHelper.getDataPk(data);
                GroupStandardHelper.setGroupData(map, data, customerId, e.getOperationKey());
                MasterDataHelper.setPublicRequiredFields(data);
                CustomerServiceHelper.setCustomerRequiredFields(data, customerId);
                MasterDataHelper.setDataStatus(data, getOption());
                // Customers with no bizpartner go to the new list and the rest to the old list;
                // both lists are passed together in one saveBizPartner call.
                if(data.get("bizpartner") == null){
                    newBizPartners.add(data);
                }else{
                    oldBizPartners.add(data);
                }
            }
            
            if(BizpartnerHelper.isEnablepartner()){
                try {
                    log.info("newBizPartners:"+newBizPartners.size()+" oldBizPartners"+oldBizPartners.size());
                    BizpartnerHelper.saveBizPartner(newBizPartners, oldBizPartners);
                }catch(Exception exception) {
                    // Any failure cancels the operation and is rethrown as a KDBizException that
                    // carries only the message, so the original exception type and stack trace are
                    // lost.
                    e.setCancelOperation(true);
                    throw new KDBizException(exception.getMessage());
                }
            }
            
            // 启用了商业档案同步
            if (BizInfoHelper.isEnableSyncBizInfo()) {
                // Runs over every entity in the batch, and only after the partner step has
                // succeeded or been skipped, since a partner failure throws before reaching here.
                BizInfoHelper.updateBizInfoByNameAndType(e.getDataEntities(), operationResult);
            }
        }
        
    }
    
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        
        try(TraceSpan tracespen = Tracer.create("CustomerSavePlugin", "afterExecuteOperationTransaction");){
            // With no entities there is nothing to write, so the map lookup and all database calls
            // are skipped.
            if (e.getDataEntities() == null || e.getDataEntities().length <= 0) {
                return;
            }
            Map<String, Object> map = operationContext.getParameter();
            // 批量获取组织
            try(TraceSpan tracespen2 = Tracer.create("MaterialSavePlugin", "getGroupOrg");){
                // The group org is looked up once for the whole batch against bd_customergroup,
                // with the shared map passed in.
                groupStandardHelper.getGroupOrg(map, e.getDataEntities(), "bd_customergroup");
            }
            
            List<DynamicObject> successObjs = new ArrayList<>();
            List<DynamicObject> entityGroupDetails = new ArrayList<>();
            Set<Long> deleteIds = new HashSet<>();
            boolean flag = false;
            // Existing group details are queried once for the batch and handed to every
            // setGroupDetail call, rather than being queried per customer.
            Map<String, Map<Object, DynamicObject>> grpDetailFromDB = GroupStandardHelper.queryGrpDetailByMasterId(e, map);
            for (DynamicObject dataEntity : e.getDataEntities()) {
                try {
                    // The three collections are passed in to be filled; afterwards they become the
                    // result entities, the group details to save and the ids to delete.
                    GroupStandardHelper.setGroupDetail("bd_customer", map, successObjs, entityGroupDetails, deleteIds,
                            dataEntity, e.getOperationKey(), grpDetailFromDB);
                }
                catch (KDBizException bizException) {
                    // A KDBizException for one customer is recorded as an error on that entity and
                    // the loop continues with the next one; any other exception type propagates.
                    operationResult.addErrorInfo(MasterDataUtil.buildErrMessage(dataEntity, bizException,
                            ResManager.loadKDString("保存客户失败。", "CustomerSavePlugin_0", "bd-master-opplugin")));
                }
                // 清除引用关联数据实体的缓存
                MasterClearDataEntityCacheUtil.clearDataEntityCache(dataEntity, "t_bd_customerlinkman");
                MasterDataHelper.checkMasterId(dataEntity, flag);
            }
            
            // All deletions are sent in one call, and only when there is at least one id, so an
            // empty in filter is never built.
            if (deleteIds.size() > 0) {
                DeleteServiceHelper.delete("bd_customergroupdetail",
                        new QFilter[] {new QFilter("id", "in", deleteIds) });
            }
            
            if (entityGroupDetails.size() > 0) {
                // New and changed group details are saved together in one batch.
                SaveServiceHelper.save(entityGroupDetails.toArray(new DynamicObject[0]));
            }
            
            // Later stages of the operation see only the entities that setGroupDetail placed in
            // successObjs.
            e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
            if (flag) {
                SaveServiceHelper.save(e.getDataEntities());
            }
        }
        
    }
}
