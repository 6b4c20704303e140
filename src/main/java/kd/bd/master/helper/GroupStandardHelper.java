/*
 * Maintains per-record classification detail rows across a save, using a shared parameter map as
 * the hand-off between steps. setGroupData records each record's standard-to-group pairs under its
 * primary key, and getGroupOrg then loads the creating org of every referenced group for the whole
 * batch. queryGrpDetailByMasterId loads the stored detail rows grouped by record, and
 * setGroupDetail compares them with the entry per record to fill the save and delete lists. A
 * missing group aborts a record with an exception before any list is touched.
 */
package kd.bd.master.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.master.util.GroupStandardUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 主数据分类标准明细帮助类
 *
 * 主数据（客户、供应商、物料）的分类标准分录（entry_groupstandard：standardid、groupid）
 * 保存为 &lt;主数据&gt;groupdetail 的明细数据（standard、group、createorg 及 customer/supplier/material）
 */
public class GroupStandardHelper {

    /** 参数中存放数据的分类标准 -> 分类的键后缀，键为 数据主键 + 后缀 */
    private static final String GROUP_DATA_SUFFIX = "_group";

    /** 参数中存放分类 -> 分类创建组织的键 */
    private static final String GROUP_ORG_KEY = "grouporg";

    /**
     * 记录数据的分类标准 -> 分类，未填分类的分录不记录
     *
     * @param map 操作参数
     * @param data 主数据
     * @param pk 数据主键
     * @param opKey 操作标识
     */
    public static void setGroupData(Map<String, Object> map, DynamicObject data, String pk, String opKey) {
        Map<Long, Long> standardGroups = new HashMap<>();
        for (DynamicObject row : data.getDynamicObjectCollection("entry_groupstandard")) {
            // 取引用的主键，分类不存在时也能得到其id
            long groupId = row.getLong("groupid");
            // Rows without a group are skipped, and if two rows share a standard the later row's
            // group replaces the earlier one.
            if (groupId == 0L) {
                continue;
            }
            standardGroups.put(row.getLong("standardid"), groupId);
        }
        // The key is the text primary key plus "_group", which getGroupOrg and setGroupDetail
        // rebuild to read the map back.
        map.put(pk + GROUP_DATA_SUFFIX, standardGroups);
    }

    /**
     * 批量获取本批数据所用分类的创建组织，记录分类 -> 创建组织
     *
     * @param map 操作参数
     * @param datas 主数据
     * @param groupEntity 分类实体标识
     */
    @SuppressWarnings("unchecked")
    public void getGroupOrg(Map<String, Object> map, DynamicObject[] datas, String groupEntity) {
        Set<Long> groupIds = new HashSet<>();
        for (DynamicObject data : datas) {
            // Every record in datas must have passed through setGroupData, otherwise this lookup
            // yields null; the key relies on the primary key's string form matching the text pk
            // used there.
            Map<Long, Long> standardGroups = (Map<Long, Long>) map.get(data.getPkValue() + GROUP_DATA_SUFFIX);
            groupIds.addAll(standardGroups.values());
        }
        // Ids with no stored group do not appear in the result, which setGroupDetail treats as a
        // missing group.
        Map<Object, DynamicObject> groups = BusinessDataServiceHelper.loadFromCache(groupEntity, "id,createorg",
                new QFilter[]{new QFilter("id", "in", groupIds)});
        Map<Long, Long> groupOrgs = new HashMap<>(groups.size());
        for (DynamicObject group : groups.values()) {
            groupOrgs.put(group.getLong("id"), group.getLong("createorg"));
        }
        map.put(GROUP_ORG_KEY, groupOrgs);
    }

    /**
     * 批量查询本批数据已保存的分类标准明细
     *
     * @param e 操作参数
     * @param map 操作参数
     * @return 数据主键（文本） -> (明细主键 -> 明细)
     */
    public static Map<String, Map<Object, DynamicObject>> queryGrpDetailByMasterId(AfterOperationArgs e, Map<String, Object> map) {
        DynamicObject[] datas = e.getDataEntities();
        // The detail entity is derived from the first record's entity type, so the batch must be
        // non-empty and of a single entity.
        String entity = GroupStandardUtils.getMasterDataNumber(datas[0].getDataEntityType().getName());
        String masterProp = getMasterProp(entity);
        Set<Long> ids = new HashSet<>(datas.length);
        for (DynamicObject data : datas) {
            // Primary keys are cast to Long, so they must already be numeric ids.
            ids.add((Long) data.getPkValue());
        }
        Map<Object, DynamicObject> details = BusinessDataServiceHelper.loadFromCache(entity + "groupdetail",
                "id,standard,group,createorg," + masterProp, new QFilter[]{new QFilter(masterProp, "in", ids)});
        Map<String, Map<Object, DynamicObject>> grpDetails = new HashMap<>(datas.length);
        for (DynamicObject detail : details.values()) {
            // Details are bucketed by the referenced record id in text form, matching the
            // String.valueOf key used by setGroupDetail.
            String dataId = String.valueOf(detail.getLong(masterProp));
            grpDetails.computeIfAbsent(dataId, k -> new HashMap<>()).put(detail.getPkValue(), detail);
        }
        return grpDetails;
    }

