/*
 * Keeps partner master records in step with customers and suppliers. On save, records already
 * linked to a partner push their registration fields and role flag onto that partner. Unlinked
 * records are matched to a stored partner by name or get a newly built one, all touched partners
 * are saved in one batch, and then the links are written back. On delete, prepareOperParams
 * captures each record's partner id into an OperationContext, and dealWithBizPartner reads that
 * context afterwards to clear a role or delete partners no longer referenced; reference checking
 * blocks deletion when a partner is used outside customers and suppliers.
 */
package kd.bd.master.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.master.enums.EnableEnum;
import kd.bd.master.enums.StatusEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.OperationContext;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.OperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.RefCheckServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 商务伙伴处理帮助类：客户、供应商保存时维护商务伙伴，删除时处理商务伙伴的角色
 */
public class BizpartnerHelper {

    private static final String ENTITY_BIZPARTNER = "bd_bizpartner";
    private static final String ENTITY_CUSTOMER = "bd_customer";
    private static final String ENTITY_SUPPLIER = "bd_supplier";

    /** 应用参数：保存客户、供应商时维护商务伙伴 */
    private static final String PARAM_ENABLE_PARTNER = "enablepartner";
    /** 应用参数：删除客户、供应商时校验商务伙伴被引用 */
    private static final String PARAM_PARTNER_REF_CHECK = "partnerrefcheck";

    /** 操作参数：待删除数据主键 -> 商务伙伴主键 */
    private static final String OPER_PARAM_BIZPARTNER = "bizpartnerids";

    /** 供应商伙伴角色 */
    private static final String ROLE_SUPPLIER = "1";

    /** 客户、供应商字段 -> 商务伙伴字段 */
    private static final Map<String, String> PARTNER_FIELDS = new LinkedHashMap<>();

    static {
        // Insertion order is kept, so fields are copied in this order; only the address, phone and
        // fax keys differ from the partner field names.
        PARTNER_FIELDS.put("name", "name");
        PARTNER_FIELDS.put("type", "type");
        PARTNER_FIELDS.put("idno", "idno");
        PARTNER_FIELDS.put("simplename", "simplename");
        PARTNER_FIELDS.put("country", "country");
        PARTNER_FIELDS.put("bizpartner_address", "address");
        PARTNER_FIELDS.put("linkman", "linkman");
        PARTNER_FIELDS.put("bizpartner_phone", "phone");
        PARTNER_FIELDS.put("bizpartner_fax", "fax");
        PARTNER_FIELDS.put("societycreditcode", "societycreditcode");
        PARTNER_FIELDS.put("tx_register_no", "tx_register_no");
        PARTNER_FIELDS.put("artificialperson", "artificialperson");
        PARTNER_FIELDS.put("internal_company", "internal_company");
        PARTNER_FIELDS.put("regcapital", "regcapital");
        PARTNER_FIELDS.put("establishdate", "establishdate");
        PARTNER_FIELDS.put("businessterm", "businessterm");
        PARTNER_FIELDS.put("businessscope", "businessscope");
        PARTNER_FIELDS.put("postal_code", "postal_code");
        PARTNER_FIELDS.put("admindivision", "admindivision");
        PARTNER_FIELDS.put("url", "url");
        PARTNER_FIELDS.put("duns", "duns");
        PARTNER_FIELDS.put("curegcapital", "curegcapital");
    }

    /**
     * 保存客户、供应商时是否维护商务伙伴
     *
     * @return 是否启用
     */
    public static boolean isEnablepartner() {
        return MasterDataHelper.isSwitchOn(PARAM_ENABLE_PARTNER);
    }

