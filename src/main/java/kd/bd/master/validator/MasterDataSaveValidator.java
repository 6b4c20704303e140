/*
 * Checks the classification groups on master-data records that are being saved or submitted. A
 * subclass calls checkGroupEffective and then checkGroupNew. The first method reads each record's
 * classification-standard entries. For records without entries it loads their stored group details
 * instead. It fills per-record maps of the basic group, all groups and the allowed organisations,
 * then loads the groups and reports disabled groups, groups from an organisation outside the
 * record's set, and entries whose group belongs to another standard. The second method uses the
 * shared maps and, only when a switch is on, reports chosen groups that still have child groups.
 */
package kd.bd.master.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bd.master.helper.MasterDataHelper;
import kd.bd.master.util.GroupStandardUtils;
import kd.bd.master.util.MasterDataUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * @Description : 主数据分类校验器
 */
public class MasterDataSaveValidator extends AbstractValidator {

    /**
     * Supplies the switch that decides whether checkGroupNew checks anything.
     */
    private MasterDataHelper masterDataHelper = new MasterDataHelper();

    /**
     * Maps a group id to TRUE when some group names it as parent. It is filled and read inside
     * checkGroupNew.
     */
    private Map<Long, Boolean> groupLastNews = new HashMap<>();
    /**
     * Maps a group id to its create organisation, taken from the single group load in
     * checkGroupEffective.
     */
    private Map<Long, Long> groupOrgs = new HashMap<>();

    /**
     * Maps a record id to its basic group: the group of the entry or stored detail whose standard
     * is one of three fixed ids. An entry group of 0 is stored as 1.
     */
    private Map<Long, Long> dataGroup = new HashMap<>();
    /**
     * Maps a record id to its nonzero group ids, from entries or stored details. checkGroupNew
     * tests each of these.
     */
    private Map<Long, Set<Long>> groupStandards = new HashMap<>();
    /**
     * Maps a record id to the organisations whose groups it may use. Records with the same create
     * organisation share one set object.
     */
    private Map<Long, Set<Long>> dataOrgs = new HashMap<>();
    /**
     * Caches the allowed organisations per create organisation, so a batch does one lookup per
     * organisation.
     */
    private Map<Long, Set<Long>> orgParentOrgs = new HashMap<>();

    /**
     * Maps a group id to its localised name for error messages.
     */
    private Map<Long, ILocaleString> groupNames = new HashMap<>();


