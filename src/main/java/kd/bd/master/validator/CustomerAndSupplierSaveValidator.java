/*
 * Save-time checks shared by customer and supplier master data, which report problems by adding
 * error messages to the entities being saved. checkDefault trims bank account and IBAN text in
 * place and rejects contact addresses that point at another record. It also counts default contact
 * and bank rows; switches read from MasterValidatorCfgHelper, keyed by entity and operation,
 * decide whether those counts must be exactly one. checkInternalCompany finds internal-company
 * clashes first within the batch, then against stored rows fetched by a joined query, and reports
 * them through getInternalCompanyError. checkTaxCertificate checks tax entries against the tax
 * registration place, and validate adds a business-partner check after the parent's checks.
 */
package kd.bd.master.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.master.enums.EnableEnum;
import kd.bd.master.enums.StatusEnum;
import kd.bd.master.helper.BizpartnerHelper;
import kd.bd.master.helper.MasterValidatorCfgHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;

import org.apache.commons.lang3.StringUtils;

public abstract class CustomerAndSupplierSaveValidator extends MasterDataSaveValidator {
    /**
     * The three fragments wrap a table name twice: SQL_1 + name + SQL_2 + name + SQL_3 gives, for
     * "bd_customer", a select from t_bd_customer t1 joined to t_bd_customer_b t2 on fid, ending in
     * "where " so an IN condition can be appended.
     */
    private static final String SQL_1 = "select t1.fid as fid,t1.fmasterid as fmasterid,t1.fnumber as fnumber,t2.finternalcompanyid as finternalcompanyid from t_";
    private static final String SQL_2 = " t1 inner join t_";
    private static final String SQL_3 = "_b t2 on t1.fid=t2.fid where ";

