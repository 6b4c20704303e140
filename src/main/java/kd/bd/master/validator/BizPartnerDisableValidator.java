/*
 * Disable validator for business partners. It gathers the primary keys of the entities being
 * disabled and looks up, from cache, the enabled suppliers, enabled customers and enabled
 * bos_bizpartneruser records whose bizpartner is among them. Every record found adds an error to
 * the matching entity, telling the user to disable that linked record first. Each of the three
 * kinds has its own message. Linked records that are already disabled do not block the operation.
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
 * @Description 商务伙伴禁用校验
 */
public class BizPartnerDisableValidator extends AbstractValidator {

    @Override
    public void validate() {
    	Map<Object, ExtendedDataEntity> map = null;
    	List<Object> ids = null;
    	// The map and list stay null when there are no entities, and the guard below then skips
    	// all queries.
    	if (dataEntities.length > 0) {
    		map = new HashMap<>(dataEntities.length);
    		ids = new ArrayList<>(dataEntities.length);
    		for (ExtendedDataEntity dataEntity : dataEntities) {
                ids.add(dataEntity.getDataEntity().getPkValue());
                map.put(dataEntity.getDataEntity().getPkValue(), dataEntity);
            }
    	}
        if (ids != null && ids.size() > 0 && map != null && map.size() > 0)
            checkBPHaveBeenRefered(ids, map);
    }

    /**
     * 商务伙伴是否存在关联的已启用供应商、客户或商务伙伴用户
     *
     * @param ids   商务伙伴主键Id
     * @param map   商务伙伴entity实体信息
     */
    private void checkBPHaveBeenRefered(List<Object> ids, Map<Object, ExtendedDataEntity> map) {
        String masterQuerySelect = "id,number,bizpartner";
        String userQuerySelect = "id,bizpartner";
        // Both filters must match: bizpartner must be among the collected keys and enable must
        // equal 1, so only enabled records are returned.
        QFilter[] qfs = new QFilter[]{new QFilter("bizpartner", "in", ids), new QFilter("enable", "=", "1")};
        Map<Object, DynamicObject> supplierMap = BusinessDataServiceHelper
                .loadFromCache("bd_supplier", masterQuerySelect, qfs);
        Map<Object, DynamicObject> customerMap = BusinessDataServiceHelper
                .loadFromCache("bd_customer", masterQuerySelect, qfs);
        if (supplierMap != null && supplierMap.size() > 0) {
            for (Map.Entry<Object,DynamicObject> supMap : supplierMap.entrySet()) {
                // A record with an empty bizpartner is looked up under the key 0L.
                Object key = supMap.getValue().getDynamicObject("bizpartner") == null ? 0L :
                        supMap.getValue().getDynamicObject("bizpartner").getPkValue();
                this.addErrorMessage(map.get(key), ResManager.loadKDString("禁用失败，请先禁用商务伙伴关联的供应商。",
                        "BizPartnerDisableValidator_0", "bd-master-opplugin"));
            }
        }
        if (customerMap != null && customerMap.size() > 0) {
            for (Map.Entry<Object,DynamicObject> cussMap :customerMap.entrySet()) {
                Object key = cussMap.getValue().getDynamicObject("bizpartner") == null ? 0L :
                        cussMap.getValue().getDynamicObject("bizpartner").getPkValue();
                this.addErrorMessage(map.get(key), ResManager.loadKDString("禁用失败，请先禁用商务伙伴关联的客户。",
                        "BizPartnerDisableValidator_1", "bd-master-opplugin"));
            }
        }
        // The user lookup uses its own filter array with the same two conditions and selects only
        // id and bizpartner.
        QFilter[] bizpartneruserqf = new QFilter[]{new QFilter("bizpartner", "in", ids), new QFilter("enable", "=", "1")};
        Map<Object, DynamicObject> bizpartneruserMap = BusinessDataServiceHelper.loadFromCache("bos_bizpartneruser", userQuerySelect, bizpartneruserqf);
        if (bizpartneruserMap != null && bizpartneruserMap.size() > 0) {
            // Each enabled user adds its own message, so a partner with three enabled users gets
            // three messages.
            for (Map.Entry<Object ,DynamicObject>userMap :bizpartneruserMap.entrySet()) {
                Object key = userMap.getValue().getDynamicObject("bizpartner") == null ? 0L :
                        userMap.getValue().getDynamicObject("bizpartner").getPkValue();
                this.addErrorMessage(map.get(key), ResManager.loadKDString("禁用失败，请先禁用商务伙伴关联的商务伙伴用户。",
                        "BizPartnerDisableValidator_2", "bd-master-opplugin"));
            }
        }
    }
}
