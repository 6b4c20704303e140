/*
 * Checks materials before they are saved. When the material parameter exists and its references
 * flag is off, unit conversion and reference checks run first. The inherited classification checks
 * follow, then per-record checks on the auxiliary unit, auxiliary property rows and service
 * attributes. Unit and reference results are added with addMessage; the rest are added with
 * addErrorMessage.
 */
package kd.bd.master.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.master.helper.MaterialServiceHelper;
import kd.bd.master.vo.ErrorEntity;
import kd.bd.master.vo.MaterialReturnVo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * @Description 物料保存时，校验逻辑
 */
public class MaterialSaveValidator extends MasterDataSaveValidator {

    /**
     * Primary key text of a record with no id yet. Such records are left out of the reference
     * checks.
     */
    public static final String NEW_NULL_FID = "0";
    private MaterialServiceHelper materialServiceHelper = new MaterialServiceHelper();

    public MaterialSaveValidator() {
        // With this key, getEntitNumber resolves straight to bd_material and getEntitName to
        // material.
        this.setEntityKey("bd_material");
    }

    @Override
    public void validate() {
        // Parameter record with id 1. If it is missing, the conversion checks are skipped.
        DynamicObject param = BusinessDataServiceHelper.loadSingle("bd_materialbgparam",
                new QFilter[]{new QFilter("id", "=", 1L)});
        if (param != null && !param.getBoolean("references")) {
            //释义1.校验换算率设置是否正确
            try (TraceSpan ts = Tracer.create("MaterialSaveValidator", "checkUnitconvert")) {
                checkUnitconvert(dataEntities);
            }
        }

        //检验分类标准
        try (TraceSpan ts = Tracer.create("MaterialSaveValidator", "checkGroupNew")) {
            // Must come before checkGroupNew, which reads the maps this call fills.
            Set<Long> groupIds = this.checkGroupEffective(dataEntities);
            this.checkGroupNew(dataEntities, groupIds);
        }
        //释义 2.校验辅助属性、业务属性、服务属性
        try (TraceSpan ts = Tracer.create("MaterialSaveValidator", "checkAuxptyUnit")) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                checkAuxptyUnit(dataEntity);
                checkAuxPtyEntry(dataEntity);
                DynamicObjectCollection serviceattributes = dataEntity.getDataEntity().getDynamicObjectCollection("serviceattribute");
                if (serviceattributes != null && serviceattributes.size() > 0) {
                    for (DynamicObject dyn : serviceattributes) {
                        DynamicObject basedata = dyn.getDynamicObject("fbasedataid");
                        // A service attribute whose base data entity has a number other than
                        // bd_material fails. Attributes without base data or entity pass, and the
                        // break limits this to one error per record.
                        if (basedata != null && basedata.getDynamicObject("entity") != null && !"bd_material".equals(basedata.getDynamicObject("entity").getString("number"))) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("物料引入的业务属性关联实体类型需要是物料类型", "MaterialSaveValidator_9", "bd-master-opplugin"));
                            break;
                        }
                    }
                }
            }
        }
    }

    private void checkAuxPtyEntry(ExtendedDataEntity dataEntity) {
        DynamicObject material = dataEntity.getDataEntity();
        boolean isUseAuxPty = material.getBoolean("isuseauxpty");
        DynamicObjectCollection auxPtyEntry = material.getDynamicObjectCollection("auxptyentry");
        // Error when auxiliary properties are turned on but no property rows were entered.
        if (isUseAuxPty && auxPtyEntry.isEmpty()) {
            addErrorMessage(dataEntity, ResManager.loadKDString("已启用辅助属性，请填写辅助属性。", "MaterialSaveValidator_8", "bd-master-opplugin"));
        }
    }

    /**
     * 辅助单位不能是基本单位的固定换算存在的换算率中。
     *
     * @param dataEntity
     */
    private void checkAuxptyUnit(ExtendedDataEntity dataEntity) {
        Object auxptyunit = dataEntity.getDataEntity().get("auxptyunit");
        // The unit may be a loaded object or a raw id. Any other form stays 0, which means no
        // auxiliary unit, and the check ends.
        Long auxptyunitId = 0L;
        if (auxptyunit instanceof DynamicObject) {
            auxptyunitId = Long.parseLong(((DynamicObject) auxptyunit).getPkValue().toString());
        } else if (auxptyunit instanceof Long) {
            auxptyunitId = (Long) auxptyunit;
        }
        if (auxptyunitId == 0) {
            return;
        }
        Long baseunitId = 0L;
        Object baseunit = dataEntity.getDataEntity().get("baseunit");
        if (baseunit instanceof DynamicObject) {
            baseunitId = Long.parseLong(((DynamicObject) baseunit).getPkValue().toString());
        } else if (baseunit instanceof Long) {
            baseunitId = (Long) baseunit;
        }
        // The base unit is added to the fixed-conversion units, so an auxiliary unit equal to the
        // base unit also fails. Example: base 10 with fixed {20}; auxiliary unit 10 or 20 fails,
        // 30 passes.
        Set<Long> desmulist = materialServiceHelper.getFixedonversionList(dataEntity.getDataEntity());
        desmulist.add(baseunitId);
        if (desmulist.contains(auxptyunitId)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("辅助单位和基本单位不能存在固定换算关系。", "MaterialSaveValidator_6", "bd-master-opplugin"));
        }
    }

    private void checkUnitconvert(ExtendedDataEntity[] dataEntitys) {
        // Referencing entities skipped by most reference checks. The configured-code check instead
        // uses only bd_configuredcode.
        List<String> ignoreRefEntityIds = new ArrayList<>();
        ignoreRefEntityIds.add("bd_multimeasureunit");
        ignoreRefEntityIds.add("bd_materialgroupdetail");
        List<String> checkRefEntityIds = new ArrayList<>();
        checkRefEntityIds.add("bd_configuredcode");
        boolean isOpenPrecision = MaterialServiceHelper.getPrecisionProperty();
        // Set from the first record's type name and passed to every reference check.
        String entityNumber = "";
        Set<Object> materialIds = new HashSet<>();
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            if (StringUtils.isBlank(entityNumber)) {
                entityNumber = dataEntity.getDataEntity().getDataEntityType().getName();
            }
            // Only records loaded from the database with a non-blank id other than "0" are
            // collected. New records cannot be referenced yet.
            if (dataEntity.getDataEntity().getDataEntityState().getFromDatabase()) {
                Object materialId = dataEntity.getDataEntity().getPkValue();
                if (!StringUtils.isBlank(materialId) && !NEW_NULL_FID.equals(materialId.toString())) {
                    materialIds.add(materialId);
                    // The precision check runs only when the precision property is on; its
                    // messages go to the same record.
                    if (isOpenPrecision) {
                        List<String> errormsgs = materialServiceHelper.checkUnitconvertPrecision(dataEntity);
                        for (String errormsg : errormsgs) {
                            addMessage(dataEntity, errormsg);
                        }
                    }
                }
            }
        }
        // The returned object holds the id sets that the four reference checks below use.
        MaterialReturnVo materialReturnVo = materialServiceHelper.dataModifyVerification(materialIds, dataEntitys);
        List<ErrorEntity> errors = materialServiceHelper.checkReferences(materialReturnVo.getMaterialIds(), dataEntitys, entityNumber, ignoreRefEntityIds);
        List<ErrorEntity> configuredcodeErrors = materialServiceHelper.checkConfiguredcodeReferences(materialReturnVo.getConfiguredcodeMaterialIds(), dataEntitys, entityNumber, checkRefEntityIds);
        List<ErrorEntity> suiteErrors = materialServiceHelper.checkSuiteReferences(materialReturnVo.getSuitChangeMaterialIds(), materialReturnVo.getMaterialTypeIds(), dataEntitys, entityNumber, ignoreRefEntityIds);
        //释义：校验辅助属性校验是否可以取消
        List<ErrorEntity> IsuseauxptyErrors = materialServiceHelper.checkIsuseauxptyReferences(materialReturnVo.getIsuseauxptyChangeMaterialIds(), dataEntitys, entityNumber, ignoreRefEntityIds);
        // The other lists are merged into the main error list, so all messages are added in one
        // pass.
        if (configuredcodeErrors.size() > 0) {
            errors.addAll(configuredcodeErrors);
        }
        if (suiteErrors.size() > 0) {
            errors.addAll(suiteErrors);
        }
        if (IsuseauxptyErrors.size() > 0) {
            errors.addAll(IsuseauxptyErrors);
        }
        // An error can carry several messages, and each one is added to the record it names.
        for (ErrorEntity error : errors) {
            List<String> errmsgs = error.getErrmsgs();
            for (String errmsg : errmsgs) {
                addMessage(error.getExtendedDataEntity(), errmsg);
            }
        }
    }

}
