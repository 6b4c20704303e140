/*
 * Runs the customer save and submit checks in a fixed order: the internal-company check when the
 * app parameter enables it, then a default-data check per record, then uniqueness checks split by
 * partner type, then the group-validity, latest-group and tax-certificate checks inherited from
 * CustomerAndSupplierSaveValidator. Natural persons and all other records each go through their
 * own MasterCheckHelper method backed by a CustomerCheckService. The two ErrorVo lists are merged
 * and turned into messages in getCustomerErrorMSg. The group ids returned by checkGroupEffective
 * feed checkGroupNew, so those two calls must stay in that order.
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
import kd.bd.master.service.CustomerCheckService;
import kd.bd.master.vo.ErrorVo;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;

public class CustomerSaveValidator extends CustomerAndSupplierSaveValidator {
    @Override
    public void validate() {

        // 是否填写内部公司
        Long num =
            Arrays.asList(dataEntities).stream().filter(de -> de.getDataEntity().getDynamicObject("internal_company") != null).count();
        // Parameters for app "15" come from cache. The internal-company check runs only when the
        // map holds enableinternalcompany and its string form parses as true, so a missing key or
        // a value such as "yes" skips it.
        Map<String, Object> paramMap = MasterDataHelper.loadAppParameterFromCache("15");
        if (paramMap != null && !paramMap.isEmpty() && paramMap.get("enableinternalcompany") != null) {
            if (Boolean.parseBoolean(paramMap.get("enableinternalcompany").toString())) {
                this.checkInternalCompany(dataEntities, num, "bd_customer");
            }
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 检查默认数据
            checkDefault(dataEntity);
        }
        // 区分自然人和非自然人单独校验
        List<ExtendedDataEntity> persons = Arrays.asList(dataEntities).stream()
            .filter(ex -> PartnerType.PERSON.getValue().equals(ex.getDataEntity().getString("type"))).collect(Collectors.toList());
        List<ErrorVo> personErrors = new MasterCheckHelper(new CustomerCheckService()).checkPersonData(persons, getOperateKey());
        List<ExtendedDataEntity> otherPersons = Arrays.asList(dataEntities).stream()
            .filter(ex -> !PartnerType.PERSON.getValue().equals(ex.getDataEntity().getString("type"))).collect(Collectors.toList());
        List<ErrorVo> otherPersonerrors = new MasterCheckHelper(new CustomerCheckService()).checkOtherData(otherPersons, getOperateKey());

        // Sized to the combined count; person errors come first, so their messages are added
        // before the others.
        List<ErrorVo> errors = new ArrayList<ErrorVo>(personErrors.size() + otherPersonerrors.size());
        // 返回信息合并输出
        errors.addAll(personErrors);
        errors.addAll(otherPersonerrors);

        if (errors.size() > 0) {
            getCustomerErrorMSg(errors);
        }

        // 检查分组是否依旧生效
        Set<Long> groupIds = checkGroupEffective(dataEntities);
        // 调用检查是否存在最新分组的接口，并判断是否是最新版的分组
        checkGroupNew(dataEntities, groupIds);
        //检查税务登记资质有效期是否为有效期类型
        checkTaxCertificate();
    }

    /**
     * 根据校验结果输出对应的Msg信息
     * 
     * @param errors
     */
    private void getCustomerErrorMSg(List<ErrorVo> errors) {
        // Each ErrorVo carries its own entity, so a record named by several ErrorVo entries
        // receives several messages.
        ExtendedDataEntity dataEntity = null;

        for (ErrorVo ex : errors) {
            dataEntity = ex.getExtendedDataEntity();
            // Error kinds not listed here fall to default and add no message.
            switch (ex.getUniquenessError()) {
                case ORGNOEXIST:// 创建组织为空

                    addErrorMessage(dataEntity,
                        ResManager.loadKDString("创建组织不允许为空。", "CustomerSaveValidator_9", "bd-master-opplugin"));
                    break;
                case ORGNUMBEREXIT:// 同一个创建组织下存在相同编码的客户

                    addErrorMessage(dataEntity,
                        ResManager.loadKDString("同一个创建组织下存在相同编码的客户，禁止保存。", "CustomerSaveValidator_10", "bd-master-opplugin"));
                    break;
                case ORGNAMEEXIT:// 同一个创建组织下存在相同名称的客户

                    addErrorMessage(dataEntity,
                        ResManager.loadKDString("同一个创建组织下存在相同名称的客户，禁止保存。", "CustomerSaveValidator_11", "bd-master-opplugin"));
                    break;
                // 名称和身份证号重复
                case NAMEANDIDCARDEXIT:
                    addErrorMessage(dataEntity,
                        ResManager.loadKDString("存在名称和身份证号相同的客户，禁止保存。", "CustomerSaveValidator_12", "bd-master-opplugin"));
                    break;
                case ORGNUMBEREXITSUMBIT:// 同一个创建组织下存在相同编码的客户

                    addErrorMessage(dataEntity,
                        ResManager.loadKDString("同一个创建组织下存在相同编码的客户，禁止提交。", "CustomerSaveValidator_13", "bd-master-opplugin"));
                    break;
                case ORGNAMEEXITSUMBIT:// 同一个创建组织下存在相同名称的客户

                    addErrorMessage(dataEntity,
                        ResManager.loadKDString("同一个创建组织下存在相同名称的客户，禁止提交。", "CustomerSaveValidator_14", "bd-master-opplugin"));
                    break;
                // 名称和身份证号重复
                case NAMEANDIDCARDEXITSUMBIT:
                    addErrorMessage(dataEntity,
                        ResManager.loadKDString("存在名称和身份证号相同的客户，禁止提交。", "CustomerSaveValidator_15", "bd-master-opplugin"));
                    break;
                // This case uses the parent save validator's message key rather than one of this
                // class's keys.
                case IDCARDNOEXIST:
                    addErrorMessage(dataEntity,
                        ResManager.loadKDString("请填写工商信息中的身份证号。", "CustomerAndSupplierSaveValidator_6", "bd-master-opplugin"));
                    break;
                default:
                    break;
            }
        }
    }
}
