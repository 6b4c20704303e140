/*
 * Base-data control plugin that rewrites supplier or customer group detail records from a modified
 * master record. handleModify chooses the detail entity by whether the record's type name contains
 * supplier or customer, then reads the record's entry_groupstandard rows. From them it builds one
 * new detail per standard, holding the standard, the group, the group's createorg and the record's
 * id. When no row has a group, it instead copies the existing details found under the record's
 * masterid. The resulting details are saved in one call, getMessage gathers error and validation
 * messages by data id, and the other two interface methods return null.
 */
package kd.bd.master;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bd.master.util.GroupStandardUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 功能描述：分组标准与供应商/客户分组明细同步插件
 */
public class GroupstandardSavePlugin implements IBaseDataCtrlPlugin {

    public static final String PROP_CREATEORG = "createorg";
    public static final String PROP_STANDARD = "standard";
    public static final String PROP_GROUP = "group";
    public static final String PROP_CUSTOMER = "customer";
    public static final String PROP_SUPPLIER = "supplier";

    public static final String ENTITY_SUPPLIERGROUPDETAIL = "bd_suppliergroupdetail";
    public static final String ENTITY_CUSTOMERGROUPDETAIL = "bd_customergroupdetail";

    /**
     * Turns a reference into an id: a DynamicObject yields its primary key, a Long is returned as
     * is, and anything else, including null, yields 0.
     */
    private Long getDataByType(Object object) {
        Long dataId = 0L;
        if (object instanceof DynamicObject) {
            DynamicObject dynamicObject = (DynamicObject) object;
            dataId = (Long) dynamicObject.getPkValue();
        } else if (object instanceof Long) {
            dataId = (Long) object;
        }
        return dataId;
    }

    public Boolean chectDuplicate(String entityKey, Long orgId, List<Long> ids) {
        return null;
    }

    public QFilter getExtendOrgQFilter() {
        return null;
    }

    public boolean handleModify(DynamicObject dataInfo) {
        List<DynamicObject> entityGroupDetails = new ArrayList<>();
        String entityName = "";
        String propName = "";
        String groupEntity = "";
        // supplier is tested first, so a type name containing both words is treated as a supplier.
        if (dataInfo.getDataEntityType().getName().contains("supplier")) {
            entityName = ENTITY_SUPPLIERGROUPDETAIL;
            propName = PROP_SUPPLIER;
            groupEntity = "bd_suppliergroup";
        } else if (dataInfo.getDataEntityType().getName().contains("customer")){
            entityName = ENTITY_CUSTOMERGROUPDETAIL;
            propName = PROP_CUSTOMER;
            groupEntity = "bd_customergroup";
        }

        Long useOrgId = 0L;
        DynamicObject useorg = null;
        if (dataInfo.get("useorg") instanceof DynamicObject) {
            useorg = dataInfo.getDynamicObject("useorg");
            useOrgId = (Long) useorg.getPkValue();
        } else if (dataInfo.get("useorg") instanceof Long) {
            useOrgId = (Long) dataInfo.get("useorg");
        }
        // Records without a use organization are left unchanged, and the method still returns
        // true.
        if (useOrgId == 0L) {
            return true;
        }

        DynamicObjectCollection groupstandards = dataInfo.getDynamicObjectCollection("entry_groupstandard");

        Iterator<DynamicObject> it = groupstandards.iterator();
        List<Long> groupIds = new ArrayList<>();
        // The first pass collects the group ids so that all referenced groups are loaded with
        // their createorg in a single query.
        for (DynamicObject dynamicObject : groupstandards) {
            Long groupid = getDataByType(dynamicObject.get("groupid"));
            if (groupid == 0L) {
                continue;
            }
            groupIds.add(groupid);
        }

        Map<Object, DynamicObject> groups = BusinessDataServiceHelper.loadFromCache(groupEntity, "id,createorg", new QFilter[]{new QFilter("id", "in", groupIds)});
        Map<Long, DynamicObject> newDynamicObject = new HashMap<>();
        while (it.hasNext()) {
            DynamicObject dynamicObject = it.next();
            Long standard = getDataByType(dynamicObject.get("standardid"));
            Long groupid = getDataByType(dynamicObject.get("groupid"));
            if (groupid == 0L) {
                continue;
            }

            DynamicObject entityGroupDetail =BusinessDataServiceHelper.newDynamicObject(entityName);
            entityGroupDetail.set(PROP_STANDARD, standard);
            entityGroupDetail.set(PROP_GROUP, groupid);
            DynamicObject group = groups.get(groupid);
            entityGroupDetail.set(PROP_CREATEORG, group.get(PROP_CREATEORG));
            entityGroupDetail.set(propName, dataInfo.getPkValue());
            // Details are keyed by standard id, so when two entries share a standard the later one
            // wins. For example, rows (standard 1, group 10) and (standard 1, group 20) leave a
            // single detail for group 20.
            newDynamicObject.put(standard, entityGroupDetail);
        }

        // Fallback for when no entry has a group: existing details for the record's masterid are
        // copied into new objects bound to this record's id, again one per standard.
        if (newDynamicObject.size() <= 0) {
            Long propId = getDataByType(dataInfo.get("masterid"));
            Map<Object, DynamicObject> details = BusinessDataServiceHelper.loadFromCache(entityName, "id,createorg,standard,group", new QFilter[]{new QFilter(propName, "in", propId)});
            for (DynamicObject detail : details.values()) {
                Long standard = getDataByType(detail.get(PROP_STANDARD));
                Long groupid = getDataByType(detail.get(PROP_GROUP));
                if (groupid == 0L) {
                    continue;
                }
                Long createorg = getDataByType(detail.get(PROP_CREATEORG));
                DynamicObject entityGroupDetail =BusinessDataServiceHelper.newDynamicObject(entityName);
                entityGroupDetail.set(PROP_STANDARD, standard);
                entityGroupDetail.set(PROP_GROUP, groupid);
                entityGroupDetail.set(PROP_CREATEORG, createorg);
                entityGroupDetail.set(propName, dataInfo.getPkValue());
                newDynamicObject.put(standard, entityGroupDetail);
            }
        }

        entityGroupDetails.addAll(newDynamicObject.values());

        // Every detail object built above is saved in one call, whichever branch produced it; an
        // empty map still reaches this call.
        SaveServiceHelper.save(entityGroupDetails.toArray(new DynamicObject[]{}));
        return true;
    }

    /**
     * 获取操作错误、验证信息，按数据ID归集
     */
    protected Map<Long, String> getMessage(OperationResult operationResult) {
        // Each info is cast to OperateErrorInfo. A null message becomes an empty string, infos
        // whose id resolves to 0 are dropped, and a later message for the same id replaces an
        // earlier one.
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        Map<Long, String> errs = new HashMap<Long, String>(errorInfos.size());
        for (IOperateInfo errorInfo : errorInfos) {
            OperateErrorInfo operateError = (OperateErrorInfo) errorInfo;
            String msg = operateError.getMessage() == null ? "" : operateError.getMessage();
            Long id = GroupStandardUtils.getDataByType(operateError.getPkValue());
            if (id != 0L) {
                errs.put(id, msg);
            }
        }
        return errs;
    }

}