    /**
     * 保存商务伙伴：没有商务伙伴的数据关联同名的商务伙伴，没有同名的则按数据新建；
     * 已有商务伙伴的数据把工商信息同步到商务伙伴。
     *
     * @param newBizPartners 没有商务伙伴的客户或供应商
     * @param oldBizPartners 已有商务伙伴的客户或供应商
     */
    public static void saveBizPartner(List<DynamicObject> newBizPartners, List<DynamicObject> oldBizPartners) {
        // 已有商务伙伴：同步字段，同一个商务伙伴只保存一次
        Map<Object, DynamicObject> oldPartners = new LinkedHashMap<>();
        // Several records may point at the same partner; computeIfAbsent keeps the first loaded
        // instance so every later record writes into that one object, with the last record winning
        // on fields while role flags accumulate.
        for (DynamicObject data : oldBizPartners) {
            DynamicObject loaded = data.getDynamicObject("bizpartner");
            DynamicObject partner = oldPartners.computeIfAbsent(loaded.getPkValue(), pk -> loaded);
            copyFields(data, partner);
            setRole(data, partner);
        }

        // 没有商务伙伴：按名称关联已有的商务伙伴
        Set<String> names = new HashSet<>();
        for (DynamicObject data : newBizPartners) {
            names.add(data.getString("name"));
        }
        Map<String, DynamicObject> partnersByName = new HashMap<>();
        // The name query is skipped when there are no unlinked records, so no empty in-filter is
        // sent.
        if (!names.isEmpty()) {
            DynamicObject[] partners = BusinessDataServiceHelper.load(ENTITY_BIZPARTNER, "id,name,issupplier,iscustomer",
                    new QFilter[] {new QFilter("name", "in", names)});
            for (DynamicObject partner : partners) {
                // putIfAbsent keeps the first partner returned for a duplicated name, and if that
                // partner is already being updated through a linked record the same instance is
                // reused so its changes and the new role are saved together.
                partnersByName.putIfAbsent(partner.getString("name"),
                        oldPartners.getOrDefault(partner.getPkValue(), partner));
            }
        }
        for (DynamicObject data : newBizPartners) {
            DynamicObject partner = partnersByName.get(data.getString("name"));
            // A created partner is put back into the map so later records with the same name share
            // it; e.g. two new suppliers named A with no stored partner A yield one partner with
            // issupplier set.
            if (partner == null) {
                partner = createBizPartner(data);
                partnersByName.put(data.getString("name"), partner);
            }
            setRole(data, partner);
        }

        List<DynamicObject> partners = new ArrayList<>(oldPartners.values());
        for (DynamicObject partner : partnersByName.values()) {
            // Partners already in the linked map were added from the first list, so no partner
            // object is saved twice.
            if (!oldPartners.containsKey(partner.getPkValue())) {
                partners.add(partner);
            }
        }
        // With both lists empty there is nothing to save and no record is relinked.
        if (partners.isEmpty()) {
            return;
        }
        SaveServiceHelper.save(partners.toArray(new DynamicObject[0]));
        // 商务伙伴保存后才有主键，再关联到数据上
        for (DynamicObject data : newBizPartners) {
            // Only the unlinked records are relinked here; this method does not save them.
            data.set("bizpartner", partnersByName.get(data.getString("name")));
        }
    }

    /**
     * 删除客户、供应商时是否校验商务伙伴被引用
     *
     * @return 是否启用
     */
    public static boolean isEnablePartnerRefCheck() {
        return MasterDataHelper.isSwitchOn(PARAM_PARTNER_REF_CHECK);
    }

