/*
 * Blocks deletion of customers in two passes. First, for each customer in the batch, it reloads
 * the customer's business partner and rejects the record if any bos_bizpartneruser row references
 * that partner. Then, once for the whole batch and only when BizpartnerHelper reports reference
 * checking as enabled, BizpartnerHelper checks partner references for all records, and each
 * returned message is attached to the record with the matching primary key. Both passes add errors
 * to the same entities, so one record can carry two messages.
 */
package kd.bd.master.validator;

import java.util.Map;

import kd.bd.master.helper.BizpartnerHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class CustomerDeleteValidator extends AbstractValidator {
    // 商务伙伴实体标识
    public static final String ENTITY_BIZPARTNER = "bd_bizpartner";
    public static final String ENTITY_CUSTOMER = "bd_customer";

    /**
     * Entity whose rows link users to a business partner through its bizpartner field; any
     * matching row blocks deletion.
     */
    private static final String MAINENTITY_BIZPARTNERUSER = "bos_bizpartneruser";

    public CustomerDeleteValidator() {
        setEntityKey(ENTITY_CUSTOMER);
    }

    @Override
    public void validate() {
        // The span closes when the try block ends, so it covers both the per-record loop and the
        // batch reference check.
        try (TraceSpan traceSpan = Tracer.create("CustomerDeleteValidator", "validate")) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                checkData(dataEntity);
            }
            partnerRefCheck();
        }
    }

    private void checkData(ExtendedDataEntity dataEntity) {
        Long dataId = (Long) dataEntity.getValue("id");
        DynamicObject entity = null;
        try {
            // Loads only id and bizpartner from storage instead of reading the in-memory entity; a
            // load failure or a missing customer skips the check for that record without an error.
            entity = BusinessDataServiceHelper.loadSingle(dataId, ENTITY_CUSTOMER, "id,bizpartner");
        } catch (Exception ex) {
            return;
        }
        if (null == entity) {
            return;
        }
        DynamicObject bizPartner = entity.getDynamicObject("bizpartner");
        if (null == bizPartner) {
            return;
        }
        Long bizPartnerId = (Long) bizPartner.getPkValue();
        // 如果存在商务伙伴用户，不允许删除
        boolean isExistsBizPartnerUser =
            QueryServiceHelper.exists(MAINENTITY_BIZPARTNERUSER, new QFilter[] {new QFilter("bizpartner", "=", bizPartnerId)});
        if (isExistsBizPartnerUser) {
            this.addErrorMessage(dataEntity,
                ResManager.loadKDString("删除失败，此客户存在商户伙伴用户不允许删除。", "CustomerDeleteValidator_0", "bd-master-opplugin"));
            return;
        }
    }

    private void partnerRefCheck() {
        if (!BizpartnerHelper.isEnablePartnerRefCheck()) {
            return;
        }
        // 校验商务伙伴被引用情况
        Map<Object, String> partnerRefCheckResult = BizpartnerHelper.bizpartnerReferenceChecking(dataEntities);
        // An empty map means no customer's partner is referenced, so the loop is skipped.
        if (partnerRefCheckResult.isEmpty()) {
            return;
        }
        for (ExtendedDataEntity extDataEntity : this.dataEntities) {
            DynamicObject dataEntity = extDataEntity.getDataEntity();
            // 获取校验错误
            String errMsg = partnerRefCheckResult.get(dataEntity.getPkValue());
            if (null != errMsg) {
                addErrorMessage(extDataEntity, errMsg);
            }
        }
    }
}
