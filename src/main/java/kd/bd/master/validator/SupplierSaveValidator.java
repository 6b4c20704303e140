/*
 * Extends the shared customer and supplier save checks with supplier-specific ones, run in a fixed
 * order after the inherited validate(). It checks internal companies only when the application
 * parameter enableinternalcompany is true, applies checkDefault to each record, then splits the
 * batch into natural-person and other suppliers, checks each group through MasterCheckHelper with
 * a SupplierCheckService, and turns the combined error objects into localized messages. Group
 * validity, new group checks and tax certificates are checked last.
 */
package kd.bd.master.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.master.enums.PartnerType;
import kd.bd.master.helper.MasterCheckHelper;
import kd.bd.master.helper.MasterDataHelper;
import kd.bd.master.service.SupplierCheckService;
import kd.bd.master.vo.ErrorVo;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;

/**
 * 供应商保存校验器
 *
 */
public class SupplierSaveValidator extends CustomerAndSupplierSaveValidator {
    @Override
    public void validate() {
        // Inherited checks run first, before any supplier-specific rule.
        super.validate();

        // Counts records that have an internal company set; the count is passed to
        // checkInternalCompany along with the whole batch.
        Long num = Arrays.asList(this.dataEntities).stream()
                .filter(de -> de.getDataEntity().getDynamicObject("internal_company") != null).count();
        Map<String, Object> paramMap = MasterDataHelper.loadAppParameterFromCache("15");
        // The parameter is read as text and parsed, so only a value whose string form is "true" in
        // any letter case turns the check on; a missing or empty map leaves it off.
        if (paramMap != null && !paramMap.isEmpty() && paramMap.get("enableinternalcompany") != null
                && Boolean.parseBoolean(paramMap.get("enableinternalcompany").toString())) {
            // 启用内部公司参数时校验内部公司
            checkInternalCompany(this.dataEntities, num, "bd_supplier");
        }

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            checkDefault(dataEntity);
        }

        // 校验自然人数据
        List<ExtendedDataEntity> persons = Arrays.asList(this.dataEntities).stream()
                .filter(ex -> PartnerType.PERSON.getValue().equals(ex.getDataEntity().getString("type"))).collect(Collectors.toList());
        // The two filters are complementary, so every record lands in exactly one group; a record
        // whose type is null goes to the non-person group.
        List<ErrorVo> personErrors = new MasterCheckHelper(new SupplierCheckService()).checkPersonData(persons,
                this.getOperateKey());
        // 校验非自然人数据
        List<ExtendedDataEntity> otherPersons = Arrays.asList(this.dataEntities).stream()
                .filter(ex -> !PartnerType.PERSON.getValue().equals(ex.getDataEntity().getString("type"))).collect(Collectors.toList());
        List<ErrorVo> otherPersonerrors = new MasterCheckHelper(new SupplierCheckService()).checkOtherData(otherPersons,
                this.getOperateKey());
        // Both error lists are merged before reporting; an empty merge adds no messages.
        List<ErrorVo> errors = new ArrayList<>(personErrors.size() + otherPersonerrors.size());
        errors.addAll(personErrors);
        errors.addAll(otherPersonerrors);
        if (errors.size() > 0) {
            // 输出供应商异常信息
            this.getSupplierErrorMSg(errors);
        }
        // 校验供应商分组
        Set<Long> groupIds = this.checkGroupEffective(this.dataEntities);
        // Takes the group ids returned by checkGroupEffective, so it must run after that call.
        this.checkGroupNew(this.dataEntities, groupIds);
        this.checkTaxCertificate();
    }

    /**
     * 输出供应商异常信息
     */
    private void getSupplierErrorMSg(List<ErrorVo> errors) {
        // Maps each error kind to its message; save and submit have separate variants for
        // duplicate number, duplicate name and duplicate name with ID card.
        ExtendedDataEntity dataEntity = null;
        for (ErrorVo ex : errors) {
            dataEntity = ex.getExtendedDataEntity();
            switch (ex.getUniquenessError()) {
                case ORGNOEXIST:
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("创建组织不允许为空。", "SupplierSaveValidator_7",
                            "bd-master-opplugin"));
                    break;
                case ORGNUMBEREXIT:
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("同一个创建组织下存在相同编码的供应商，禁止保存。", "SupplierSaveValidator_8",
                            "bd-master-opplugin"));
                    break;
                case ORGNAMEEXIT:
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("同一个创建组织下存在相同名称的供应商，禁止保存。", "SupplierSaveValidator_9",
                            "bd-master-opplugin"));
                    break;
                case NAMEANDIDCARDEXIT:
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("存在名称和身份证号相同的供应商，禁止保存。", "SupplierSaveValidator_10",
                            "bd-master-opplugin"));
                    break;
                case ORGNUMBEREXITSUMBIT:
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("同一个创建组织下存在相同编码的供应商，禁止提交。", "SupplierSaveValidator_11",
                            "bd-master-opplugin"));
                    break;
                case ORGNAMEEXITSUMBIT:
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("同一个创建组织下存在相同名称的供应商，禁止提交。", "SupplierSaveValidator_12",
                            "bd-master-opplugin"));
                    break;
                case NAMEANDIDCARDEXITSUMBIT:
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("存在名称和身份证号相同的供应商，禁止提交。", "SupplierSaveValidator_13",
                            "bd-master-opplugin"));
                    break;
                case IDCARDNOEXIST:
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写工商信息中的身份证号。", "CustomerAndSupplierSaveValidator_6",
                            "bd-master-opplugin"));
                    break;
                // Kinds not listed here add no message.
                default:
                    break;
            }
        }
    }
}
