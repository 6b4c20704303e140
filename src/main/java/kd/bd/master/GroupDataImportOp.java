/*
 * Prepares each batch of imported group rows before the base save runs. It gives rows without a
 * standard a default grouping standard when the import type is "new", fills in the parent group's
 * id, and builds a full name by joining the parent's full name and the row's own name with the
 * long-number delimiter. beforeImportBill first collects parent and standard numbers from all rows
 * and loads the matching stored groups in one query into the fullNames and parentIds caches, keyed
 * by "number_standardNumber". It then passes the rows, in list order, through handleRowData.
 * Neither map is cleared here, so full names recorded for earlier rows or earlier save calls on
 * the same instance stay available.
 */
package kd.bd.master;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.master.util.GroupStandardUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Desc: 分组的数据导入
 */
public class GroupDataImportOp extends BatchImportPlugin {

    public static final String IMPORTTYPE = "importtype";
    public static final String PROP_PARENT = "parent";
    public static final String PROP_FULLNAME = "fullname";
    public static final String JBFLBZ_NUMBER = "JBFLBZ";
    public static final String IMPORTTYPE_NEW = "new";
    // 全称缓存
    private Map<String, String> fullNames = new HashMap<>();
    /**
     * Parent group ids, keyed the same way as fullNames. This map is filled only from groups
     * loaded from the database, never from rows of the import itself.
     */
    private Map<String, Long> parentIds = new HashMap<>();

    @Override
    protected boolean isForceBatch() {
        return super.isForceBatch();
    }

    protected int getBatchImportSize() {
        return 1000;
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // 导入前准备数据
        this.beforeImportBill(rowdatas, logger);
        if (rowdatas.isEmpty()) {
            return null;
        }
        return super.save(rowdatas, logger);
    }

    /**
     * 导入前准备：补充默认分组标准、父级ID及全称
     *
     * @param rowdatas 行数据
     * @param logger   日志
     */
    protected void beforeImportBill(List<ImportBillData> rowdatas, ImportLogger logger) {

        // 准备分组导入数据，采集分组父级数据
        ImportContext ctx = super.ctx;
        String billFormId = ctx.getBillFormId();
        String longNumberDlm = "."; // 默认以"."分隔
        // A blank object is created only to read the entity's property metadata, from which the
        // parent property supplies the delimiter.
        DynamicObjectType dynamicObjectType = BusinessDataServiceHelper.newDynamicObject(billFormId)
                .getDynamicObjectType();
        DynamicProperty property = dynamicObjectType.getProperty(PROP_PARENT);
        GroupProp groupProp = (GroupProp) property;
        // Only a ParentBasedataProp replaces the default "." delimiter; any other GroupProp keeps
        // it.
        if (groupProp instanceof ParentBasedataProp) {
            ParentBasedataProp p = (ParentBasedataProp) groupProp;
            longNumberDlm = p.getLongNumberDLM(); // 使用元数据提供的全编码分割符
        }
        // 获取导入类型
        Map<String, Object> option = ctx.getOption();
        // The import type stays "new" when the option map is missing or empty, or has no
        // importtype entry.
        String importtype = IMPORTTYPE_NEW;
        if (option != null && !option.isEmpty()) {
            Object object = option.get(IMPORTTYPE);
            if (object != null) {
                importtype = object.toString();
            }
        }

        Set<String> parentNumbers = new HashSet<>(rowdatas.size());
        Set<String> standardNumbers = new HashSet<>(rowdatas.size());
        for (ImportBillData rowdata : rowdatas) {
            JSONObject data = rowdata.getData();
            Object standard = data.get("standard");
            if (StringUtils.isBlank(standard)) {
                // Outside "new" imports, a row without a standard contributes neither a standard
                // nor a parent number, and handleRowData later skips it as well.
                if (!IMPORTTYPE_NEW.equals(importtype)) {
                    continue;
                }
                // The default standard id for this form, paired with number JBFLBZ, is written
                // back into the row data so that handleRowData also sees it.
                String standardId = GroupStandardUtils.getDefGroupStandard(billFormId);
                Map<String, String> standardMap = new HashMap<>();
                standardMap.put("id", standardId);
                standardMap.put("number", JBFLBZ_NUMBER);
                standard = standardMap;
                data.put("standard", standardMap);
            }
            String standardNumber = (String) ((Map<String, Object>) standard).get("number");
            standardNumbers.add(standardNumber);
            // 收集父级编码
            Object parent = data.get(PROP_PARENT);
            if (StringUtils.isBlank(parent)) {
                continue;
            }
            String parentNumber = (String) ((Map<String, Object>) parent).get("number");
            if (StringUtils.isBlank(parentNumber)) {
                continue;
            }
            parentNumbers.add(parentNumber);
        }

        // 准备数据 数据库中已存在的分组数据 父级数据
        QFilter qFilterParent = new QFilter("number", "in", parentNumbers);
        QFilter qFilterStandard = new QFilter("standard.number", "in", standardNumbers);
        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache(billFormId,
                "id,number,standard.number,fullname", new QFilter[]{qFilterParent, qFilterStandard});
        for (DynamicObject entity : loadFromCache.values()) {
            ILocaleString fullname = entity.getLocaleString(PROP_FULLNAME);
            String number = entity.getString("number");
            String standardNumber = entity.getDynamicObject("standard").getString("number");
            // The full name is cached in its current-locale value; for example, group 01 under
            // standard JBFLBZ is cached as "01_JBFLBZ".
            fullNames.put(number + '_' + standardNumber, fullname.getLocaleValue());
            parentIds.put(number + '_' + standardNumber, entity.getLong("id"));
        }
        // 准备完成

        Lang lang = RequestContext.get().getLang();
        Iterator<ImportBillData> iterator = rowdatas.iterator();
        // 逐行设置父级ID和全称
        while (iterator.hasNext()) {
            // Each call consumes exactly one row through iterator.next(), so the loop advances one
            // row per call.
            this.handleRowData(logger, iterator, lang.name(), billFormId, longNumberDlm);
        }
    }

