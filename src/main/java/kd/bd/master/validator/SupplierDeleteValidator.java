/*
 * Blocks deletion of suppliers in two passes inside one trace span: a per-record check that
 * rejects a supplier whose business partner still has business partner users, then a batch check
 * through BizpartnerHelper whose per-record messages are added as errors. Records that cannot be
 * loaded, or that have no partner, pass the first pass silently. Both passes report through
 * addErrorMessage on the matching entity.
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

/**
 * Supplier 删除校验器
 *
 */
public class SupplierDeleteValidator extends AbstractValidator {
    /** 实体key-商务伙伴 */
    public static final String ENTITY_BIZPARTNER = "bd_bizpartner";
    /** 实体key-供应商 */
    public static final String ENTITY_SUPPLIER = "bd_supplier";

    private static final String MAINENTITY_BIZPARTNERUSER = "bos_bizpartneruser";

    public SupplierDeleteValidator() {
        super();
        // Binds the validator to bd_supplier entities.
        super.setEntityKey(ENTITY_SUPPLIER);
    }

    @Override
    public void validate() {
        // try-with-resources closes the span even when a check throws.
        try (TraceSpan trace = Tracer.create("SupplierDeleteValidator", "validate")) {
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                checkData(dataEntity);
            }
            // 商务伙伴被引用校验
            partnerRefCheck();
        }
    }

    /**
     * 校验数据
     *
     * @param dataEntity 数据单据
     */
    private void checkData(ExtendedDataEntity dataEntity) {
        // 获取供应商id
        Long dataId = (Long) dataEntity.getValue("id");

        DynamicObject entity = null;
        try {
            // The cast of dataId above assumes the id field holds a Long; any other type throws
            // ClassCastException.
            entity = BusinessDataServiceHelper.loadSingle(dataId, ENTITY_SUPPLIER, "id,bizpartner");
        } catch (Exception ex) {
            // Load failures are swallowed, so an unreadable supplier is not blocked by this pass.
            return;
        }
        if (entity == null) {
            return;
        }

        DynamicObject bizPartner = entity.getDynamicObject("bizpartner");
        if (bizPartner == null) {
            return;
        }
        // Assumes the partner's primary key is a Long; the exists query then looks for any partner
        // user row pointing at it.
        Long bizPartnerId = (Long) bizPartner.getPkValue();
        //判断是否有商户伙伴用户存在
        boolean isExistsBizPartnerUser = QueryServiceHelper.exists(MAINENTITY_BIZPARTNERUSER, new QFilter[] { new QFilter("bizpartner", "=", bizPartnerId) });
        if (isExistsBizPartnerUser) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("删除失败，此供应商存在商户伙伴用户不允许删除。", "SupplierDeleteValidator_0", "bd-master-opplugin"));
            return;
        }
    }

    private void partnerRefCheck() {
        // The whole batch check is skipped unless the helper reports it as enabled.
        if (!BizpartnerHelper.isEnablePartnerRefCheck()) {
            return;
        }
        Map<Object, String> partnerRefCheckResult = BizpartnerHelper.bizpartnerReferenceChecking(dataEntities);
        if (partnerRefCheckResult.isEmpty()) {
            return;
        }
        for (ExtendedDataEntity extDataEntity : dataEntities) {
            DynamicObject dataEntity = extDataEntity.getDataEntity();
            // 引用校验失败，添加校验错误信息。
            String errMsg = partnerRefCheckResult.get(dataEntity.getPkValue());
            if (errMsg != null) {
                addErrorMessage(extDataEntity, errMsg);
            }
        }
    }
}