    /**
     * 校验数据的商务伙伴是否被客户、供应商以外的数据引用
     *
     * @param dataEntities 待删除的客户或供应商
     * @return 数据主键 -> 错误信息
     */
    public static Map<Object, String> bizpartnerReferenceChecking(ExtendedDataEntity[] dataEntities) {
        Map<Object, String> result = new HashMap<>();
        Map<Object, Long> partnerOfData = new LinkedHashMap<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // A zero id means the record has no partner and is left out of the check.
            long partnerId = dataEntity.getDataEntity().getLong("bizpartner");
            if (partnerId != 0L) {
                partnerOfData.put(dataEntity.getDataEntity().getPkValue(), partnerId);
            }
        }
        if (partnerOfData.isEmpty()) {
            return result;
        }
        // References from customers and suppliers are excluded, so only other entities block
        // deletion; the returned map is read by partner id.
        Map<Object, String> refs = RefCheckServiceHelper.checkRefs(ENTITY_BIZPARTNER, new HashSet<>(partnerOfData.values()),
                Arrays.asList(ENTITY_CUSTOMER, ENTITY_SUPPLIER));
        for (Map.Entry<Object, Long> entry : partnerOfData.entrySet()) {
            String refEntity = refs.get(entry.getValue());
            // Records whose partner has no outside reference get no entry, so an empty result lets
            // every record proceed.
            if (refEntity != null) {
                result.put(entry.getKey(), String.format(ResManager.loadKDString("删除失败，关联的商务伙伴已被“%s”引用。",
                        "BizpartnerHelper_0", "bd-master-opplugin"), refEntity));
            }
        }
        return result;
    }

    /**
     * 删除前记录待删除数据的商务伙伴
     *
     * @param e 操作事件参数
     * @param entity 实体标识
     * @return 参数中为 待删除数据主键 -> 商务伙伴主键 的操作上下文
     */
    public static OperationContext prepareOperParams(OperationEventArgs e, String entity) {
        // Ids are captured here, before the operation, so dealWithBizPartner can still find each
        // deleted record's partner; records without a partner are left out.
        Map<Object, Long> partnerOfData = new HashMap<>();
        for (DynamicObject data : e.getDataEntities()) {
            long partnerId = data.getLong("bizpartner");
            if (partnerId != 0L) {
                partnerOfData.put(data.getPkValue(), partnerId);
            }
        }
        Map<String, Object> parameter = new HashMap<>();
        parameter.put(OPER_PARAM_BIZPARTNER, partnerOfData);
        // A fresh context is returned, and the caller must pass this same object to
        // dealWithBizPartner.
        OperationContext context = new OperationContext();
        context.setParameter(parameter);
        return context;
    }

    /**
     * 删除后处理商务伙伴：不再有该实体数据引用的商务伙伴去掉对应角色，
     * 不再被客户和供应商引用的商务伙伴删除。
     *
     * @param e 操作事务后事件参数
     * @param context prepareOperParams 返回的操作上下文
     * @param entity 实体标识
     * @param role 伙伴角色：1 供应商，2 客户
     */
    @SuppressWarnings("unchecked")
    public static void dealWithBizPartner(AfterOperationArgs e, OperationContext context, String entity, String role) {
        // The context must come from prepareOperParams, since the map is read without a presence
        // check.
        Map<Object, Long> partnerOfData = (Map<Object, Long>) context.getParameter().get(OPER_PARAM_BIZPARTNER);
        Set<Long> partnerIds = new HashSet<>();
        for (DynamicObject data : e.getDataEntities()) {
            Long partnerId = partnerOfData.get(data.getPkValue());
            if (partnerId != null) {
                partnerIds.add(partnerId);
            }
        }
        if (partnerIds.isEmpty()) {
            return;
        }
        // Role "1" selects issupplier and any other value iscustomer; likewise any entity other
        // than bd_customer makes bd_customer the other entity.
        String roleField = ROLE_SUPPLIER.equals(role) ? "issupplier" : "iscustomer";
        String otherEntity = ENTITY_CUSTOMER.equals(entity) ? ENTITY_SUPPLIER : ENTITY_CUSTOMER;
        List<DynamicObject> updatePartners = new ArrayList<>();
        List<Object> deleteIds = new ArrayList<>();
        DynamicObject[] partners = BusinessDataServiceHelper.load(ENTITY_BIZPARTNER, "id,issupplier,iscustomer",
                new QFilter[] {new QFilter("id", "in", partnerIds)});
        for (DynamicObject partner : partners) {
            // Each partner costs up to two existence queries against the referencing entities.
            QFilter[] refFilters = {new QFilter("bizpartner", "=", partner.getPkValue())};
            // 仍有同类数据引用时保留角色
            if (QueryServiceHelper.exists(entity, refFilters)) {
                continue;
            }
            // Example: deleting the last supplier that uses partner P while a customer still uses
            // P clears issupplier and keeps P; if no customer uses it either, P is deleted.
            if (QueryServiceHelper.exists(otherEntity, refFilters)) {
                partner.set(roleField, false);
                updatePartners.add(partner);
            } else {
                deleteIds.add(partner.getPkValue());
            }
        }
        // Role updates are saved before deletions, each as one batch and only when non-empty.
        if (!updatePartners.isEmpty()) {
            SaveServiceHelper.save(updatePartners.toArray(new DynamicObject[0]));
        }
        if (!deleteIds.isEmpty()) {
            DeleteServiceHelper.delete(ENTITY_BIZPARTNER, new QFilter[] {new QFilter("id", "in", deleteIds)});
        }
    }

    /**
     * 按客户、供应商新建商务伙伴
     */
    private static DynamicObject createBizPartner(DynamicObject data) {
        // Number and creating org come from the record, and the new partner starts enabled ("1")
        // and audited ("C"); it has no role until setRole runs.
        DynamicObject partner = BusinessDataServiceHelper.newDynamicObject(ENTITY_BIZPARTNER);
        copyFields(data, partner);
        partner.set("number", data.getString("number"));
        partner.set("createorg", data.get("createorg"));
        partner.set("enable", EnableEnum.ENABLE.getCode());
        partner.set("status", StatusEnum.AUDIT.getCode());
        return partner;
    }

    /**
     * 客户、供应商的工商信息同步到商务伙伴
     */
    private static void copyFields(DynamicObject data, DynamicObject partner) {
        for (Map.Entry<String, String> field : PARTNER_FIELDS.entrySet()) {
            partner.set(field.getValue(), data.get(field.getKey()));
        }
    }

    /**
     * 按数据所属实体设置商务伙伴的客户或供应商角色
     */
    private static void setRole(DynamicObject data, DynamicObject partner) {
        // Any entity other than bd_supplier sets the customer role; flags are only ever set to
        // true here.
        if (ENTITY_SUPPLIER.equals(data.getDataEntityType().getName())) {
            partner.set("issupplier", true);
        } else {
            partner.set("iscustomer", true);
        }
    }
}