    /**
     * 按数据的分类标准分录整理分类标准明细：新的分类标准新增明细，分类变化的明细更新，
     * 分录中已没有的分类标准删除其明细；分类不存在时抛出异常，该数据不计入成功数据
     *
     * @param entity 主数据实体标识，如 bd_customer
     * @param map 操作参数
     * @param successObjs 成功的数据
     * @param details 需保存的明细
     * @param deleteIds 需删除的明细id
     * @param data 主数据
     * @param opKey 操作标识
     * @param fromDB 已保存的明细，数据主键（文本） -> (明细主键 -> 明细)
     */
    @SuppressWarnings("unchecked")
    public static void setGroupDetail(String entity, Map<String, Object> map, List<DynamicObject> successObjs,
            List<DynamicObject> details, Set<Long> deleteIds, DynamicObject data, String opKey,
            Map<String, Map<Object, DynamicObject>> fromDB) {
        String pk = String.valueOf(data.getPkValue());
        Map<Long, Long> standardGroups = (Map<Long, Long>) map.get(pk + GROUP_DATA_SUFFIX);
        Map<Long, Long> groupOrgs = (Map<Long, Long>) map.get(GROUP_ORG_KEY);
        // 先校验分类是否存在，不存在时该数据的明细都不处理
        for (Long groupId : standardGroups.values()) {
            // Example: if standard S maps to group 99 and no group 99 was loaded, the exception
            // leaves this record out of successObjs with nothing queued.
            if (!groupOrgs.containsKey(groupId)) {
                throw new KDBizException(String.format(ResManager.loadKDString("分类（id：%s）不存在。",
                        "GroupStandardHelper_0", "bd-master-opplugin"), groupId));
            }
        }

        // 已保存的明细按分类标准归集，分录中已没有的分类标准删除其明细，同一分类标准只保留一条
        Map<Long, DynamicObject> storedDetails = new HashMap<>();
        Map<Object, DynamicObject> dataDetails = fromDB.get(pk);
        if (dataDetails != null) {
            for (DynamicObject detail : dataDetails.values()) {
                long standardId = detail.getLong("standard");
                if (!standardGroups.containsKey(standardId)) {
                    deleteIds.add(detail.getLong("id"));
                    continue;
                }
                // When several details share a standard, put returns the one replaced, so all but
                // the last in map iteration order are deleted.
                DynamicObject other = storedDetails.put(standardId, detail);
                if (other != null) {
                    deleteIds.add(other.getLong("id"));
                }
            }
        }

        String masterProp = getMasterProp(entity);
        // Example: entry {S1→G2, S3→G4} against stored {S1→G1, S2→G5} deletes the S2 detail,
        // updates S1 to G2 and creates a new detail for S3.
        for (Map.Entry<Long, Long> standardGroup : standardGroups.entrySet()) {
            Long standardId = standardGroup.getKey();
            Long groupId = standardGroup.getValue();
            DynamicObject detail = storedDetails.get(standardId);
            if (detail == null) {
                detail = BusinessDataServiceHelper.newDynamicObject(entity + "groupdetail");
                detail.set("standard", standardId);
                detail.set("group", groupId);
                detail.set("createorg", groupOrgs.get(groupId));
                detail.set(masterProp, data.getPkValue());
                details.add(detail);
            } else if (detail.getLong("group") != groupId) {
                detail.set("group", groupId);
                detail.set("createorg", groupOrgs.get(groupId));
                details.add(detail);
            }
        }
        // Reached only when validation passed, so successObjs holds just the records whose details
        // were queued.
        successObjs.add(data);
    }

    /**
     * 明细中关联主数据的属性：bd_customer -> customer，bd_supplier -> supplier，bd_material -> material
     */
    private static String getMasterProp(String entity) {
        // Removes the first three characters, so the entity must start with bd_; e.g. bd_supplier
        // gives supplier.
        return entity.substring("bd_".length());
    }
}
