/*
 * Checks each batch of imported master-data rows and passes only the rows that pass on to the
 * platform save. For each batch, save runs beforeImportBill. That method first runs two bulk
 * queries over all rows: one for group ids keyed by group number and standard number, one for the
 * current status of existing records keyed by number and creator org. It then walks the list with
 * one shared iterator. validateDataStatus and putGroupId remove a failing row from the list and
 * log the reason at the row's start index; rows that pass get their group ids filled in.
 */
package kd.bd.master;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.master.enums.StatusEnum;
import kd.bd.master.util.GroupStandardUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * <p>
 * Title:MasterDataImportOp 基础资料类引入插件
 * </p>
 */
public class MasterDataImportOp extends BatchImportPlugin {

    /**
     * Per-instance logger; it records the import type, the numbers looked up and the resulting
     * status map.
     */
    private final Log log = LogFactory.getLog(MasterDataImportOp.class);

    /**
     * Key of the import context option that holds the import type. Both status steps call toString
     * on it, so a batch without this option throws a NullPointerException.
     */
    public static final String IMPORTTYPE = "importtype";
    /**
     * When the import type equals this value, the lookup of existing records is skipped. No row is
     * then rejected because of an existing record's status.
     */
    public static final String IMPORTTYPE_NEW = "new";

    /**
     * 是否强制使用批量引入。
     */
    @Override
    protected boolean isForceBatch() {
        return super.isForceBatch();
    }

    /**
     * 获取批量引入数据条数。
     */
    protected int getBatchImportSize() {
        // Fixed batch size returned to the base import plugin. It does not depend on row content.
        return 1000;
    }

    /**
     * 保存前先执行引入校验<br>
     * rowdatas 待引入数据 logger 日志对象
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        try (TraceSpan tracespan = Tracer.create("MasterDataImportOp", "beforeImportBill")) {
            // An empty batch returns null without calling super.save, so nothing is checked or
            // saved.
            if (rowdatas.isEmpty()) {
                return null;
            }
            // Checking runs before super.save because it deletes rejected rows from rowdatas in
            // place. super.save then sees only the rows that passed.
            this.beforeImportBill(rowdatas, logger);
        }
        return super.save(rowdatas, logger);
    }

    /**
     * beforeImportBill:导入校验 <br>
     *
     * @param importRowdatas
     * @param logger
     * @see kd.bos.form.plugin.impt.BatchImportPlugin#save(java.util.List,
     * kd.bos.entity.plugin.ImportLogger)
     */
    protected void beforeImportBill(List<ImportBillData> importRowdatas, ImportLogger logger) {
        // Both lookups run over the full list before any row is removed. One query per kind serves
        // the whole batch instead of one query per row.
        Map<String, Long> groupIds = setGroupData(importRowdatas);// 批量查询分组id
        Map<String, String> dataStatusMap = this.queryDataStatusByNumber(importRowdatas);
        // The iterator is passed into validateDataStatus so that it and putGroupId can call remove
        // on the row just returned by next. Each loop pass consumes exactly one row.
        Iterator<ImportBillData> iterator = importRowdatas.iterator();
        try (TraceSpan tracespan = Tracer.create("MasterDataImportOp", "validateDataStatus")) {
            while (iterator.hasNext()) {
                this.validateDataStatus(logger, iterator, dataStatusMap, groupIds);
            }
        }
    }

    /**
     * 设置分类id
     *
     * @param rowdata
     */
    @SuppressWarnings("unchecked")
    private void putGroupId(ImportBillData rowdata, Map<String, Long> groupIds, Iterator<ImportBillData> iterator,
            ImportLogger logger) {
        // 1，从数据包获取数据
        JSONObject data = rowdata.getData();
        // Each entry in this list is a map whose standardid and groupid values are themselves maps
        // carrying a number.
        List<Map<String, Map<String, Object>>> entry_standards =
                (List<Map<String, Map<String, Object>>>)data.get("entry_groupstandard");
        // 2，判断分类标准分录是否为空 ,为空则返回
        if (entry_standards == null || entry_standards.size() <= 0) {
            return;
        }
        // 3，遍历分类标准分录
        for (Map<String, Map<String, Object>> entry_standard : entry_standards) {
            Map<String, Object> standard = entry_standard.get("standardid");
            if (StringUtils.isBlank(standard)) {
                continue;
            }

            // A standard map without a number rejects the whole row, not just this entry. The
            // return is needed because remove may not be called twice for one next.
            if (standard.get("number") == null) {
                int errMsgRowIndex = rowdata.getStartIndex();
                // 分类标准编号列未放出或为空。
                logger.log(errMsgRowIndex, ResManager.loadKDString("引入模版中分类标准.分类标准编码列未放出或为空。",
                    "MasterDataImportOp_3", "bd-master-opplugin")).fail();
                iterator.remove();
                return;
            }
            String standardNumber = standard.get("number").toString();

            Map<String, Object> group = entry_standard.get("groupid");

            if (StringUtils.isBlank(group)) {
                continue;
            }
            // A group map without a number likewise logs a failure, drops the row from the batch
            // and stops checking its remaining entries.
            if (group.get("number") == null) {
                int errMsgRowIndex = rowdata.getStartIndex();
                // 分类编码列未放出或为空。
                logger.log(errMsgRowIndex, ResManager.loadKDString("引入模版中分类.分类编码列未放出或为空。",
                    "MasterDataImportOp_4", "bd-master-opplugin")).fail();
                iterator.remove();
                return;
            }
            String groupNumber = group.get("number").toString();

            if (StringUtils.isBlank(groupNumber)) {
                continue;
            }
            // 4，匹配获取该实体的分组id
            String key = groupNumber + '_' + standardNumber;
            Long groupid = groupIds.get(key);
            // 5，将对应的分类放入实体的分组
            if (StringUtils.isNotBlank(groupid)) {
                group.put("id", groupid);
            }
        }
    }

