/*
 * Turns template materials named on material release bill entries into new formal materials. Each
 * entry's template is copied field by field, then overridden by the entry's name, model, base
 * unit, type and group, and given a number, control strategy and creator. All new materials then
 * go through one save operation. The returned map from entry id to number matches the shape
 * TemplateMaterialUtil.getUpdateCondition takes for the write-back.
 */
package kd.bd.master.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.master.vo.MaterialReleaseBillVo;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 模版物料：按物料发放单生成正式物料
 */
public class TemplateMaterialHelper {

    /** 物料基本分类标准 */
    private static final long MATERIAL_BASE_STANDARD_ID = 730148448254487552L;

    /** 不从模版物料复制的字段：主键、编码、内码、数据状态由正式物料自己生成 */
    private static final Set<String> NOT_COPY_FIELDS = new HashSet<>(Arrays.asList("id", "number", "masterid",
            "status"));

    /** 不从模版物料分录复制的字段 */
    private static final Set<String> NOT_COPY_ENTRY_FIELDS = new HashSet<>(Arrays.asList("id", "seq"));

    /**
     * 按发放单分录的模版物料生成正式物料：复制模版物料的字段和分录，再用分录的物料名称、规格型号、
     * 基本单位（与模版物料不同时不保留模版物料的单位换算分录）、物料类型、分类覆盖；
     * 编码取分录的申请编码，没有时生成新编码；管控策略取单据的管控策略，创建人为申请人。
     * 正式物料通过物料保存操作保存，保存失败时抛出异常，异常信息为失败原因。
     * 正式物料编码按分录id返回，由调用方（发放单审核插件）写入分录。
     *
     * @param bills       发放单（管控策略、申请人、含模版物料的分录）
     * @param templateIds 模版物料id
     * @return 分录id -> 正式物料编码
     */
    public Map<String, String> createMaterialAndStrategyData(List<MaterialReleaseBillVo> bills, Set<Long> templateIds) {
        Map<String, String> numberMap = new HashMap<>(16);
        // With no template ids nothing is loaded or saved, even if bills have entries.
        if (templateIds.isEmpty()) {
            return numberMap;
        }
        // Templates are loaded once for all bills, keyed by id.
        Map<Object, DynamicObject> templates = BusinessDataServiceHelper.loadFromCache("bd_material",
                new QFilter[]{new QFilter("id", "in", templateIds)});

        List<DynamicObject> materials = new ArrayList<>(16);
        for (MaterialReleaseBillVo bill : bills) {
            for (DynamicObject row : bill.getDatas()) {
                DynamicObject template = templates.get(row.getLong("templatematerial"));
                DynamicObject material = copyTemplate(template);
                setRowValues(material, row);

                String number = row.getString("applynumber");
                // A blank apply number is replaced by a newly generated long id from the ORM, in
                // text form.
                if (StringUtils.isBlank(number)) {
                    number = String.valueOf(ORM.create().genLongId("bd_material"));
                }
                material.set("number", number);
                material.set("ctrlstrategy", bill.getCtrlstrategy());
                material.set("creator", Long.valueOf(bill.getProposer()));
                materials.add(material);

                // The entry's pk in text form is the key, mapped to the same number set on the
                // material.
                numberMap.put(String.valueOf(row.getPkValue()), number);
            }
        }

        // All materials from every bill are saved in a single operation. If it reports failure, an
        // exception is thrown and no numbers are returned.
        OperationResult result = OperationServiceHelper.executeOperate("save", "bd_material",
                materials.toArray(new DynamicObject[0]), OperateOption.create());
        if (!result.isSuccess()) {
            StringBuilder reasons = new StringBuilder();
            // Every error or validation message is joined, one per line, into the exception text.
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                if (reasons.length() > 0) {
                    reasons.append('\n');
                }
                reasons.append(info.getMessage());
            }
            throw new KDBizException(String.format(ResManager.loadKDString("生成正式物料失败：%s",
                    "TemplateMaterialHelper_0", "bd-master-opplugin"), reasons));
        }
        return numberMap;
    }

    /**
     * 新物料，复制模版物料的字段和分录行。
     */
    private static DynamicObject copyTemplate(DynamicObject template) {
        DynamicObject material = BusinessDataServiceHelper.newDynamicObject("bd_material");
        // The template's own properties are walked, skipping id, number, masterid and status so
        // the new material gets its own.
        for (IDataEntityProperty prop : template.getDataEntityType().getProperties()) {
            if (NOT_COPY_FIELDS.contains(prop.getName())) {
                continue;
            }
            Object value = template.get(prop);
            // Entry collections are copied row by row into new rows of the new material, leaving
            // out each row's id and seq.
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = material.getDynamicObjectCollection(prop.getName());
                for (DynamicObject templateRow : (DynamicObjectCollection) value) {
                    DynamicObject newRow = rows.addNew();
                    for (IDataEntityProperty rowProp : templateRow.getDataEntityType().getProperties()) {
                        if (!NOT_COPY_ENTRY_FIELDS.contains(rowProp.getName())) {
                            newRow.set(rowProp.getName(), templateRow.get(rowProp));
                        }
                    }
                }
            } else {
                material.set(prop.getName(), value);
            }
        }
        return material;
    }

    /**
     * 分录填写的物料名称、规格型号、基本单位、物料类型、分类覆盖模版物料的值；分类同时写入基本分类标准的分类。
     */
    private static void setRowValues(DynamicObject material, DynamicObject row) {
        // Blank entry values leave the template's value in place.
        if (StringUtils.isNotBlank(row.getString("materialname"))) {
            material.set("name", row.getString("materialname"));
        }
        if (StringUtils.isNotBlank(row.getString("modelnum"))) {
            material.set("modelnum", row.getString("modelnum"));
        }
        // 基本单位与模版物料不同时，模版物料对其基本单位的换算关系不再适用，不保留
        if (row.getLong("baseunit") != 0L && row.getLong("baseunit") != material.getLong("baseunit")) {
            // This happens only when the entry's base unit is non-zero and differs from the
            // template's. An equal base unit keeps the copied unit rows.
            material.set("baseunit", row.getLong("baseunit"));
            material.getDynamicObjectCollection("entryentity").clear();
        }
        if (StringUtils.isNotBlank(row.getString("materialtype"))) {
            material.set("materialtype", row.getString("materialtype"));
        }
        long groupId = row.getLong("group");
        // Without a group on the entry, the template's group and classification rows stay as
        // copied.
        if (groupId == 0L) {
            return;
        }
        material.set("group", groupId);
        DynamicObjectCollection standards = material.getDynamicObjectCollection("entry_groupstandard");
        DynamicObject baseStandard = null;
        // The copied rows are searched for the basic classification standard, and a row is added
        // when none exists. Either way, the material ends with that standard pointing at the
        // entry's group.
        for (DynamicObject standard : standards) {
            if (MATERIAL_BASE_STANDARD_ID == standard.getLong("standardid")) {
                baseStandard = standard;
                break;
            }
        }
        if (baseStandard == null) {
            baseStandard = standards.addNew();
            baseStandard.set("standardid", MATERIAL_BASE_STANDARD_ID);
        }
        baseStandard.set("groupid", groupId);
    }
}
