/*
 * Resolves classification-standard data for materials, customers and suppliers. It maps a form to
 * its master data type by walking form inheritance and finds that type's basic standard by number
 * JBFLBZ. It also gathers an organization's ancestors to decide which enabled standards that
 * organization may use. getGroupStandard builds on getGroupOrgId, and getDefGroupStandard builds
 * on getMasterDataNumber. Lookups read entity metadata or the business data cache.
 */
package kd.bd.master.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 分类标准工具类：主数据类型、基本分类标准、组织可用的分类标准及上级组织
 */
public class GroupStandardUtils {

    /** 主数据类型：物料、客户、供应商 */
    private static final String[] MASTER_DATA_NUMBERS = {"bd_material", "bd_customer", "bd_supplier"};

    /** 基本分类标准编码 */
    private static final String JBFLBZ_NUMBER = "JBFLBZ";

    /**
     * 获取数据id：数据包取其主键，Long 原样返回，其他（含 null）返回 0
     *
     * @param object 数据包或id
     * @return 数据id
     */
    public static Long getDataByType(Object object) {
        // Any other type, including null or a text id, yields 0. A DynamicObject whose pk is not a
        // Long throws ClassCastException at the cast.
        Long dataId = 0L;
        if (object instanceof DynamicObject) {
            DynamicObject dynamicObject = (DynamicObject) object;
            dataId = (Long) dynamicObject.getPkValue();
        } else if (object instanceof Long) {
            dataId = (Long) object;
        }
        return dataId;
    }

    /**
     * 获取表单对应的主数据类型：主数据表单、其分类表单或扩展它们的表单
     *
     * @param form 表单标识，如 bd_customergroup
     * @return bd_material、bd_customer 或 bd_supplier，都不是时返回 null
     */
    public static String getMasterDataNumber(String form) {
        // The form itself joins its ancestors, so bd_customer or bd_customergroup match directly.
        // Types are tried in the order material, customer, supplier, and the first match wins.
        Set<String> forms = getFormmeta(form);
        forms.add(form);
        for (String masterDataNumber : MASTER_DATA_NUMBERS) {
            if (forms.contains(masterDataNumber) || forms.contains(masterDataNumber + "group")) {
                return masterDataNumber;
            }
        }
        return null;
    }

    /**
     * 获取表单继承的所有表单（沿扩展关系逐级向上）
     *
     * @param form 表单标识
     * @return 继承的表单标识集合（可修改），不含表单自身
     */
    public static Set<String> getFormmeta(String form) {
        Set<String> forms = new HashSet<>();
        String extendsName = EntityMetadataCache.getDataEntityType(form).getExtendsName();
        // Each step reads the parent form's metadata until a form declares no extends name.
        while (extendsName != null) {
            forms.add(extendsName);
            extendsName = EntityMetadataCache.getDataEntityType(extendsName).getExtendsName();
        }
        return forms;
    }

    /**
     * 获取表单所属主数据类型的基本分类标准（编码 JBFLBZ）
     *
     * @param form 主数据表单或分类表单标识
     * @return 基本分类标准id（文本）
     */
    public static String getDefGroupStandard(String form) {
        String masterDataNumber = getMasterDataNumber(form);
        // The standard entity name is derived from the type; for example, bd_customer gives
        // bd_customergroupstandard. Its id is returned as text.
        DynamicObject standard = BusinessDataServiceHelper.loadSingleFromCache(masterDataNumber + "groupstandard", "id",
                new QFilter[]{new QFilter("number", "=", JBFLBZ_NUMBER)});
        return standard.getPkValue().toString();
    }

    /**
     * 获取可使用其分类的组织：给定组织及其所有上级组织（按 bos_org.parent 逐级向上）
     *
     * @param masterDataNumber 主数据类型
     * @param orgIds 组织id
     * @return 组织id集合（可修改）
     */
    public static Set<Long> getGroupOrgId(String masterDataNumber, Set<Long> orgIds) {
        // Example: orgs {10}, where 10's parent is 5 and 5's parent is 1, which has none. The walk
        // gives {10, 5, 1} after three rounds.
        Set<Long> orgs = new HashSet<>(orgIds);
        Set<Long> currentIds = new HashSet<>(orgIds);
        // Each round loads only the parents found in the previous round, and the loop stops when a
        // round finds none new.
        while (!currentIds.isEmpty()) {
            Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id,parent",
                    new QFilter[]{new QFilter("id", "in", currentIds)});
            currentIds = new HashSet<>();
            for (DynamicObject org : orgMap.values()) {
                long parentId = org.getLong("parent");
                // 已收集过的上级不再查询
                if (parentId != 0L && orgs.add(parentId)) {
                    currentIds.add(parentId);
                }
            }
        }
        return orgs;
    }

    /**
     * 获取组织可用的已启用分类标准：由该组织（flag 为 true 时含其上级组织）创建的分类标准；
     * 未设置创建组织的分类标准（预置的基本分类标准）所有组织可用
     *
     * @param masterDataNumber 主数据类型
     * @param orgId 组织id
     * @param flag 是否包含上级组织创建的分类标准
     * @return 分类标准id集合
     */
    public static Set<Long> getGroupStandard(String masterDataNumber, Long orgId, boolean flag) {
        // Without flag only the given organization counts, and the parent walk is skipped.
        Set<Long> orgIds = new HashSet<>(1);
        orgIds.add(orgId);
        if (flag) {
            orgIds = getGroupOrgId(masterDataNumber, orgIds);
        }
        // Every enabled standard of the type is loaded and then filtered in memory.
        Map<Object, DynamicObject> standards = BusinessDataServiceHelper.loadFromCache(masterDataNumber + "groupstandard",
                "id,createorg", new QFilter[]{new QFilter("enable", "=", "1")});
        Set<Long> standardIds = new HashSet<>(standards.size());
        for (DynamicObject standard : standards.values()) {
            long createOrgId = standard.getLong("createorg");
            // A zero create org marks a standard that every organization may use.
            if (createOrgId == 0L || orgIds.contains(createOrgId)) {
                standardIds.add(standard.getLong("id"));
            }
        }
        return standardIds;
    }
}
