/*
 * Validates saves of supplier sites, customer sites and addresses, choosing its rule set from the
 * entity type name and reporting each failure through addErrorMessage rather than throwing. For
 * sites it requires the bound supplier or customer, rejects a new site whose number and name
 * already exist for the same owner and, when set, the same creation and use organisation, and
 * allows at most one default bank row. For addresses it queries bd_address for the same supplier
 * or customer to reject a duplicate number and an extra default address, leaving out the record's
 * own row once it has an id.
 */
package kd.bd.master.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 供应商/客户地点及地址保存校验器。
 *
 * 地点：
 *
 * 1、绑定的供应商/客户必须存在
 *
 * 2、新增时同一主数据、组织下不允许存在相同编码名称的地点
 *
 * 3、银行信息只允许一个默认值
 *
 * 地址：
 *
 * 1、同一个供应商/客户下的地址编码不允许重复
 *
 * 2、同一个供应商/客户下只允许指定一个默认地址
 *
 */
public class SiteValidator extends AbstractValidator {

    public SiteValidator() {
    }

   
    @Override
    public void validate() {
        // Only the first entity's type name is read, so the batch is expected to be non-empty and
        // of one entity type.
        String name = this.dataEntities[0].getDataEntity().getDataEntityType().getName();
        if ("bd_suppliersite".equals(name) || "bd_customersite".equals(name)) {
            Object siteNumber = null;
            Object siteName = null;
            DynamicObject createOrg = null;
            DynamicObject supplier = null;
            DynamicObject custormer = null;
            // Filters are declared outside the loop and reassigned per entity; qf5 is always set
            // before use, because a missing owner skips the rest of the iteration.
            QFilter qf1 = null;
            QFilter qf2 = null;
            QFilter qf3 = null;
            QFilter qf4 = null;
            QFilter qf5 = null;
            QFilter[] qfs = null;
            List<Object> ids = null;
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                // Reset per entity so a site without bank rows does not reuse the previous
                // entity's list of default rows.
                ids = null;
                siteNumber = dataEntity.getDataEntity().get("number");
                siteName = dataEntity.getDataEntity().getString("name");
                createOrg = dataEntity.getDataEntity().getDynamicObject("createorg");
                // 创建组织、使用组织、地址编码相同，不能继续新增；没有创建组织时不按组织过滤
                qf1 = new QFilter("number", "=", siteNumber);
                qf2 = new QFilter("name", "=", siteName);
                qf3 = createOrg == null ? null : new QFilter("createorg", "=", createOrg.getPkValue());
                qf4 = createOrg == null ? null : new QFilter("useorg", "=", createOrg.getPkValue());
                if ("bd_suppliersite".equals(name)) {
                    supplier = dataEntity.getDataEntity().getDynamicObject("supplier");
                    // A missing owner ends checking of this entity with continue, so neither the
                    // duplicate query nor the bank rule runs for it.
                    if (supplier == null) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("供应商地点绑定的供应商数据不存在。", "SiteValidator_2",
                                "bd-master-opplugin"));
                        continue;
                    } else {
                        qf5 = new QFilter("supplier", "=", supplier.getPkValue());
                    }
                } else if ("bd_customersite".equals(name)) {
                    custormer = dataEntity.getDataEntity().getDynamicObject("customer");
                    if (custormer == null) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("客户地点绑定的客户数据不存在。", "SiteValidator_3",
                                "bd-master-opplugin"));
                        continue;
                    } else {
                        qf5 = new QFilter("customer", "=", custormer.getPkValue());
                    }
                }
                qfs = new QFilter[] { qf1, qf2, qf3, qf4, qf5 };
                // A primary key of 0 marks a record not yet saved; only such new sites get the
                // duplicate number-and-name check, so editing an existing site never conflicts
                // with its own stored row.
                if ((Long.parseLong(dataEntity.getDataEntity().getPkValue().toString()) == 0L)
                        && (QueryServiceHelper.exists(name, qfs))) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("相同主数据下已存在相同编码名称的地点数据，新增失败。", "SiteValidator_0",
                            "bd-master-opplugin"));
                }
                DynamicObjectCollection banks = dataEntity.getDataEntity().getDynamicObjectCollection("entry_bank");
                if (banks != null && banks.size() > 0) {
                    ids = new ArrayList<>(banks.size());
                    for (DynamicObject bank : banks) {
                        boolean defaultFlag = bank.getBoolean("isdefault_bank");
                        if (defaultFlag) {
                            ids.add(bank);
                        }
                    }
                }
                // Example: three bank rows with the default flag set on two give ids.size() == 2
                // and one error; zero or one default passes.
                if (ids != null && ids.size() > 1)
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("银行信息只允许一个默认值。", "SiteValidator_1", "bd-master-opplugin"));
            }
        } else if ("bd_address".equals(name)) {
            boolean isSupplier = false;
            boolean isCustomer = false;
            DynamicObject entity = null;
            QFilter qf1 = null;
            QFilter qf2 = null;
            // Shared across all entities; selects rows already flagged as the default address.
            QFilter qf3 = new QFilter("default", "=", '1');
            List<QFilter> qfs = null;
            List<QFilter> numberQfs = null;
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                numberQfs = new ArrayList<>();
                qfs = new ArrayList<>();
                qf2 = null;
                qfs.add(qf3); // 默认地址标识
                entity = dataEntity.getDataEntity();
                // Supplier takes precedence: when both flags are set, the owner filter and the
                // messages use the supplier side.
                isSupplier = entity.getBoolean("issupplieradd");
                isCustomer = entity.getBoolean("iscustomeradd");
                if (isSupplier) {
                    qf1 = new QFilter("supplierid", "=",
                            entity.getString("supplierid")); // 供应商
                } else if (isCustomer) {
                    qf1 = new QFilter("customerid", "=",
                            entity.getString("customerid")); // 客户
                }
                // For an existing address, its own row is excluded from both queries.
                if (entity.getLong("id") != 0L) {
                    qf2 = new QFilter("id", "!=", entity.getLong("id"));
                    numberQfs.add(qf2);
                }
                // The default-address query combines the default flag, the owner and, for a saved
                // record, the exclusion of itself; the number query uses the same owner and
                // exclusion plus the record's number.
                qfs.add(qf1);
                if (qf2 != null)
                    qfs.add(qf2);
                numberQfs.add(qf1);
                numberQfs.add(new QFilter("number", "=", entity.getString("number")));
                // 唯一性校验
                Map<Object, DynamicObject> numberdatas = BusinessDataServiceHelper.loadFromCache("bd_address",
                        numberQfs.toArray(new QFilter[numberQfs.size()]));
                // Any match is another address of the same owner with this number, because a saved
                // record's own row is already filtered out.
                if (numberdatas != null && numberdatas.size() >= 1) {
                    // Messages are only added when the address is flagged for a supplier or a
                    // customer.
                    if (isSupplier) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString(" 同一个供应商下的地址中编码不允许重复。", "SiteValidator_6",
                                "bd-master-opplugin"));
                    } else if (isCustomer) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString(" 同一个客户下的地址中编码不允许重复。", "SiteValidator_7",
                                "bd-master-opplugin"));
                    }
                }
                // 是否已经存在默认地址
                Map<Object, DynamicObject> datas = BusinessDataServiceHelper.loadFromCache("bd_address",
                        qfs.toArray(new QFilter[qfs.size()]));
                // When this address is itself marked default, a single existing default elsewhere
                // is already a conflict.
                if (entity.getBoolean("default")) {
                    if (datas != null && datas.size() >= 1) {
                        if (isSupplier) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString(" 同一个供应商下的地址中只允许指定一个默认地址。",
                                    "SiteValidator_4", "bd-master-opplugin"));
                        } else if (isCustomer) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString(" 同一个客户下的地址中只允许指定一个默认地址。",
                                    "SiteValidator_5", "bd-master-opplugin"));
                        }
                    }
                } else {
                    // When this address is not marked default, the error is raised only if two or
                    // more defaults already exist; one stored default gives size 1 and passes.
                    if (datas != null && datas.size() > 1) {
                        if (isSupplier) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString(" 同一个供应商下的地址中只允许指定一个默认地址。",
                                    "SiteValidator_4", "bd-master-opplugin"));
                        } else if (isCustomer) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString(" 同一个客户下的地址中只允许指定一个默认地址。",
                                    "SiteValidator_5", "bd-master-opplugin"));
                        }
                    }
                }
            }
        }
    }
}