    /**
     * 获取对应分类，key是: 分类编码 + '_' + 分类标准编码，value 分类id
     * 
     * @param rowdatas
     * @return
     */
    @SuppressWarnings("unchecked")
    private Map<String, Long> setGroupData(List<ImportBillData> rowdatas) {
        ImportContext ctx = super.ctx;
        String billFormId = ctx.getBillFormId();
        // 1，遍历获取引入的分类
        Set<String> groupNumbers = new HashSet<>(rowdatas.size());
        Set<String> standardNumbers = new HashSet<>(rowdatas.size());
        for (ImportBillData rowdata : rowdatas) {
            // 1，从数据包获取数据
            JSONObject data = rowdata.getData();
            List<Map<String, Map<String, String>>> entry_standards =
                    (List<Map<String, Map<String, String>>>)data.get("entry_groupstandard");
            // 2，判断分类标准分录是否为空 ,为空则跳过
            if (entry_standards == null || entry_standards.size() <= 0) {
                continue;
            }
            // 3，收集分类标准编码和分类编码
            for (Map<String, Map<String, String>> entry_standard : entry_standards) {
                Map<String, String> standard = entry_standard.get("standardid");
                if (StringUtils.isBlank(standard)) {
                    continue;
                }
                String standardNumber = standard.get("number");
                // The standard number is collected even when the entry has no group, because it is
                // added before the group check.
                standardNumbers.add(standardNumber);

                Map<String, String> group = entry_standard.get("groupid");
                if (StringUtils.isBlank(group)) {
                    continue;
                }
                String groupNumber = group.get("number");
                if (StringUtils.isBlank(groupNumber)) {
                    continue;
                }
                groupNumbers.add(groupNumber);
            }
        }

        // 5，查询结果
        QFilter qFilterParent = new QFilter("number", "in", groupNumbers);
        QFilter qFilterStandard = new QFilter("standard.number", "in", standardNumbers);
        String masterDataNumber = GroupStandardUtils.getMasterDataNumber(billFormId);
        // The entity name is the master data number from GroupStandardUtils with "group" appended.
        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache(masterDataNumber + "group",
            "id,number,standard.number,fullname", new QFilter[] {qFilterParent, qFilterStandard});
        // 6，遍历取出分组对应的id
        Map<String, Long> groupIds = new HashMap<>(loadFromCache.size());
        for (DynamicObject entity : loadFromCache.values()) {
            String number = entity.getString("number");
            // The standard is read as a referenced object; its number forms the second half of the
            // key.
            String standardNumber = entity.getDynamicObject("standard").getString("number");
            groupIds.put(number + '_' + standardNumber, entity.getLong("id"));
        }
        return groupIds;
    }