    /**
     * Checks one entity's contact and bank entries; the rule set depends on getEntityKey() and
     * getOperateKey(), and the trimming below changes the entity even when no error is added.
     */
    public void checkDefault(ExtendedDataEntity dataEntity) {
        DynamicObjectCollection entryLinkMan = dataEntity.getDataEntity().getDynamicObjectCollection("entry_linkman");
        DynamicObjectCollection entryBank = dataEntity.getDataEntity().getDynamicObjectCollection("entry_bank");
        int linkManDefCount = 0;
        int bankDefCount = 0;
        for (DynamicObject linkman : entryLinkMan) {
            // Only contacts that are both default and not invalid are counted, so a default
            // contact marked invalid does not satisfy the one-default rule.
            if (linkman.getBoolean("isdefault_linkman") && !linkman.getBoolean("invalid")) {
                ++linkManDefCount;
            }

            if (linkman.getDynamicObject("associatedaddress") != null) {
                DynamicObject address = linkman.getDynamicObject("associatedaddress");
                // An associated address whose customerid differs from this customer's id is
                // rejected; the message fills its first placeholder with an empty string and its
                // second with a number/name filter text built from the address.
                if ("bd_customer".equals(this.getEntityKey()) && !address.getString("customerid").equals(dataEntity.getDataEntity().getString("id"))) {
                    String filter = String.format("%s = %s and %s = '%s'", "number", address.getString("number"), "name", address.getString("name"));
                    String errMsg = ResManager.loadKDString("%1$s 【关联地址】数据不存在或者不符合字段筛选条件：%2$s", "CustomerAndSupplierSaveValidator_5", "bd-master-opplugin");
                    this.addErrorMessage(dataEntity, String.format(errMsg, "", filter));
                } else if ("bd_supplier".equals(this.getEntityKey()) && !address.getString("supplierid").equals(dataEntity.getDataEntity().getString("id"))) {
                    String filter = String.format("%s = %s and %s = '%s'", "number", address.getString("number"), "name", address.getString("name"));
                    String errMsg = ResManager.loadKDString("%1$s 【关联地址】数据不存在或者不符合字段筛选条件：%2$s", "CustomerAndSupplierSaveValidator_5", "bd-master-opplugin");
                    this.addErrorMessage(dataEntity, String.format(errMsg, "", filter));
                }
            }
        }

        for (DynamicObject bank : entryBank) {
            // Trimming runs for every operation and entity key, before any count check, so saved
            // values lose leading and trailing spaces.
            if (!StringUtils.isEmpty(bank.getString("bankaccount"))) {
                bank.set("bankaccount", bank.getString("bankaccount").trim());
            }

            if (!StringUtils.isEmpty(bank.getString("iban"))) {
                bank.set("iban", bank.getString("iban").trim());
            }

            // Unlike contacts, bank rows count as default without any validity flag being checked.
            if (bank.getBoolean("isdefault_bank")) {
                ++bankDefCount;
            }
        }

        // Each of the four blocks below has the same shape but its own config switch, named from
        // entity prefix, entry kind and operation, e.g. "sup_linkdefault_save"; operations other
        // than save and submit skip all count checks.
        if ("save".equals(this.getOperateKey()) && "bd_supplier".equals(this.getEntityKey())) {
            if (MasterValidatorCfgHelper.getValidatorResult(this.getEntityKey(), "sup_linkdefault_save", this.getOperateKey())) {
                int entryLinkManSize = entryLinkMan.size();
                // An empty contact entry passes; with 3 contacts and 0 valid defaults the "needs
                // one" message is added, with 2 the "only one" message, with exactly 1 nothing.
                if (entryLinkManSize > 0 && linkManDefCount == 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("联系人信息中需要有一个默认且有效的联系人。", "CustomerAndSupplierSaveValidator_1", "bd-master-opplugin"));
                } else if (entryLinkMan.size() > 0 && linkManDefCount > 1) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("联系人信息中只能有一个默认且有效的联系人。", "CustomerAndSupplierSaveValidator_2", "bd-master-opplugin"));
                }
            }

            if (MasterValidatorCfgHelper.getValidatorResult(this.getEntityKey(), "sup_bankdefault_save", this.getOperateKey())) {
                // Same zero/over-one logic for bank rows, again letting an empty bank entry
                // through.
                if (entryBank.size() > 0 && bankDefCount == 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("银行信息中需要有一个默认。", "CustomerAndSupplierSaveValidator_3", "bd-master-opplugin"));
                } else if (entryBank.size() > 0 && bankDefCount > 1) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("银行信息中只能有一个默认。", "CustomerAndSupplierSaveValidator_4", "bd-master-opplugin"));
                }
            }
        }

        // Customer save uses the "cus_" switches with the same messages as suppliers.
        if ("save".equals(this.getOperateKey()) && "bd_customer".equals(this.getEntityKey())) {
            if (MasterValidatorCfgHelper.getValidatorResult(this.getEntityKey(), "cus_linkdefault_save", this.getOperateKey())) {
                int entryLinkManSize = entryLinkMan.size();
                if (entryLinkManSize > 0 && linkManDefCount == 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("联系人信息中需要有一个默认且有效的联系人。", "CustomerAndSupplierSaveValidator_1", "bd-master-opplugin"));
                } else if (entryLinkMan.size() > 0 && linkManDefCount > 1) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("联系人信息中只能有一个默认且有效的联系人。", "CustomerAndSupplierSaveValidator_2", "bd-master-opplugin"));
                }
            }

            if (MasterValidatorCfgHelper.getValidatorResult(this.getEntityKey(), "cus_bankdefault_save", this.getOperateKey())) {
                if (entryBank.size() > 0 && bankDefCount == 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("银行信息中需要有一个默认。", "CustomerAndSupplierSaveValidator_3", "bd-master-opplugin"));
                } else if (entryBank.size() > 0 && bankDefCount > 1) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("银行信息中只能有一个默认。", "CustomerAndSupplierSaveValidator_4", "bd-master-opplugin"));
                }
            }
        }

        // Submit repeats the save checks under "_submit" switches, so each operation can be turned
        // on or off separately.
        if ("submit".equals(this.getOperateKey()) && "bd_supplier".equals(this.getEntityKey())) {
            if (MasterValidatorCfgHelper.getValidatorResult(this.getEntityKey(), "sup_linkdefault_submit", this.getOperateKey())) {
                int entryLinkManSize = entryLinkMan.size();
                if (entryLinkManSize > 0 && linkManDefCount == 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("联系人信息中需要有一个默认且有效的联系人。", "CustomerAndSupplierSaveValidator_1", "bd-master-opplugin"));
                } else if (entryLinkMan.size() > 0 && linkManDefCount > 1) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("联系人信息中只能有一个默认且有效的联系人。", "CustomerAndSupplierSaveValidator_2", "bd-master-opplugin"));
                }
            }

            if (MasterValidatorCfgHelper.getValidatorResult(this.getEntityKey(), "sup_bankdefault_submit", this.getOperateKey())) {
                if (entryBank.size() > 0 && bankDefCount == 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("银行信息中需要有一个默认。", "CustomerAndSupplierSaveValidator_3", "bd-master-opplugin"));
                } else if (entryBank.size() > 0 && bankDefCount > 1) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("银行信息中只能有一个默认。", "CustomerAndSupplierSaveValidator_4", "bd-master-opplugin"));
                }
            }
        }

        // Customer submit, mirroring the supplier submit block.
        if ("submit".equals(this.getOperateKey()) && "bd_customer".equals(this.getEntityKey())) {
            if (MasterValidatorCfgHelper.getValidatorResult(this.getEntityKey(), "cus_linkdefault_submit", this.getOperateKey())) {
                int entryLinkManSize = entryLinkMan.size();
                if (entryLinkManSize > 0 && linkManDefCount == 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("联系人信息中需要有一个默认且有效的联系人。", "CustomerAndSupplierSaveValidator_1", "bd-master-opplugin"));
                } else if (entryLinkMan.size() > 0 && linkManDefCount > 1) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("联系人信息中只能有一个默认且有效的联系人。", "CustomerAndSupplierSaveValidator_2", "bd-master-opplugin"));
                }
            }

            if (MasterValidatorCfgHelper.getValidatorResult(this.getEntityKey(), "cus_bankdefault_submit", this.getOperateKey())) {
                if (entryBank.size() > 0 && bankDefCount == 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("银行信息中需要有一个默认。", "CustomerAndSupplierSaveValidator_3", "bd-master-opplugin"));
                } else if (entryBank.size() > 0 && bankDefCount > 1) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("银行信息中只能有一个默认。", "CustomerAndSupplierSaveValidator_4", "bd-master-opplugin"));
                }
            }
        }

    }

    /**
     * Reports internal-company duplicates, both inside this batch and against stored records; a
     * num of 0 turns the whole check off, and entityName also builds the table names in the query.
     */
    public void checkInternalCompany(ExtendedDataEntity[] dataEntities, Long num, String entityName) {
        if (num != 0L) {
            // Entities without an internal company take no part in either the batch or the
            // stored-record comparison.
            List<ExtendedDataEntity> internalCompanyExs = Arrays.asList(dataEntities).stream().filter(de -> de.getDataEntity().getDynamicObject("internal_company") != null)
                    .collect(Collectors.toList());
            Set<Long> internalCompanyPks = null;
            List<ExtendedDataEntity> noRepeatDatas = new ArrayList<>();
            if (internalCompanyExs != null && internalCompanyExs.size() > 0) {
                internalCompanyPks = new HashSet<>(internalCompanyExs.size());
                Map<Long, DynamicObject> map = new HashMap<>(internalCompanyExs.size());
                String number = "";

                // The first entity seen for each company goes to noRepeatDatas; later ones get a
                // type "1" error. Because the map is overwritten at the end of each pass, entities
                // A, B and C sharing company 5 give B an error citing A's number and C one citing
                // B's.
                for (ExtendedDataEntity ex : internalCompanyExs) {
                    if (internalCompanyPks.contains(ex.getDataEntity().getDynamicObject("internal_company").getLong("id"))) {
                        number = map.get(ex.getDataEntity().getDynamicObject("internal_company").getLong("id")).getString("number");
                        this.getInternalCompanyError(entityName, ex, number, "1");
                    } else {
                        noRepeatDatas.add(ex);
                    }

                    internalCompanyPks.add(ex.getDataEntity().getDynamicObject("internal_company").getLong("id"));
                    map.put(ex.getDataEntity().getDynamicObject("internal_company").getLong("id"), ex.getDataEntity());
                }
            }

            // Only distinct company ids reach the query, so each id appears once in the IN list.
            if (internalCompanyPks != null && internalCompanyPks.size() > 0) {
                SqlBuilder sql = new SqlBuilder();
                sql.append(SQL_1 + entityName);
                sql.append(SQL_2 + entityName + SQL_3);
                sql.appendIn("t2.finternalcompanyid", new ArrayList<>(internalCompanyPks));
                // try-with-resources closes the DataSet whether or not any error is found.
                try (DataSet ds = DB.queryDataSet("queryInternalCompany", DBRoute.basedata, sql)) {
                    // Only first occurrences are compared with stored rows; later batch duplicates
                    // already carry a type "1" error.
                    if (ds != null && ds.hasNext() && noRepeatDatas.size() > 0) {
                        for (ExtendedDataEntity ex : noRepeatDatas) {
                            // A copy of the result is iterated for each entity so the rows can be
                            // scanned again for the next one.
                            for (Row row : ds.copy()) {
                                // A row clashes only when its fid and fmasterid both differ from
                                // the entity's id and masterid and its company matches, so the
                                // entity's own stored row is ignored; break keeps it to one error
                                // per entity.
                                if (!row.getLong("fid").equals(ex.getDataEntity().getLong("id")) && !row.getLong("fmasterid").equals(ex.getDataEntity().getLong("masterid")) && ex.getDataEntity().getDynamicObject("internal_company") != null && row.getLong("finternalcompanyid").equals(ex.getDataEntity().getDynamicObject("internal_company").getLong("id"))) {
                                    this.getInternalCompanyError(entityName, ex, row.getString("fnumber"), "2");
                                    break;
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    // type "1": duplicate inside the imported batch; otherwise duplicate of an existing record
    private void getInternalCompanyError(String entityName, ExtendedDataEntity ex, String number, String type) {
        // Entity names other than the customer and supplier keys fall to default and add no
        // message.
        switch(entityName) {
            case "bd_customer":
                if ("1".equals(type)) {
                    String cuserror = String.format(ResManager.loadKDString("内部业务单元与导入文件中客户编码为【%s】的内部业务单元一致，数据重复。", "CustomerAndSupplierSaveValidator_9", "bd-master-opplugin"), number);
                    this.addErrorMessage(ex, cuserror);
                } else {
                    String cuserror = String.format(ResManager.loadKDString("内部业务单元与客户编码为【%s】的内部业务单元一致，数据重复。", "CustomerAndSupplierSaveValidator_7", "bd-master-opplugin"), number);
                    this.addErrorMessage(ex, cuserror);
                }
                break;
            case "bd_supplier":
                if ("1".equals(type)) {
                    String superror = String.format(ResManager.loadKDString("内部业务单元与导入文件中供应商编码为【%s】的内部业务单元一致，数据重复。", "CustomerAndSupplierSaveValidator_10", "bd-master-opplugin"), number);
                    this.addErrorMessage(ex, superror);
                } else {
                    String superror = String.format(ResManager.loadKDString("内部业务单元与供应商编码为【%s】的内部业务单元一致，数据重复。", "CustomerAndSupplierSaveValidator_8", "bd-master-opplugin"), number);
                    this.addErrorMessage(ex, superror);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Walks every entity in the validator's dataEntities; an empty tax entry is never checked,
     * even when no registration place is set.
     */
    protected void checkTaxCertificate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject masterData = dataEntity.getDataEntity();
            DynamicObject taxRegistPlace = masterData.getDynamicObject("taxregistplace");
            DynamicObjectCollection taxEntry = masterData.getDynamicObjectCollection("entry_tax");
            if (!taxEntry.isEmpty() && taxRegistPlace == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请先维护税务注册地。", "CustomerAndSupplierSaveValidator_11", "bd-master-opplugin"));
            } else if (!taxEntry.isEmpty() && taxRegistPlace != null) {
                // With a place set, the names of failing certificates are gathered and reported in
                // one message per entity.
                String invalidTaxCertificateNames = this.getInvalidTaxCertificateNames(taxRegistPlace, taxEntry);
                if (StringUtils.isNotBlank(invalidTaxCertificateNames)) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("税务资质%1$s不合法，请检查数据的使用状态是否为可用且国家地区等于税务注册地。", "CustomerAndSupplierSaveValidator_12", "bd-master-opplugin"), invalidTaxCertificateNames));
                }
            }
        }

    }

    /**
     * A certificate fails when it is not enabled, not audited, or its country id differs from the
     * registration place id; rows without a certificate are skipped.
     */
    private String getInvalidTaxCertificateNames(DynamicObject taxRegistPlace, DynamicObjectCollection taxEntry) {
        Set<String> taxCertificateNames = new HashSet<>(16);
        Long taxRegistPlaceId = taxRegistPlace.getLong("id");
        for (DynamicObject tax : taxEntry) {
            DynamicObject taxCertificate = tax.getDynamicObject("taxcertificate");
            if (taxCertificate != null) {
                DynamicObject taxCertificateCountry = taxCertificate.getDynamicObject("country");
                // A certificate with no country is compared using 0 as its country id.
                Long taxCertificateCountryId = taxCertificateCountry == null ? 0L : taxCertificateCountry.getLong("id");
                String taxCertificateName = taxCertificate.getLocaleString("name").getLocaleValue();
                String taxCertificateEnable = taxCertificate.getString("enable");
                String taxCertificateStatus = taxCertificate.getString("status");
                if (!EnableEnum.ENABLE.getCode().equals(taxCertificateEnable) || !StatusEnum.AUDIT.getCode().equals(taxCertificateStatus) || !taxRegistPlaceId.equals(taxCertificateCountryId)) {
                    // The set keeps each failing name once even if several rows use the same
                    // certificate.
                    taxCertificateNames.add(taxCertificateName);
                }
            }
        }

        // A non-empty set prints as a bracketed, comma-separated list such as "[A, B]"; the empty
        // string lets the caller's isNotBlank test skip the message.
        return taxCertificateNames.isEmpty() ? "" : taxCertificateNames.toString();
    }

    @Override
    public void validate() {
        // The parent's checks run first, and the partner check below adds its messages after
        // theirs.
        super.validate();
        // The business partner field is required only when BizpartnerHelper.isEnablepartner()
        // returns false; otherwise this method adds nothing beyond the parent's checks.
        if (!BizpartnerHelper.isEnablepartner()) {
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                if (dataEntity.getDataEntity().getDynamicObject("bizpartner") == null) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("保存客商商务伙伴必须录入，请检查。", "CustomerAndSupplierSaveValidator_13", "bd-master-opplugin"));
                }
            }
        }

    }
}
