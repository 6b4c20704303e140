/*
 * Validates saving of group records for the entity given to the constructor. It runs three checks
 * in order: standard and parent availability, the latest-group rule, and then the create-org check
 * from GroupDataValidator through super.validate(). The four map fields cache lookups across
 * records: allowed standards per org, orgs whose groups a given org may use as parents, group ids
 * per org and standard, and parents linked to detail data. The maps are instance fields and are
 * never cleared, so their contents last as long as the validator instance.
 */
package kd.bd.master.validator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.master.helper.MasterDataHelper;
import kd.bd.master.util.GroupStandardUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class GroupDataSaveValidator extends GroupDataValidator {
    private MasterDataHelper masterDataHelper = new MasterDataHelper();

    /**
     * Parent group ids found in the detail entity, mapped to true; an absent key means not linked.
     */
    private Map<Long, Boolean> groupLastNews = new HashMap<>();
    private Map<Long, Set<Long>> orgParents = new HashMap<>();
    /**
     * Maps a create org id to the standard ids that org may use; a null or empty set means no
     * restriction for that org.
     */
    private Map<Long, Set<Long>> orgStandards = new HashMap<>();
    /**
     * Keyed by "orgId_standardId", so org 100 with standard 7 gives "100_7".
     */
    private Map<String, Set<Long>> orgStandardGroups = new HashMap<>();
    public GroupDataSaveValidator(String entityNumber) {
        super(entityNumber);
        setEntityKey(entityNumber);
    }

    @Override
    public void validate() {
        // 检查分类标准及上级分类是否可用
       checkStandardEffective(dataEntities);

        // 调用检查是否存在最新分组的接口，并判断是否是最新版的分组
       checkGroupNew(dataEntities);

        super.validate();
    }

    private void checkStandardEffective(ExtendedDataEntity[] dataEntities) {
        String masterDataNumber = GroupStandardUtils.getMasterDataNumber(entityKey);
        for (ExtendedDataEntity exData : dataEntities) {
            DynamicObject dataEntity = exData.getDataEntity();
            Long standardId = GroupStandardUtils.getDataByType(dataEntity.get("standard"));
            Long creatorgId = GroupStandardUtils.getDataByType(dataEntity.get("createorg"));
            // Records with no create org or no standard (id 0) skip both the standard and the
            // parent check.
            if (creatorgId == 0 || standardId == 0) {
                continue;
            }
            Set<Long> standardIds = orgStandards.get(creatorgId);
            // Only the first record of a given org triggers the query and later records reuse the
            // set; a null result is stored as well, so it is queried again the next time.
            if (standardIds == null) {
                standardIds = GroupStandardUtils.getGroupStandard(masterDataNumber, creatorgId,true);
                orgStandards.put(creatorgId,standardIds);
            }
            // A null or empty set of allowed standards means no restriction, so no error is added.
            if (standardIds != null && standardIds.size() > 0&&!standardIds.contains(standardId)) {
                addErrorMessage(exData, ResManager.loadKDString("当前组织不允许使用当前分类标准。", "GroupDataSaveValidator_2", "bd-master-opplugin"));
            }
            // The parent check still runs for a record that just failed the standard check, so
            // that record can get both messages.
            Long parentId = GroupStandardUtils.getDataByType(dataEntity.get("parent"));
            if (parentId == 0) {
                continue;
            }
            Set<Long> orgs = orgParents.get(creatorgId);
            if (orgs == null) {
                Set<Long> orgIds = new HashSet<>(1);
                orgIds.add(creatorgId);
                // The orgs returned here become the create-org filter for candidate parent groups
                // below.
                orgs = GroupStandardUtils.getGroupOrgId(masterDataNumber, orgIds);
                orgParents.put(creatorgId,orgs);
            }
            String key = creatorgId+"_"+standardId;
            Set<Long> groupIds = orgStandardGroups.get(key);
            if (groupIds == null) {
                List<QFilter> qFilters = new ArrayList<>(2);
                qFilters.add(new QFilter("createorg","in",orgs));
                qFilters.add(new QFilter("standard","=",standardId));
                // Loads only the ids of this entity's groups under those orgs and this standard;
                // each primary key is converted to Long through its string form.
                Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache(entityKey, "id", qFilters.toArray(new QFilter[0]));
                groupIds = new HashSet<>(loadFromCache.size());
                for (Object pkid : loadFromCache.keySet()) {
                    groupIds.add(Long.valueOf(pkid.toString()));
                }
                orgStandardGroups.put(key,groupIds);
            }
            // As with standards, an empty candidate set means no parent restriction.
            if (groupIds != null && groupIds.size() > 0&&!groupIds .contains(parentId)) {
                addErrorMessage(exData,  ResManager.loadKDString("当前组织和分类标准下不允许使用当前上级分类。", "GroupDataSaveValidator_3", "bd-master-opplugin"));
            }

        }
    }

    /**
     * 检查上级分类是否已关联主数据
     *
     * @param dataEntities
     */
    public void checkGroupNew(ExtendedDataEntity[] dataEntities) {

        //获取该参数是否启用，如果未启用，则直接退出
        boolean isGroupLastNew = masterDataHelper.getGroupNew();
        if (!isGroupLastNew) {
            return;
        }

        // 获取数据的所有父类
        Set<Long> parentIds = new HashSet<>();
        // Collects distinct non-zero parent ids so the detail entity is queried once for the whole
        // batch.
        for (ExtendedDataEntity exData : dataEntities) {
            DynamicObject data = exData.getDataEntity();
            DynamicObject parent = data.getDynamicObject("parent");
            if (parent != null) {
                Long parentId = parent.getLong("id");
                if (parentId != 0) {
                    parentIds.add(parentId);
                }
            }
        }

        // 查询明细表中关联了这些上级分类的数据
        String entityNumber = getEntityKey();
        // The detail entity name is the group entity name with "detail" appended, so a group
        // entity "x_group" is looked up as "x_groupdetail".
        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache(entityNumber + "detail", "group,id",
                new QFilter[] { new QFilter("group", "in", parentIds)});

        if (loadFromCache == null || loadFromCache.size() == 0) {
            return;
        }

        Collection<DynamicObject> values = loadFromCache.values();
        for (DynamicObject detail : values) {
            DynamicObject group = detail.getDynamicObject("group");
            if (group != null) {
                Long groupId = group.getLong("id");
                // Marks each group referenced by a detail row; because the map persists, ids
                // marked in an earlier call still count.
                groupLastNews.put(groupId,true);
            }
        }

        // Second pass over the batch: every record whose parent is marked gets the error, so
        // several children of one linked parent each fail.
        for (ExtendedDataEntity exData : dataEntities) {
            DynamicObject data = exData.getDataEntity();
            DynamicObject parent = data.getDynamicObject("parent");
            if (parent != null) {
                Long parentId = parent.getLong("id");
                if (parentId != 0) {
                    boolean exists = Boolean.TRUE.equals(groupLastNews.get(parentId));
                    if (exists) {
                        addErrorMessage(exData, ResManager.loadKDString("当前上级分类已关联对应主数据，禁止保存。", "GroupDataSaveValidator_0", "bd-master-opplugin"));
                    }
                }
            }
        }
    }
}
