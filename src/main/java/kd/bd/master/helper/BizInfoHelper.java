/*
 * Copies business-registration fields from each saved customer or supplier onto every stored
 * customer and supplier with the same name and type. For each saved record it queries both
 * entities, overwrites the listed fields on the matches, and saves them in one batch. A runtime
 * failure becomes an error entry on the operation result, so the remaining records are still
 * processed. isEnableSyncBizInfo reads the app switch through MasterDataHelper.
 */
package kd.bd.master.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bd.master.util.MasterDataUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 商业档案（工商信息）同步帮助类：名称和类别相同的客户、供应商使用同一份工商信息
 */
public class BizInfoHelper {

    /** 应用参数：同步名称和类别相同的客户、供应商的工商信息 */
    private static final String PARAM_SYNC_BIZ_INFO = "syncbizinfo";

    /** 同步的客户、供应商实体 */
    private static final String[] SYNC_ENTITIES = {"bd_customer", "bd_supplier"};

    /** 工商信息字段（客户、供应商同名字段），证件号码标识个人，不同步 */
    private static final String[] BIZ_INFO_FIELDS = {"simplename", "country", "bizpartner_address", "linkman",
        "bizpartner_phone", "bizpartner_fax", "societycreditcode", "tx_register_no", "artificialperson",
        "internal_company", "regcapital", "establishdate", "businessterm", "businessscope", "postal_code",
        "admindivision", "url", "duns", "curegcapital"};

    /**
     * 是否同步工商信息
     *
     * @return 是否启用
     */
    public static boolean isEnableSyncBizInfo() {
        return MasterDataHelper.isSwitchOn(PARAM_SYNC_BIZ_INFO);
    }

    /**
     * 把保存数据的工商信息同步到名称和类别相同的已有客户、供应商，同步失败时记录到操作结果
     *
     * @param dataEntities 保存的客户或供应商
     * @param result 操作结果
     */
    public static void updateBizInfoByNameAndType(DynamicObject[] dataEntities, OperationResult result) {
        for (DynamicObject data : dataEntities) {
            String entityName = data.getDataEntityType().getName();
            try {
                List<DynamicObject> sameDatas = new ArrayList<>();
                for (String syncEntity : SYNC_ENTITIES) {
                    // Both name and type must match, and the selected fields include every synced
                    // field so the loaded objects can be written back.
                    DynamicObject[] stored = BusinessDataServiceHelper.load(syncEntity, "id,name,type," + String.join(",", BIZ_INFO_FIELDS),
                            new QFilter[] {new QFilter("name", "=", data.getString("name")), new QFilter("type", "=", data.getString("type"))});
                    for (DynamicObject sameData : stored) {
                        // Only the saved record itself is skipped; the entity check keeps a record
                        // of the other entity that happens to have the same primary key value.
                        if (syncEntity.equals(entityName) && sameData.getPkValue().equals(data.getPkValue())) {
                            continue;
                        }
                        for (String field : BIZ_INFO_FIELDS) {
                            sameData.set(field, data.get(field));
                        }
                        sameDatas.add(sameData);
                    }
                }
                // Nothing is saved when no other record matches, for example a name used only
                // once.
                if (!sameDatas.isEmpty()) {
                    SaveServiceHelper.save(sameDatas.toArray(new DynamicObject[0]));
                }
            } catch (RuntimeException exception) {
                // Other exceptions are wrapped so the message builder always receives a
                // KDBizException; catching per record keeps one failure from aborting the loop.
                KDBizException bizException = exception instanceof KDBizException ? (KDBizException) exception
                        : new KDBizException(exception.getMessage());
                result.addErrorInfo(MasterDataUtil.buildErrMessage(data, bizException,
                        ResManager.loadKDString("同步工商信息失败。", "BizInfoHelper_0", "bd-master-opplugin")));
            }
        }
    }
}
