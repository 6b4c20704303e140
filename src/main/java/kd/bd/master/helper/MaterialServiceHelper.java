/*
 * Supports material save plugins in three ways: it rebuilds the multi-unit detail rows from a
 * material's base unit and unit entry, checks that conversion numerators and denominators fit each
 * unit's precision, and compares materials being saved with their stored copies to sort ids by
 * kind of change. The id sets filled by dataModifyVerification feed the reference checks. Those
 * checks ask the platform reference service about each id and turn every referenced material into
 * an ErrorEntity with a localized message. Ids are matched as text via String.valueOf, so keys of
 * differing object types still meet. The class itself holds only constants.
 */
package kd.bd.master.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bd.master.vo.ErrorEntity;
import kd.bd.master.vo.MaterialReturnVo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.RefCheckServiceHelper;

/**
 * 物料服务：多计量单位明细、换算率精度及物料修改的引用校验
 */
public class MaterialServiceHelper {

    /** 固定换算 */
    private static final String CONVERTTYPE_FIXED = "1";

    /** 应用参数：计量单位精度控制 */
    private static final String PARAM_UNITPRECISION = "unitprecision";

    /**
     * 重建物料的多计量单位明细：基本单位一行（固定换算，1/1），计量单位分录每行一行（单位、换算类型、换算分子分母）。
     * 新明细放入units，物料id放入deleteIds，由调用方先删除这些物料原有的明细，再保存units。
     *
     * @param map       操作上下文参数（保存插件的共享参数，重建明细不需要读取）
     * @param units     收集新的多计量单位明细
     * @param deleteIds 收集需要删除原有明细的物料id
     * @param material  物料
     */
    public static void updateMaterialUnit(Map<String, Object> map, List<DynamicObject> units, List<Object> deleteIds,
            DynamicObject material) {
        Object materialId = material.getPkValue();
        // The id is added before any row is built, so even a material with no base unit and no
        // unit rows has its old detail listed for deletion.
        deleteIds.add(materialId);

        // 基本单位：固定换算，换算率1/1
        long baseunitId = material.getLong("baseunit");
        // A zero base unit means none is set, and no base-unit detail row is produced.
        if (baseunitId != 0L) {
            units.add(newMultiMeasureUnit(materialId, baseunitId, CONVERTTYPE_FIXED, BigDecimal.ONE, BigDecimal.ONE));
        }

        // 计量单位分录：没有单位的空行不生成明细
        for (DynamicObject row : material.getDynamicObjectCollection("entryentity")) {
            long measureunitId = row.getLong("measureunitid");
            if (measureunitId == 0L) {
                continue;
            }
            // Entry rows keep the conversion type, numerator and denominator as entered, whereas
            // the base unit row is always fixed at 1/1.
            units.add(newMultiMeasureUnit(materialId, measureunitId, row.getString("converttype"),
                    row.getBigDecimal("numerator"), row.getBigDecimal("denominator")));
        }
    }

    /**
     * Builds one unsaved bd_multimeasureunit object. It is only collected into units, and saving
     * is left to the caller.
     */
    private static DynamicObject newMultiMeasureUnit(Object materialId, Object measureunitId, String converttype,
            BigDecimal numerator, BigDecimal denominator) {
        DynamicObject unit = BusinessDataServiceHelper.newDynamicObject("bd_multimeasureunit");
        unit.set("materialid", materialId);
        unit.set("measureunitid", measureunitId);
        unit.set("converttype", converttype);
        unit.set("numerator", numerator);
        unit.set("denominator", denominator);
        return unit;
    }

    /**
     * 取物料计量单位分录中与基本单位为固定换算的单位。
     *
     * @param material 物料
     * @return 单位id的集合（可修改）
     */
    public Set<Long> getFixedonversionList(DynamicObject material) {
        // Only rows with a unit set and conversion type "1" are collected. Duplicate units
        // collapse in the set, the base unit is not included, and a material with no entry rows
        // yields an empty set.
        Set<Long> unitIds = new HashSet<>();
        for (DynamicObject row : material.getDynamicObjectCollection("entryentity")) {
            long unitId = row.getLong("measureunitid");
            if (unitId != 0L && CONVERTTYPE_FIXED.equals(row.getString("converttype"))) {
                unitIds.add(unitId);
            }
        }
        return unitIds;
    }

