/*
 * Decides whether a record's linked business partners are all enabled: it reads the bizpartner
 * values of the rows with the form's id from the given entity, then asks bd_bizpartner whether any
 * of those partners has enable set to false. It returns true when no partner is disabled or when
 * no row is found, so false is the only failing result.
 */
package kd.bd.master.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按表单数据查询对应的商务伙伴并校验是否启用，启用则返回true，否则为false
 *
 */
public class PartnerValidatorUtils {
    public static boolean isPartnerEnable(String entityName, ExtendedDataEntity dataEntity) {
        // id从当前表单取
        Object id = dataEntity.getValue("id");
        QFilter idFilter = new QFilter("id", "=", id);
        QFilter[] filters = new QFilter[]{idFilter};
        DynamicObjectCollection dataList = QueryServiceHelper.query(entityName, "id,bizpartner", filters);

        // 只要有一个商务伙伴未启用，则直接返回false
        if (dataList != null && !dataList.isEmpty()) {
            List<Long> partnerIds = new ArrayList<>();
            for (DynamicObject obj : dataList) {
                partnerIds.add(obj.getLong("bizpartner"));
            }
            // Example: partner ids 10 and 20 with 20 disabled make exists() true, so the method
            // returns false.
            idFilter = new QFilter("id", "in", partnerIds);
            QFilter enableFilter = new QFilter("enable", "=", Boolean.FALSE);
            filters = new QFilter[]{idFilter, enableFilter};
            if (QueryServiceHelper.exists("bd_bizpartner", filters)) {
                return false;
            } else {
                return true;
            }
        } else {
            // 未查到数据时视为通过
            return true;
        }
    }
}