    /**
     * 校验分类是否绑定基本分类标准
     *
     * @param dataEntities 数据
     * @return 返回分类id
     */
    public Set<Long> checkGroupEffective(ExtendedDataEntity[] dataEntities) {
        // Ids of records without standard entries whose stored group details must be loaded.
        Set<Long> ids = new HashSet<>();
        // Every group id collected across the batch. It drives the group load below and is
        // returned for checkGroupNew.
        Set<Long> groupIds = new HashSet<>();
        // Resolves to bd_material, bd_customer or bd_supplier. That value prefixes the group
        // entity names, and entityName is the matching record field on the groupdetail entity.
        String entityNumber = getEntitNumber(getEntityKey());
        String entityName = getEntitName(entityNumber);
        // 判断是否配置物料基本分类标准，即是否启用物料分类
        DynamicObject defGroup = BusinessDataServiceHelper.loadSingleFromCache(entityNumber + "group", "id",
                new QFilter[]{new QFilter("id", "=", 1L), new QFilter("enable", "=", "1")});
        // defGroup above is non-null only when group 1 exists and is enabled. Both
        // missing-basic-group errors below fire only when it is null.
        try (TraceSpan ts = Tracer.create("MasterDataSaveValidator", "checkGroupEffective")) {
            for (ExtendedDataEntity exData : dataEntities) {
                DynamicObject data = exData.getDataEntity();
                Long dataId = Long.valueOf(MasterDataHelper.getDataPk(data));
                DynamicObjectCollection standards = data.getDynamicObjectCollection("entry_groupstandard");
                if (standards != null && !standards.isEmpty()) {
                    Set<Long> groupids = new HashSet<>();
                    Long defgroupId = null;
                    for (DynamicObject dynamicObject : standards) {
                        Long groupid = MasterDataUtil.getDataPkByType(dynamicObject.get("groupid"));
                        Long standardid = MasterDataUtil.getDataPkByType(dynamicObject.get("standardid"));
                        // If several entries carry one of the fixed standard ids, the last one
                        // sets the basic group.
                        if (standardid.equals(712984405228187648L) || standardid.equals(716529547008326656L)
                                || standardid.equals(730148448254487552L)) {
                            defgroupId = groupid;
                            //没有启用物料基本分类，并且属性未填值
                            if (defgroupId == 0L) {
                                //将分类值修改为1
                                dataGroup.put(dataId, 1L);
                            } else {
                                dataGroup.put(dataId, defgroupId);
                            }
                        }
                        // An entry without a group can still set the basic group above, but it is
                        // kept out of both group sets.
                        if (groupid == 0L) {
                            continue;
                        }
                        groupIds.add(groupid);
                        groupids.add(groupid);
                    }
                    // 判断基本分类
                    if ((StringUtils.isBlank(defgroupId) || (defgroupId != null && defgroupId.equals(1L)) || (defgroupId != null && defgroupId.equals(0L))) && defGroup == null) {
                        // Fires when no entry matched (defgroupId null) or the basic group is 0 or
                        // 1, and group 1 is unavailable. Example: a matching entry with group 0
                        // gives dataGroup 1 and defgroupId 0, so this error fires when defGroup is
                        // null. The record then gets no group set and no organisations, but its
                        // groups stay in groupIds.
                        addErrorMessage(exData, ResManager.loadKDString("请填写[分类标准]页签 基本分类标准的分类。", "MasterDataSaveValidator_2", "bd-master-opplugin"));
                        continue;
                    }
                    // Only records that pass keep their group set for checkGroupNew.
                    groupStandards.put(dataId, groupids);
                } else {
                    // 判断基本分类
                    if ("submit".equals(this.getOperateKey())) {
                        // On submit, a record with id 0 is skipped entirely, so it gets no
                        // stored-detail load and no organisation lookup.
                        if (0L == dataId) {
                            continue;
                        }
                    } else if ("save".equals(this.getOperateKey()) && !data.getDataEntityState().getFromDatabase()) {
                        // 判断基本分类
                        if (defGroup == null) {
                            // Only new records being saved reach this error. Records already in
                            // the database fall through and have their stored details loaded.
                            addErrorMessage(exData, ResManager.loadKDString("请填写[分类标准]页签 基本分类标准的分类。", "MasterDataSaveValidator_2", "bd-master-opplugin"));
                            // As above, this record gets no organisation and no lookup; later
                            // records are still checked.
                            continue;
                        }
                    }
                    // Reached on submit with a nonzero id, on save of a stored record, on a new
                    // save when group 1 is enabled, and on any other operation.
                    ids.add(dataId);
                }
                Long createOrgId = MasterDataUtil.getDataPkByType(data.get("createorg"));
                Set<Long> orgs = orgParentOrgs.get(createOrgId);
                if (orgs == null) {
                    Set<Long> createOrg = new HashSet<>();
                    createOrg.add(createOrgId);
                    // The create organisation is added to the lookup result, so groups it created
                    // always pass the organisation check.
                    orgs = GroupStandardUtils.getGroupOrgId(entityNumber, createOrg);
                    orgs.add(createOrgId);
                    orgParentOrgs.put(createOrgId, orgs);
                }
                dataOrgs.put(dataId, orgs);
            }
            // Stored details of entry-less records are merged into the same maps as entries would
            // be. Groups are added without skipping 0, and a basic group of 0 is then passed over
            // by the nonzero test below.
            if (ids.size() > 0) {
                if (StringUtils.isBlank(entityName)) {
                    // Without a field name the details cannot be filtered, so the method returns
                    // early and none of the group checks below run.
                    return groupIds;
                }
                Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache(
                        entityNumber + "groupdetail", "standard,group," + entityName, new QFilter[]{new QFilter(entityName, "in", ids)});
                for (DynamicObject standard : loadFromCache.values()) {
                    Long dataId = MasterDataUtil.getDataPkByType(standard.get(entityName));
                    Long groupid = MasterDataUtil.getDataPkByType(standard.get("group"));
                    Set<Long> groupids = groupStandards.get(dataId);
                    if (groupids == null) {
                        groupids = new HashSet<>();
                    }
                    Long standardid = MasterDataUtil.getDataPkByType(standard.get("standard"));
                    if (standardid.equals(712984405228187648L) || standardid.equals(716529547008326656L)
                            || standardid.equals(730148448254487552L)) {
                        dataGroup.put(dataId, groupid);
                    }
                    groupids.add(groupid);
                    groupStandards.put(dataId, groupids);
                    groupIds.add(groupid);
                }
            }
            // All collected groups are loaded in one call with their create organisation, name,
            // enable flag and standard.
            QFilter[] qFilterGroupIds = {new QFilter("id", "in", groupIds)};
            Map<Object, DynamicObject> groupCaches = BusinessDataServiceHelper.loadFromCache(entityNumber + "group",
                    "id,createorg,name,enable,standard", qFilterGroupIds);
            for (DynamicObject group : groupCaches.values()) {
                Long groupid = MasterDataUtil.getDataPkByType(group.get("id"));
                Long groupCreateOrgId = MasterDataUtil.getDataPkByType(group.get("createorg"));
                groupOrgs.put(groupid, groupCreateOrgId);
                groupNames.put(groupid, group.getLocaleString("name"));
            }
            // Records without a basic group, or with basic group 0, get none of the checks below.
            // A stored 1 checks group 1.
            for (ExtendedDataEntity exData : dataEntities) {
                DynamicObject data = exData.getDataEntity();
                Long dataId = Long.valueOf(data.getPkValue().toString());
                Long groupid = dataGroup.get(dataId);
                if (groupid != null && groupid != 0) {
                    Set<Long> creatrorgIds = dataOrgs.get(dataId);
                    Long groupCreateOrgId = groupOrgs.get(groupid);
                    ILocaleString name = groupNames.get(groupid);
                    // The disabled check covers only groups found by the load. Submit and save get
                    // different messages, and other operations get none.
                    if (groupCaches.containsKey(groupid)) {
                        // 判断基本分类状态，不勾选则为禁用状态，需要阻断
                        if (!groupCaches.get(groupid).getBoolean("enable")) {
                            if ("submit".equals(this.getOperateKey())) {
                                addErrorMessage(exData, String.format(ResManager.loadKDString("当前分类“%s”已禁用，提交失败。", "MasterDataSaveValidator_3",
                                        "bd-master-opplugin"), name.getLocaleValue()));
                            } else if ("save".equals(this.getOperateKey())) {
                                addErrorMessage(exData, String.format(ResManager.loadKDString("当前分类“%s”已禁用，保存失败。", "MasterDataSaveValidator_4",
                                        "bd-master-opplugin"), name.getLocaleValue()));
                            }
                        }
                    }
                    // Skipped when the record has no organisation set (it was skipped above) or
                    // the group's organisation is unknown. Otherwise the group's create
                    // organisation must be in the set.
                    if (creatrorgIds != null && creatrorgIds.size() > 0 && groupCreateOrgId != null && !creatrorgIds.contains(groupCreateOrgId)) {
                        addErrorMessage(exData, String.format(ResManager.loadKDString("当前分类“%s”在当前组织不允许使用。", "MasterDataSaveValidator_1",
                                "bd-master-opplugin"), name.getLocaleValue()));
                    }
                    // Each entry's group must belong to that entry's standard. Entries with no
                    // group, a group not loaded, or a group without a standard are passed over.
                    DynamicObjectCollection standards = data.getDynamicObjectCollection("entry_groupstandard");
                    Iterator<DynamicObject> it = standards.iterator();
                    while (it.hasNext()) {
                        DynamicObject dynamicObject = it.next();
                        Long groupPk = MasterDataUtil.getDataPkByType(dynamicObject.get("groupid"));
                        Long standardid = MasterDataUtil.getDataPkByType(dynamicObject.get("standardid"));
                        if (groupPk == 0L) {
                            continue;
                        }
                        if (!groupCaches.containsKey(groupPk)) {
                            continue;
                        }
                        if (groupCaches.get(groupPk) == null) {
                            continue;
                        }
                        if (groupCaches.get(groupPk).getDynamicObject("standard") == null) {
                            continue;
                        }
                        // Example: an entry with standard S and a group bound to standard T, where
                        // T differs from S, adds one error naming that group.
                        if (!standardid.equals(groupCaches.get(groupPk).getDynamicObject("standard").getLong("id"))) {
                            addErrorMessage(exData, String.format(ResManager.loadKDString("当前分类“%S”不是绑定分类标准下的分类，请检查。",
                                    "MasterDataSaveValidator_5", "bd-master-opplugin"), groupCaches.get(groupPk).getLocaleString("name").getLocaleValue()));
                        }
                    }
                }
            }
        }
        // Also includes groups of records that failed the basic-group check, because they were
        // collected before that check.
        return groupIds;
    }