    private void handleRowData(ImportLogger logger, Iterator<ImportBillData> iterator, String language, String billFormId,
                               String longNumberDlm) {
        ImportBillData rowdata = iterator.next();
        JSONObject data = rowdata.getData();
        String number = data.getString("number");
        Object fullNameLocale = data.get("name");
        // This is the name entry for the request language, and it is null when the row has no name
        // in that language.
        String fullName = ((Map<String, String>) fullNameLocale).get(language);
        Object standard = data.get("standard");
        if (StringUtils.isBlank(standard)) {
            return;
        }
        String standardNumber = (String) ((Map<String, Object>) standard).get("number");
        Object parent = data.get(PROP_PARENT);
        // 若无父级，自身名称即全称
        if (StringUtils.isBlank(parent)) {
            data.put(PROP_FULLNAME, fullName);
            fullNames.put(number + '_' + standardNumber, fullName);
            return;
        }
        Map<String, String> parentMap = (Map<String, String>) parent;
        String parentNumber = parentMap.get("number");
        // 有父级但无父级编码，自身名称即全称
        if (StringUtils.isBlank(parentNumber)) {
            data.put(PROP_FULLNAME, fullName);
            fullNames.put(number + '_' + standardNumber, fullName);
            return;
        }

        // The parent is looked up under the child's own standard number, so it matches only within
        // the same standard.
        String key = parentNumber + '_' + standardNumber;
        // 设置父级ID
        Long parentId = parentIds.get(key);
        // The id is set only when the parent was loaded from the database; a parent known only
        // from rows of this import gets no id here.
        if (StringUtils.isNotBlank(parentId)){
            parentMap.put("id", parentId.toString());
        }

        // 存在父级全称，拼接全称
        String parentFullName = fullNames.get(key);
        // Falls back to the row's own name when the parent has no known full name, for example
        // when it is neither stored nor imported earlier in the batch, or when the row has no
        // name in the request language.
        if (StringUtils.isBlank(parentFullName) || fullName == null) {
            data.put(PROP_FULLNAME, fullName);
            fullNames.put(number + '_' + standardNumber, fullName);
            return;
        }
        // For example, parent full name "Raw", delimiter "." and name "Steel" give "Raw.Steel".
        // That result is cached so a later child row in the list can extend it.
        fullName = parentFullName + longNumberDlm + fullName;
        data.put(PROP_FULLNAME, fullName);
        fullNames.put(number + '_' + standardNumber, fullName);
    }
}
