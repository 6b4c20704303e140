/*
 * Delete validator for business partners. It collects the primary keys of all entities being
 * deleted, then loads from cache every supplier and every customer whose bizpartner is among those
 * keys. Each supplier found adds a supplier message to the entity whose key matches that record's
 * bizpartner, and each customer found adds a customer message in the same way. A partner
 * referenced by two suppliers therefore gets two identical messages. No query runs when there are
 * no entities.
 */
package kd.bd.master.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 商务伙伴删除校验
 */
public class BizPartnerDelValidator extends AbstractValidator {

    @Override
    public void validate() {
        List<Object> pks = new ArrayList<>(dataEntities.length);
        // The map is keyed by primary key so that a referencing record can be traced back to the
        // entity being deleted; if a key repeats, the later entity is kept.
        Map<Object, ExtendedDataEntity> map = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            pks.add(dataEntity.getDataEntity().getPkValue());
            map.put(dataEntity.getDataEntity().getPkValue(), dataEntity);
        }
        if (pks.size() > 0 && map.size() > 0)
            checkBPHaveBeenRefered(pks, map);
    }

    /**
     * 商务伙伴是否存在关联的供应商或客户
     *
     * @param ids   商务伙伴ids
     * @param map   商务伙伴entity实体信息
     */
    private void checkBPHaveBeenRefered(List<Object> ids, Map<Object, ExtendedDataEntity> map) {
        String querySql = "id,number,bizpartner";
        // One filter serves both queries, because suppliers and customers both link to the partner
        // through the bizpartner field.
        QFilter qf = new QFilter("bizpartner", "in", ids);
        Map<Object, DynamicObject> supplierMap = BusinessDataServiceHelper
                .loadFromCache("bd_supplier", querySql, new
                        QFilter[]{qf});
        Map<Object, DynamicObject> customerMap = BusinessDataServiceHelper.
                loadFromCache("bd_customer", querySql, new
                        QFilter[]{qf});
        if (supplierMap != null && !supplierMap.isEmpty() && supplierMap.size() > 0) {
            for (Map.Entry<Object,DynamicObject> suppMap : supplierMap.entrySet()) {
                // The lookup key is the primary key of the record's bizpartner, or 0L when that
                // field is empty.
                Object key = suppMap.getValue().getDynamicObject("bizpartner") == null ? 0L
                        : suppMap.getValue().getDynamicObject("bizpartner").getPkValue();
                this.addErrorMessage(map.get(key), ResManager.loadKDString("商务伙伴关联的供应商存在，不可删除。",
                        "BizPartnerDelValidator_0", "bd-master-opplugin"));
            }
        }
        if (customerMap != null && !customerMap.isEmpty() && customerMap.size() > 0) {
            for (Map.Entry<Object,DynamicObject> cusMap : customerMap.entrySet()) {
                Object key = cusMap.getValue().getDynamicObject("bizpartner") == null ? 0L :
                        cusMap.getValue().getDynamicObject("bizpartner").getPkValue();
                this.addErrorMessage(map.get(key), ResManager.loadKDString("商务伙伴关联的客户存在，不可删除。",
                        "BizPartnerDelValidator_1", "bd-master-opplugin"));
            }
        }
    }
}