    /**
     * 校验分类是否为末级分类
     *
     * @param dataEntities 数据
     */
    public void checkGroupNew(ExtendedDataEntity[] dataEntities, Set<Long> groupIds) {
        try (TraceSpan ts = Tracer.create("MasterDataSaveValidator", "checkGroupNew")) {
            // 先检查开关是否开启，开启则需校验
            boolean isGroupLastNew = masterDataHelper.getGroupNew();
            // With the switch off, no record is checked.
            if (!isGroupLastNew) {
                return;
            }
            // Uses the raw entity key, not the resolved number used in checkGroupEffective.
            String entityNumber = this.getEntityKey();
            // Loads every group whose parent is a collected id. Each hit marks that parent as
            // non-last and records its name.
            QFilter[] qFilterparentIds = {new QFilter("parent", "in", groupIds)};
            Map<Object, DynamicObject> groups = BusinessDataServiceHelper.loadFromCache(entityNumber + "group", "parent", qFilterparentIds);
            for (DynamicObject group : groups.values()) {
                Long groupid = MasterDataUtil.getDataPkByType(group.getDynamicObject("parent"));
                groupLastNews.put(groupid, Boolean.TRUE);
                groupNames.put(groupid, group.getDynamicObject("parent").getLocaleString("name"));
            }
            for (ExtendedDataEntity exData : dataEntities) {
                DynamicObject data = exData.getDataEntity();
                Long dataId = Long.valueOf(data.getPkValue().toString());
                // Only records that kept a group set in checkGroupEffective are checked. Each
                // group with children adds one error, with the operation name appended to the
                // message.
                Set<Long> groupids = groupStandards.get(dataId);
                if (groupids == null || groupids.isEmpty()) {
                    continue;
                }
                for (Long groupid : groupids) {
                    Boolean isLastNew = groupLastNews.get(groupid);
                    ILocaleString name = groupNames.get(groupid);
                    // 需要判断groupids中的id是否为非末级分类，非末级分类则需阻断
                    if (isLastNew != null && isLastNew) {
                        addErrorMessage(exData, String.format(ResManager.loadKDString("当前分类[%s]不是末级分类，禁止", "MasterDataSaveValidator_0",
                                "bd-master-opplugin"), name.getLocaleValue()) + this.getOperationName());
                    }
                }
            }
        }
    }