    /**
     * 批量获取基础资料状态，减少 orm框架查询循环调用时间。 key是: 单据编码 + 创建组织编码，value 状态
     */
    private Map<String, String> queryDataStatusByNumber(List<ImportBillData> importRowdatas) {
        Map<String, String> statusMap = new HashMap<>(16);
        try (TraceSpan tracespan = Tracer.create("MasterDataImportOp", "queryDataStatusByNumber")) {
            Map<String, Object> importParamMap = this.ctx.getOption();

            String importType = importParamMap.get(IMPORTTYPE).toString();
            List<String> queryNumberList = new LinkedList<>();
            for (ImportBillData importRow : importRowdatas) {
                JSONObject importRowJsonData = importRow.getData();
                String importDataStatus = importRowJsonData.getString("status");
                // An empty status, or the literal text "null", is replaced by the SAVE code in the
                // row data itself. The later check and the save both see this default.
                if (StringUtils.isEmpty(importDataStatus) || "null".equals(importDataStatus)) {
                    importRowJsonData.put("status", StatusEnum.SAVE.getCode());
                    importDataStatus = importRowJsonData.getString("status");
                }

                // A row is looked up only when it is in SAVE status and the import type is not
                // new. Rows with other statuses are rejected later without needing the stored
                // status.
                if (StatusEnum.SAVE.getCode().equals(importDataStatus) && !IMPORTTYPE_NEW.equals(importType)) {
                    queryNumberList.add(importRowJsonData.getString("number"));
                }
            }

            log.info("MasterDataImportOp-importType:" + importType + ",queryNumberList:" + queryNumberList);
            Map<Object, DynamicObject> dynamicObjMap = new HashMap<>(queryNumberList.size());
            // When there are no numbers to look up, no query is issued and the loop below sees an
            // empty map.
            if (queryNumberList.size() > 0) {
                // The query matches on number alone, so records with that number under several
                // creator orgs all come back and get separate keys.
                dynamicObjMap = BusinessDataServiceHelper.loadFromCache(this.ctx.getBillFormId(),
                    "id,number,createorg,status", new QFilter[] {new QFilter("number", "in", queryNumberList)});
            }
            for (DynamicObject dynamicObj : dynamicObjMap.values()) {
                String number = dynamicObj.getString("number");

                DynamicObject createOrg = dynamicObj.getDynamicObject("createorg");
                // A record with no creator org gets an empty org part; for example, number M001
                // gives key M001_. validateDataStatus builds its key the same way from the row's
                // createorg.
                String orgNumber = createOrg == null ? "" : createOrg.getString("number");
                String key = number + "_" + orgNumber;
                String status = dynamicObj.getString("status");
                statusMap.put(key, status);
            }
            log.info("MasterDataImportOp-statusMap:" + statusMap);
        }
        return statusMap;
    }

    private void validateDataStatus(ImportLogger logger, Iterator<ImportBillData> iterator,
        Map<String, String> statusMap, Map<String, Long> groupIds) {
        // Consumes one row per call; the loop in beforeImportBill relies on this to advance.
        ImportBillData importRowData = iterator.next();
        JSONObject importRowJsonData = importRowData.getData();

        Map<String, Object> importParamMap = this.ctx.getOption();

        String importType = importParamMap.get(IMPORTTYPE).toString();

        // 状态为空时默认为暂存
        String importDataStatus = importRowJsonData.getString("status");

        // Repeats the default so the check below holds even for a row that was not defaulted
        // during the status query.
        if (StringUtils.isEmpty(importDataStatus) || "null".equals(importDataStatus)) {
            importRowJsonData.put("status", StatusEnum.SAVE.getCode());
            importDataStatus = importRowJsonData.getString("status");
        }

        // 导入数据，数据状态必须是暂存状态，导入失败。
        if (!StatusEnum.SAVE.getCode().equals(importDataStatus)) {
            int errMsgRowIndex = importRowData.getStartIndex();

            logger.log(errMsgRowIndex,
                ResManager.loadKDString("导入数据，数据状态必须是暂存状态，当前数据不符合要求，引入失败。",
                    "MasterDataImportOp_1", "bd-master-opplugin"))
                .fail();
            iterator.remove();
            return;
        }

        if (StatusEnum.SAVE.getCode().equals(importDataStatus)
            && !IMPORTTYPE_NEW.equals(importType)) {
            String number = importRowJsonData.getString("number");
            JSONObject createOrg = importRowJsonData.getJSONObject("createorg");
            String orgNumber = createOrg == null ? "" : createOrg.getString("number");
            String key = number + "_" + orgNumber;
            // If no status is stored (a new number, or the lookup was skipped), status is null and
            // the row passes. If the stored status is not SAVE, the row is rejected and the
            // message names that status's description.
            String status = statusMap.get(key);
            if (StringUtils.isNotBlank(status) && !StatusEnum.SAVE.getCode().equals(status)) {
                // %s状态下的单据不允许修改。
                int errMsgRowIndex = importRowData.getStartIndex();

                logger.log(errMsgRowIndex,
                    String.format(ResManager.loadKDString("%s状态下的单据不允许修改。",
                        "MasterDataImportOp_2", "bd-master-opplugin"),
                        StatusEnum.getDescByCode(status)))
                    .fail();
                iterator.remove();
                return;
            }
        }
        // Group ids are filled only for rows that passed the status checks. This call may still
        // remove the row.
        putGroupId(importRowData, groupIds, iterator, logger);
    }

}