    /**
     * 应用参数“计量单位精度控制”是否开启。
     *
     * @return 参数值为true或1时开启，未设置时关闭
     */
    public static boolean getPrecisionProperty() {
        // Reads the unitprecision application parameter through MasterDataHelper.isSwitchOn.
        return MasterDataHelper.isSwitchOn(PARAM_UNITPRECISION);
    }

    /**
     * 校验计量单位分录的换算分子、分母的小数位数不超过该单位的精度。
     *
     * @param dataEntity 物料
     * @return 每个超出精度的换算关系一条提示
     */
    public List<String> checkUnitconvertPrecision(ExtendedDataEntity dataEntity) {
        List<String> errormsgs = new ArrayList<>();
        DynamicObjectCollection rows = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
        // An index loop is used because the 1-based row number (i + 1) goes into the message.
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            DynamicObject measureunit = row.getDynamicObject("measureunitid");
            // Rows with no unit selected are skipped, since there is no precision to compare
            // against.
            if (measureunit == null) {
                continue;
            }
            int precision = measureunit.getInt("precision");
            // Example with precision 2: numerator 1.500 strips to 1.5 with scale 1 and passes,
            // while 0.125 has scale 3 and adds a message. A row gets one message even when both
            // values exceed the precision.
            if (getScale(row.getBigDecimal("numerator")) > precision
                    || getScale(row.getBigDecimal("denominator")) > precision) {
                errormsgs.add(String.format(ResManager.loadKDString(
                        "计量单位分录第%1$s行：单位“%2$s”换算率的分子或分母小数位数超过单位精度%3$s。",
                        "MaterialServiceHelper_0", "bd-master-opplugin"),
                        i + 1, measureunit.getString("name"), precision));
            }
        }
        return errormsgs;
    }

    /**
     * 有效小数位数（去掉末尾的0），没有值时为0。
     */
    private static int getScale(BigDecimal value) {
        if (value == null) {
            return 0;
        }
        // stripTrailingZeros can give a negative scale (1200 becomes 1.2E+3 with scale -2), so
        // Math.max clamps it to 0 and whole numbers count as having no decimals.
        return Math.max(value.stripTrailingZeros().scale(), 0);
    }

    /**
     * 比较库中的物料与正在保存的物料，按修改内容归集物料id：计量单位（基本单位或计量单位分录的单位、换算类型、换算率）、
     * 配置属性、套件、物料类型、启用辅助属性。
     *
     * @param ids      已保存过的物料id
     * @param entities 正在保存的物料
     * @return 按修改内容归集的物料id
     */
    public MaterialReturnVo dataModifyVerification(Set<Object> ids, ExtendedDataEntity[] entities) {
        MaterialReturnVo materialReturnVo = new MaterialReturnVo();
        // With no previously saved ids there is nothing to compare, so all five sets come back
        // empty without a query.
        if (ids.isEmpty()) {
            return materialReturnVo;
        }
        Map<Object, DynamicObject> dbMaterials = BusinessDataServiceHelper.loadFromCache("bd_material",
                "id,baseunit,entryentity,configproperties,suite,materialtype,isuseauxpty",
                new QFilter[]{new QFilter("id", "in", ids)});
        // The map is rekeyed by text so the lookup below matches whatever object type the pk has.
        Map<String, DynamicObject> dbMaterialMap = new HashMap<>(dbMaterials.size());
        for (DynamicObject dbMaterial : dbMaterials.values()) {
            dbMaterialMap.put(String.valueOf(dbMaterial.getPkValue()), dbMaterial);
        }

        for (ExtendedDataEntity entity : entities) {
            DynamicObject material = entity.getDataEntity();
            Object materialId = material.getPkValue();
            DynamicObject dbMaterial = dbMaterialMap.get(String.valueOf(materialId));
            // Materials not found in storage are skipped and never appear in any set.
            if (dbMaterial == null) {
                continue;
            }
            // A changed base unit, or any difference in the sorted row keys, marks the unit as
            // changed. Reordering rows alone does not.
            if (material.getLong("baseunit") != dbMaterial.getLong("baseunit")
                    || !getUnitKeys(material).equals(getUnitKeys(dbMaterial))) {
                materialReturnVo.getMaterialIds().add(materialId);
            }
            // Each kind of change is tested on its own, so one material can land in several sets.
            if (!Objects.equals(material.getString("configproperties"), dbMaterial.getString("configproperties"))) {
                materialReturnVo.getConfiguredcodeMaterialIds().add(materialId);
            }
            if (material.getBoolean("suite") != dbMaterial.getBoolean("suite")) {
                materialReturnVo.getSuitChangeMaterialIds().add(materialId);
            }
            if (!Objects.equals(material.getString("materialtype"), dbMaterial.getString("materialtype"))) {
                materialReturnVo.getMaterialTypeIds().add(materialId);
            }
            if (material.getBoolean("isuseauxpty") != dbMaterial.getBoolean("isuseauxpty")) {
                materialReturnVo.getIsuseauxptyChangeMaterialIds().add(materialId);
            }
        }
        return materialReturnVo;
    }

    /**
     * 计量单位分录每行的单位、换算类型、换算分子、分母，与行序无关。
     */
    private static List<String> getUnitKeys(DynamicObject material) {
        // Each row becomes unitId|convertType|numerator|denominator. For example, unit 5, type 1,
        // numerator 2.50 and denominator 1 give "5|1|2.5|1", so 2.5 and 2.50 compare equal.
        List<String> keys = new ArrayList<>();
        for (DynamicObject row : material.getDynamicObjectCollection("entryentity")) {
            keys.add(row.getLong("measureunitid") + "|" + row.getString("converttype") + "|"
                    + toPlain(row.getBigDecimal("numerator")) + "|" + toPlain(row.getBigDecimal("denominator")));
        }
        // Natural-order sorting makes the list comparison independent of row order, while
        // duplicate rows still count separately.
        keys.sort(null);
        return keys;
    }

    private static String toPlain(BigDecimal value) {
        // Null becomes an empty string, so two missing values compare equal to each other but not
        // to zero.
        return value == null ? "" : value.stripTrailingZeros().toPlainString();
    }

    /**
     * 计量单位有修改的物料，被其他数据引用时不允许修改。
     *
     * @param ids            计量单位有修改的物料id
     * @param entities       正在保存的物料
     * @param entityNumber   物料实体
     * @param ignoreEntities 不校验引用的实体
     * @return 被引用物料的错误信息
     */
    public List<ErrorEntity> checkReferences(Set<Object> ids, ExtendedDataEntity[] entities, String entityNumber,
            List<String> ignoreEntities) {
        // The message holds one %s, which buildErrors fills with the referencing entity for each
        // referenced material.
        return buildErrors(checkRefs(entityNumber, ids, ignoreEntities), entities,
                ResManager.loadKDString("物料已被%s引用，不允许修改计量单位。", "MaterialServiceHelper_1",
                        "bd-master-opplugin"));
    }

    /**
     * 配置属性有修改的物料，被所列实体的数据引用时不允许修改；其他实体的引用不计。
     *
     * @param ids           配置属性有修改的物料id
     * @param entities      正在保存的物料
     * @param entityNumber  物料实体
     * @param checkEntities 需要校验引用的实体
     * @return 被引用物料的错误信息
     */
    public List<ErrorEntity> checkConfiguredcodeReferences(Set<Object> ids, ExtendedDataEntity[] entities,
            String entityNumber, List<String> checkEntities) {
        // Empty input returns before the query over every business object below.
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        // 除所列实体外的业务对象都不校验
        List<String> ignoreEntities = new ArrayList<>();
        // Every business object number is listed unfiltered, and those not in checkEntities go to
        // the ignore list. This turns an allow list into the exclusion list the reference service
        // takes, so an empty checkEntities ignores every entity.
        for (DynamicObject entityObject : QueryServiceHelper.query("bos_entityobject", "number", new QFilter[0])) {
            String number = entityObject.getString("number");
            if (!checkEntities.contains(number)) {
                ignoreEntities.add(number);
            }
        }
        return buildErrors(checkRefs(entityNumber, ids, ignoreEntities), entities,
                ResManager.loadKDString("物料已被%s引用，不允许修改配置属性。", "MaterialServiceHelper_2",
                        "bd-master-opplugin"));
    }

    /**
     * 套件标识或物料类型有修改的物料，被其他数据引用时不允许修改。
     *
     * @param suiteIds       套件标识有修改的物料id
     * @param typeIds        物料类型有修改的物料id
     * @param entities       正在保存的物料
     * @param entityNumber   物料实体
     * @param ignoreEntities 不校验引用的实体
     * @return 被引用物料的错误信息，每项修改一条
     */
    public List<ErrorEntity> checkSuiteReferences(Set<Object> suiteIds, Set<Object> typeIds,
            ExtendedDataEntity[] entities, String entityNumber, List<String> ignoreEntities) {
        // Both id sets go through one reference call, and the union avoids checking twice a
        // material that changed both.
        Set<Object> ids = new HashSet<>(suiteIds);
        ids.addAll(typeIds);
        Map<String, String> refs = checkRefs(entityNumber, ids, ignoreEntities);
        Set<String> suiteIdSet = toStringSet(suiteIds);
        Set<String> typeIdSet = toStringSet(typeIds);
        List<ErrorEntity> errors = new ArrayList<>();
        for (ExtendedDataEntity entity : entities) {
            String materialId = String.valueOf(entity.getDataEntity().getPkValue());
            String refEntity = refs.get(materialId);
            // Materials with no reference found get no error entry.
            if (refEntity == null) {
                continue;
            }
            ErrorEntity error = new ErrorEntity(entity);
            // A material in both sets gets two messages on the same ErrorEntity, both naming the
            // same referencing entity.
            if (suiteIdSet.contains(materialId)) {
                error.getErrmsgs().add(String.format(ResManager.loadKDString("物料已被%s引用，不允许修改套件属性。",
                        "MaterialServiceHelper_3", "bd-master-opplugin"), refEntity));
            }
            if (typeIdSet.contains(materialId)) {
                error.getErrmsgs().add(String.format(ResManager.loadKDString("物料已被%s引用，不允许修改物料类型。",
                        "MaterialServiceHelper_4", "bd-master-opplugin"), refEntity));
            }
            errors.add(error);
        }
        return errors;
    }

    /**
     * 启用辅助属性有修改的物料，被其他数据引用时不允许修改。
     *
     * @param ids            启用辅助属性有修改的物料id
     * @param entities       正在保存的物料
     * @param entityNumber   物料实体
     * @param ignoreEntities 不校验引用的实体
     * @return 被引用物料的错误信息
     */
    public List<ErrorEntity> checkIsuseauxptyReferences(Set<Object> ids, ExtendedDataEntity[] entities,
            String entityNumber, List<String> ignoreEntities) {
        return buildErrors(checkRefs(entityNumber, ids, ignoreEntities), entities,
                ResManager.loadKDString("物料已被%s引用，不允许修改是否启用辅助属性。", "MaterialServiceHelper_5",
                        "bd-master-opplugin"));
    }

    /**
     * 平台引用检查：被引用的物料id（文本） -> 引用它的实体。
     */
    private static Map<String, String> checkRefs(String entityNumber, Set<Object> ids,
            Collection<String> ignoreEntities) {
        Map<String, String> refs = new HashMap<>();
        // Empty ids return without calling the reference service.
        if (ids.isEmpty()) {
            return refs;
        }
        for (Map.Entry<Object, String> ref : RefCheckServiceHelper.checkRefs(entityNumber, ids, ignoreEntities)
                .entrySet()) {
            // Keys are turned into text so callers can match them against String.valueOf of each
            // entity's pk.
            refs.put(String.valueOf(ref.getKey()), ref.getValue());
        }
        return refs;
    }

    /**
     * 被引用的物料各一条错误信息，message中的%s为引用它的实体。
     */
    private static List<ErrorEntity> buildErrors(Map<String, String> refs, ExtendedDataEntity[] entities,
            String message) {
        List<ErrorEntity> errors = new ArrayList<>();
        // The loop walks the entities being saved rather than the map, so errors follow entity
        // order.
        for (ExtendedDataEntity entity : entities) {
            String refEntity = refs.get(String.valueOf(entity.getDataEntity().getPkValue()));
            if (refEntity != null) {
                ErrorEntity error = new ErrorEntity(entity);
                error.getErrmsgs().add(String.format(message, refEntity));
                errors.add(error);
            }
        }
        return errors;
    }

    /**
     * Produces the text form of each id, matching the keys built in checkRefs.
     */
    private static Set<String> toStringSet(Set<Object> ids) {
        Set<String> result = new HashSet<>(ids.size());
        for (Object id : ids) {
            result.add(String.valueOf(id));
        }
        return result;
    }
}