    /**
     * Gives the record field name on the groupdetail entity. The three base entities map directly.
     * Otherwise the getFormmeta set plus the number itself is tested for supplier, then customer,
     * then material, and the result is null if none matches.
     */
    private String getEntitName(String entityNumber) {
        if ("bd_material".equals(entityNumber)) {
            return "material";
        }
        if ("bd_customer".equals(entityNumber)) {
            return "customer";
        }
        if ("bd_supplier".equals(entityNumber)) {
            return "supplier";
        }
        Set<String> entitys = GroupStandardUtils.getFormmeta(entityNumber);
        entitys.add(entityNumber);
        if (entitys.contains("bd_supplier")) {
            return "supplier";
        }
        if (entitys.contains("bd_customer")) {
            return "customer";
        }
        if (entitys.contains("bd_material")) {
            return "material";
        }
        return null;
    }

    /**
     * Resolves the same way as getEntitName but returns the base entity number.
     */
    private String getEntitNumber(String entityNumber) {
        if ("bd_material".equals(entityNumber)) {
            return "bd_material";
        }
        if ("bd_customer".equals(entityNumber)) {
            return "bd_customer";
        }
        if ("bd_supplier".equals(entityNumber)) {
            return "bd_supplier";
        }
        Set<String> entitys = GroupStandardUtils.getFormmeta(entityNumber);
        entitys.add(entityNumber);
        if (entitys.contains("bd_supplier")) {
            return "bd_supplier";
        }
        if (entitys.contains("bd_customer")) {
            return "bd_customer";
        }
        if (entitys.contains("bd_material")) {
            return "bd_material";
        }
        return null;
    }

    /**
     * Does nothing here; subclasses run the checks from their own validate.
     */
    @Override
    public void validate() {

    }
}
