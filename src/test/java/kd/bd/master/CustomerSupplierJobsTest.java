/*
 * Runs the customer, supplier and business-partner operations (save, submit, delete, enable,
 * disable) and the org-change and modify hooks of the base-data control plugin, then checks the
 * refusal messages and the stored rows. Most rows come from row(), which places a new record in
 * group 200 or 210 of the basic standard, and from stored(), which adds the group detail and
 * address that a delete must clean up. param switches such as enablepartner and
 * enableinternalcompany are set partway through some tests, so the steps before and after a switch
 * test different paths. Group-detail rows are read straight from the Store by owner id.
 */
package kd.bd.master;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.standin.Registry;
import kd.bos.standin.Store;

/** Customers, suppliers and partners. */
class CustomerSupplierJobsTest extends JobTestBase {
    /**
     * Entity keys used throughout. Their group-detail entity is the key plus "groupdetail", and
     * the owner field is the key without its "bd_" prefix.
     */
    static final String CUS = "bd_customer", SUP = "bd_supplier";

    /**
     * Org 101 is a child of org 100, and an enabled customer group 200 and supplier group 210 in
     * the basic standards belong to org 100.
     */
    @BeforeEach
    void groups() {
        put("bos_org", "{id: 101, number: 'O2', name: 'Org two', parent: 100}");
        put("bd_customergroup", "{id: 200, number: 'G', name: 'g', standard: " + CUS_STD + ", createorg: 100, enable: '1'}");
        put("bd_suppliergroup", "{id: 210, number: 'G', name: 'g', standard: " + SUP_STD + ", createorg: 100, enable: '1'}");
    }

    /** A new customer or supplier row of org 100 in group 200 or 210 of the basic standard; extra fields replace or add. */
    static String row(String entity, String number, String name, String extra) {
        boolean cus = CUS.equals(entity);
        return "{number: '" + number + "', name: '" + name + "', type: '1', createorg: 100, entry_groupstandard: [{standardid: "
                + (cus ? CUS_STD : SUP_STD) + ", groupid: " + (cus ? 200 : 210) + "}]" + extra + "}";
    }

    /**
     * Checks that each given message is present, but not their order and not whether other
     * messages exist.
     */
    static void assertErrors(OperationResult r, String... messages) {
        assertFalse(r.isSuccess());
        for (String m : messages) {
            assertTrue(errors(r).contains(m), () -> m + " not in " + errors(r));
        }
    }

    /**
     * Finds group-detail rows by owner. For "bd_customer" this selects bd_customergroupdetail rows
     * whose customer field equals pk.
     */
    static List<DynamicObject> details(String entity, Object pk) {
        return Store.select(entity + "groupdetail", new QFilter(entity.substring(3), "=", pk));
    }

    @Test
    void customerSaveAndSubmitJob() {
        // With both switches on, each saved customer gets a business partner, and the stored
        // supplier named East, the same name as C1, takes C1's linkman.
        param("enablepartner", "true");
        param("syncbizinfo", "true");
        put("bd_customergroup", "{id: 201, number: 'G2', name: 'g2', standard: " + CUS_STD + ", createorg: 100, enable: '1'}");
        put(SUP, "{id: 300, number: 'S1', name: 'East', type: '1', createorg: 100, masterid: 300}");
        OperationResult r = op("save", CUS, "[" + row(CUS, "C1", "East", ", linkman: 'Li'") + "," + row(CUS, "C2", "South", "") + "]");
        assertTrue(r.isSuccess(), () -> errors(r).toString());
        assertEquals(2, r.getSuccessPkIds().size());
        // For each saved customer, masterid and the invoice, delivery and payment customer refs
        // point at the customer itself. It is saved in status 'A' and enabled, and has one detail
        // row for group 200.
        for (Object pk : r.getSuccessPkIds()) {
            DynamicObject c = load(CUS, pk);
            assertEquals(pk, c.getLong("masterid"));
            assertEquals("A", c.getString("status"));
            assertEquals("1", c.getString("enable"));
            for (String f : new String[] {"invoicecustomerid", "delivercustomerid", "paymentcustomerid"}) {
                assertEquals(pk, c.getLong(f));
            }
            assertTrue(load("bd_bizpartner", c.getLong("bizpartner")).getBoolean("iscustomer"));
            DynamicObject d = details(CUS, pk).get(0);
            assertEquals(List.of(CUS_STD, 200L, ORG), List.of(d.getLong("standard"), d.getLong("group"), d.getLong("createorg")));
        }
        assertEquals("Li", load(SUP, 300L).getString("linkman"));
        Object id = r.getSuccessPkIds().get(0);
        long detailId = details(CUS, id).get(0).getLong("id");
        // Moving the customer to group 201 updates the existing detail row in place, so its id
        // stays the same.
        assertTrue(op("save", CUS, "[{id: " + id + ", entry_groupstandard: [{standardid: " + CUS_STD + ", groupid: 201}]}]").isSuccess());
        assertEquals(List.of(detailId, 201L), List.of(details(CUS, id).get(0).getLong("id"), details(CUS, id).get(0).getLong("group")));
        // Submitting with an empty group entry sets status 'B' and drops this customer's detail.
        // Only the detail of the other customer is left.
        assertTrue(op("submit", CUS, "[{id: " + id + ", entry_groupstandard: []}]").isSuccess());
        assertEquals("B", load(CUS, id).getString("status"));
        assertTrue(details(CUS, id).isEmpty());
        assertEquals(1, all("bd_customergroupdetail").size());
    }

    @Test
    void uniquenessPersonsAndDefaultRowsAreChecked() {
        // A stored C1 and a stored person-type customer named Zhang with ID number ID1 give the
        // batch something to clash with.
        put(CUS, "{id: 300, number: 'C1', name: 'One', type: '1', createorg: 100, masterid: 300}");
        put(CUS, "{id: 301, number: 'P1', name: 'Zhang', type: '4', idno: 'ID1', createorg: 100, masterid: 301}");
        String two = ", entry_linkman: [{contactperson: 'a', isdefault_linkman: true}, {contactperson: 'b', isdefault_linkman: true}],"
                + " entry_bank: [{bankaccount: '1', isdefault_bank: true}, {bankaccount: '2', isdefault_bank: true}]";
        // Only C4 is valid. C1 repeats a code in org 100, C2 has create org 0, P2 is a person
        // without an ID number, P3 repeats Zhang's name and ID, and C3 has two default contacts
        // and two default banks. C3 raises two errors.
        OperationResult r = op("save", CUS, "[" + row(CUS, "C1", "New", "") + "," + row(CUS, "C2", "N2", ", createorg: 0")
                + "," + row(CUS, "P2", "Wang", ", type: '4'") + "," + row(CUS, "P3", "Zhang", ", type: '4', idno: 'ID1'")
                + "," + row(CUS, "C3", "N3", two) + "," + row(CUS, "C4", "N4", "") + "]");
        assertErrors(r, "同一个创建组织下存在相同编码的客户，禁止保存。", "创建组织不允许为空。", "请填写工商信息中的身份证号。",
                "存在名称和身份证号相同的客户，禁止保存。", "联系人信息中只能有一个默认且有效的联系人。", "银行信息中只能有一个默认。");
        assertEquals(1, r.getSuccessPkIds().size());
        // Submit uses its own duplicate-code messages. For suppliers, two S1 rows in one batch
        // clash with each other although neither is stored.
        assertErrors(op("submit", CUS, "[" + row(CUS, "C1", "New", "") + "]"), "同一个创建组织下存在相同编码的客户，禁止提交。");
        assertErrors(op("submit", SUP, "[" + row(SUP, "S1", "A", "") + "," + row(SUP, "S1", "B", "") + "]"),
                "同一个创建组织下存在相同编码的供应商，禁止提交。");
        // Turning off these two save validators through bd_validatorcfg lets the row with two
        // defaults save.
        put("bd_validatorcfg", "{entity: 'bd_customer', key: 'cus_linkdefault_save', operatekey: 'save', enable: '0'}");
        put("bd_validatorcfg", "{entity: 'bd_customer', key: 'cus_bankdefault_save', operatekey: 'save', enable: '0'}");
        assertTrue(op("save", CUS, "[" + row(CUS, "C5", "N5", two) + "]").isSuccess());
    }

    @Test
    void groupsMustBeUsableEnabledAndGiven() {
        // Org 102 has no parent, so its group 202 is outside org 100's tree. Group 203 is
        // disabled.
        put("bos_org", "{id: 102, number: 'O3', name: 'Org three'}");
        put("bd_customergroup", "{id: 202, number: 'X', name: 'other', standard: " + CUS_STD + ", createorg: 102, enable: '1'}");
        put("bd_customergroup", "{id: 203, number: 'D', name: 'off', standard: " + CUS_STD + ", createorg: 100, enable: '0'}");
        String noGroup = "{number: 'C4', name: 'n4', type: '1', createorg: 100, entry_groupstandard: [{standardid: " + CUS_STD + "}]}";
        String noRows = "{number: 'C0', name: 'n0', type: '1', createorg: 100, entry_groupstandard: []}";
        // replace swaps group id 200 in the built row. Only C3, created in child org 101 with org
        // 100's group 200, passes. noRows and noGroup are both refused, so a group must be present
        // and filled.
        OperationResult r = op("save", CUS, "[" + noRows + "," + noGroup + "," + row(CUS, "C1", "n1", "").replace("200", "202") + ","
                + row(CUS, "C2", "n2", "").replace("200", "203") + "," + row(CUS, "C3", "n3", ", createorg: 101") + "]");
        assertErrors(r, "当前分类“other”在当前组织不允许使用。", "当前分类“off”已禁用，保存失败。", "请填写[分类标准]页签 基本分类标准的分类。");
        assertEquals(1, r.getSuccessPkIds().size());
        assertEquals(101L, load(CUS, r.getSuccessPkIds().get(0)).getLong("createorg"));
        assertErrors(op("submit", CUS, "[" + row(CUS, "C5", "n5", "").replace("200", "203") + "]"), "当前分类“off”已禁用，提交失败。");
        // Once a group with id 1 exists, the row that gives only a standard can save.
        put("bd_customergroup", "{id: 1, number: 'DEF', name: 'default', createorg: 100, enable: '1'}");
        assertTrue(op("save", CUS, "[" + noGroup + "]").isSuccess());
    }

    @Test
    void internalCompanyIsUniqueInBatchAndStoreWhenSwitchedOn() {
        param("enablepartner", "true");
        put("bos_org", "{id: 150, number: 'I1', name: 'ic1'}");
        put("bos_org", "{id: 151, number: 'I2', name: 'ic2'}");
        put(CUS, "{id: 300, number: 'X0', name: 'old', createorg: 100, masterid: 300, internal_company: 150}");
        put("bos_org", "{id: 152, number: 'I3', name: 'ic3'}");
        // Before enableinternalcompany is on, two rows may share internal company 152.
        assertTrue(op("save", CUS, "[" + row(CUS, "Y1", "y1", ", internal_company: 152") + "," + row(CUS, "Y2", "y2", ", internal_company: 152") + "]")
                .isSuccess());
        param("enableinternalcompany", "true");
        // Runs once for customers and once for suppliers. Each pass re-puts id 300 of that entity
        // with internal company 150.
        for (String[] e : new String[][] {{CUS, "客户"}, {SUP, "供应商"}}) {
            put(e[0], "{id: 300, number: 'X0', name: 'old', createorg: 100, masterid: 300, internal_company: 150}");
            // X1 clashes with stored X0 (150). X3 clashes with X2 earlier in the batch (151), so
            // X2 is the only one saved.
            OperationResult r = op("save", e[0], "[" + row(e[0], "X1", "n1", ", internal_company: 150") + ","
                    + row(e[0], "X2", "n2", ", internal_company: 151") + "," + row(e[0], "X3", "n3", ", internal_company: 151") + "]");
            assertErrors(r, "内部业务单元与" + e[1] + "编码为【X0】的内部业务单元一致，数据重复。",
                    "内部业务单元与导入文件中" + e[1] + "编码为【X2】的内部业务单元一致，数据重复。");
            assertEquals(1, r.getSuccessPkIds().size());
            // Re-saving the stored row itself does not trip its own internal-company check.
            assertTrue(op("save", e[0], "[{id: 300, name: 'old2'}]").isSuccess());
        }
    }

    @Test
    void taxRowsNeedPlaceAndValidCertificates() {
        param("enablepartner", "true");
        put("bd_country", "{id: 50, number: 'CN', name: 'cn'}");
        put("bd_country", "{id: 51, number: 'US', name: 'us'}");
        put("bd_taxcertificate", "{id: 60, number: 'T1', name: 'good', country: 50, enable: '1', status: 'C'}");
        put("bd_taxcertificate", "{id: 61, number: 'T2', name: 'foreign', country: 51, enable: '1', status: 'C'}");
        put("bd_taxcertificate", "{id: 62, number: 'T3', name: 'off', country: 50, enable: '0', status: 'C'}");
        // C1 has a tax row but no registration place. C2 adds certificate 61 from country 51
        // against place 50. Only C3, with an enabled certificate from its own country, saves.
        OperationResult r = op("save", CUS, "[" + row(CUS, "C1", "n1", ", entry_tax: [{taxcertificate: 60}]") + ","
                + row(CUS, "C2", "n2", ", taxregistplace: 50, entry_tax: [{taxcertificate: 60}, {taxcertificate: 61}]") + ","
                + row(CUS, "C3", "n3", ", taxregistplace: 50, entry_tax: [{taxcertificate: 60}]") + "]");
        assertErrors(r, "请先维护税务注册地。", "税务资质[foreign]不合法，请检查数据的使用状态是否为可用且国家地区等于税务注册地。");
        assertEquals("C3", load(CUS, r.getSuccessPkIds().get(0)).getString("number"));
        // The disabled certificate 62 is refused for suppliers too, though its country matches.
        assertErrors(op("save", SUP, "[" + row(SUP, "S1", "n1", ", taxregistplace: 50, entry_tax: [{taxcertificate: 62}]") + "]"),
                "税务资质[off]不合法，请检查数据的使用状态是否为可用且国家地区等于税务注册地。");
    }

    @Test
    void supplierSaveAndSubmitJob() {
        put("bd_bizpartner", "{id: 250, number: 'P1', name: 'p1', enable: '1'}");
        // With enablepartner off, the row naming partner 250 saves and S2 is refused for having no
        // partner.
        OperationResult r = op("save", SUP, "[" + row(SUP, "S1", "n1", ", bizpartner: 250") + "," + row(SUP, "S2", "n2", "") + "]");
        assertErrors(r, "保存客商商务伙伴必须录入，请检查。");
        Object pk = r.getSuccessPkIds().get(0);
        DynamicObject s = load(SUP, pk);
        // The saved supplier gets its own id as masterid, supplier_status 1, status 'A' and
        // enabled, and its invoice, receiving and delivery refs point at itself.
        assertEquals(List.of(pk, 1L, "A", "1"), List.of(s.getLong("masterid"), s.getLong("supplier_status"), s.getString("status"), s.getString("enable")));
        for (String f : new String[] {"invoicesupplierid", "receivingsupplierid", "deliversupplierid"}) {
            assertEquals(pk, s.getLong(f));
        }
        assertEquals(210L, details(SUP, pk).get(0).getLong("group"));
        // With enablepartner on, S2 can now be submitted. It gets status 'B' and a partner flagged
        // issupplier.
        param("enablepartner", "true");
        r = op("submit", SUP, "[" + row(SUP, "S2", "n2", "") + "]");
        s = load(SUP, r.getSuccessPkIds().get(0));
        assertEquals("B", s.getString("status"));
        assertTrue(load("bd_bizpartner", s.getLong("bizpartner")).getBoolean("issupplier"));
    }

    /** Stored customer or supplier with a partner, a group detail and an address. */
    static void stored(String entity, long id, String number, long partner, String address) {
        // partner 0 leaves bizpartner unset. address null adds no address, "" adds a plain one,
        // and other text adds fields, such as ", isdeliveryaddress: true".
        boolean cus = CUS.equals(entity);
        put(entity, "{id: " + id + ", number: '" + number + "', name: '" + number + "', createorg: 100, masterid: " + id
                + (partner == 0 ? "" : ", bizpartner: " + partner) + "}");
        put(entity + "groupdetail", "{standard: " + (cus ? CUS_STD : SUP_STD) + ", group: " + (cus ? 200 : 210) + ", createorg: 100, "
                + entity.substring(3) + ": " + id + "}");
        if (address != null) {
            put("bd_address", "{number: 'A" + id + "', name: 'a', " + entity.substring(3) + ": " + id + ", "
                    + (cus ? "isCustomer" : "isSupplier") + ": true" + address + "}");
        }
    }

    @Test
    void customerDeleteJob() {
        put("bd_bizpartner", "{id: 250, number: 'P1', name: 'p1', enable: '1', iscustomer: true}");
        put("bd_bizpartner", "{id: 251, number: 'P2', name: 'p2', enable: '1', iscustomer: true, issupplier: true}");
        stored(CUS, 300, "C1", 250, "");
        stored(CUS, 301, "C2", 251, null);
        stored(SUP, 310, "S1", 251, null);
        // Customer 301 still has a site, yet the delete below goes through.
        put("bd_customersite", "{number: 'CS', name: 's', customer: 301}");
        OperationResult r = opIds("delete", CUS, new Object[] {300L, 301L});
        assertTrue(r.isSuccess(), () -> errors(r).toString());
        // Deleting removes the customers with their group details and addresses. Partner 250, used
        // only by a customer, is deleted. Partner 251 keeps its supplier flag and loses only
        // iscustomer.
        assertTrue(all(CUS).isEmpty());
        assertTrue(all("bd_customergroupdetail").isEmpty());
        assertTrue(all("bd_address").isEmpty());
        assertNull(load("bd_bizpartner", 250L));
        assertFalse(load("bd_bizpartner", 251L).getBoolean("iscustomer"));
        assertTrue(load("bd_bizpartner", 251L).getBoolean("issupplier"));
    }

    @Test
    void deleteIsRefusedForPartnerUsersReferencedPartnersAndDeliveryAddresses() {
        // Partner 252 has an enabled partner user, and both a customer and a supplier use it.
        put("bd_bizpartner", "{id: 252, number: 'P3', name: 'p3', enable: '1'}");
        put("bos_bizpartneruser", "{number: 'U1', bizpartner: 252, enable: '1'}");
        stored(CUS, 300, "C1", 252, null);
        stored(SUP, 310, "S1", 252, null);
        assertEquals(List.of("删除失败，此客户存在商户伙伴用户不允许删除。"), errors(opIds("delete", CUS, new Object[] {300L})));
        // With partnerrefcheck on, the supplier delete also reports that the partner is referenced
        // by bos_bizpartneruser.
        param("partnerrefcheck", "true");
        assertErrors(opIds("delete", SUP, new Object[] {310L}), "删除失败，此供应商存在商户伙伴用户不允许删除。",
                "删除失败，关联的商务伙伴已被“bos_bizpartneruser”引用。");
        stored(CUS, 302, "C3", 0, ", isdeliveryaddress: true");
        stored(CUS, 303, "C4", 0, "");
        // 302's delivery address is refused, and 303 is not deleted either. The counts below show
        // that one refused row blocks the whole batch: three customers, two addresses and three
        // group details remain.
        OperationResult r = opIds("delete", CUS, new Object[] {302L, 303L});
        assertTrue(errors(r).get(0).startsWith("数据来源是全渠道云"), () -> errors(r).toString());
        assertTrue(r.getSuccessPkIds().isEmpty());
        assertEquals(List.of(3, 2, 3), List.of(all(CUS).size(), all("bd_address").size(), all("bd_customergroupdetail").size()));
    }

    @Test
    void supplierDeleteJob() {
        put("bd_bizpartner", "{id: 250, number: 'P1', name: 'p1', enable: '1', iscustomer: true, issupplier: true}");
        put("bd_bizpartner", "{id: 253, number: 'P4', name: 'p4', enable: '1', issupplier: true}");
        // A supplier's delivery address does not block the delete, unlike a customer's.
        stored(SUP, 310, "S1", 250, ", isdeliveryaddress: true");
        stored(SUP, 311, "S2", 253, null);
        stored(CUS, 300, "C1", 250, null);
        assertTrue(opIds("delete", SUP, new Object[] {310L, 311L}).isSuccess());
        assertTrue(all(SUP).isEmpty() && all("bd_suppliergroupdetail").isEmpty() && all("bd_address").isEmpty());
        assertNull(load("bd_bizpartner", 253L));
        assertFalse(load("bd_bizpartner", 250L).getBoolean("issupplier"));
    }

    @Test
    void enableJobsNeedAnEnabledPartner() {
        put("bd_bizpartner", "{id: 250, number: 'P1', name: 'p1', enable: '1'}");
        put("bd_bizpartner", "{id: 251, number: 'P2', name: 'p2', enable: '0'}");
        for (String e : new String[] {CUS, SUP}) {
            // In each pass, 300 uses enabled partner 250, 301 uses disabled partner 251, and 302
            // has no partner. Only 301 is refused.
            put(e, "{id: 300, number: 'X1', name: 'x1', createorg: 100, bizpartner: 250, enable: '0'}");
            put(e, "{id: 301, number: 'X2', name: 'x2', createorg: 100, bizpartner: 251, enable: '0'}");
            put(e, "{id: 302, number: 'X3', name: 'x3', createorg: 100, enable: '0'}");
            OperationResult r = opIds("enable", e, new Object[] {300L, 301L, 302L});
            // The supplier message ends with a full stop and the customer message does not. Both
            // are compared exactly.
            assertEquals(List.of(CUS.equals(e) ? "启用失败，请先启用客户对应的商务伙伴" : "启用失败，请先启用供应商对应的商务伙伴。"), errors(r));
            assertEquals(List.of(300L, 302L), r.getSuccessPkIds());
            assertEquals(List.of("1", "0", "1"), all(e).stream().map(o -> o.getString("enable")).toList());
        }
    }

    @Test
    void partnerDeleteAndDisableJobs() {
        for (int i = 0; i < 5; i++) {
            put("bd_bizpartner", "{id: " + (250 + i) + ", number: 'P" + i + "', name: 'p', enable: '1'}");
        }
        // Partner 250 backs an enabled customer and 251 an enabled supplier. 252's customer is
        // disabled, and 253 has an enabled partner user. 254 is unused.
        put(CUS, "{id: 300, number: 'C1', name: 'c', createorg: 100, bizpartner: 250, enable: '1'}");
        put(SUP, "{id: 310, number: 'S1', name: 's', createorg: 100, bizpartner: 251, enable: '1'}");
        put(CUS, "{id: 301, number: 'C2', name: 'c', createorg: 100, bizpartner: 252, enable: '0'}");
        put("bos_bizpartneruser", "{number: 'U', bizpartner: 253, enable: '1'}");
        OperationResult r = opIds("disable", "bd_bizpartner", new Object[] {250L, 251L, 252L, 253L, 254L});
        // Exact list order: the supplier refusal comes before the customer one even though 250
        // precedes 251.
        assertEquals(List.of("禁用失败，请先禁用商务伙伴关联的供应商。", "禁用失败，请先禁用商务伙伴关联的客户。", "禁用失败，请先禁用商务伙伴关联的商务伙伴用户。"), errors(r));
        // A disabled customer does not block disabling 252.
        assertEquals(List.of(252L, 254L), r.getSuccessPkIds());
        assertEquals("0", load("bd_bizpartner", 252L).getString("enable"));
        // Delete still refuses 252 because of its disabled customer, so only 254 goes and four
        // partners remain.
        r = opIds("delete", "bd_bizpartner", new Object[] {250L, 251L, 252L, 254L});
        assertErrors(r, "商务伙伴关联的供应商存在，不可删除。", "商务伙伴关联的客户存在，不可删除。");
        assertEquals(List.of(254L), r.getSuccessPkIds());
        assertEquals(4, all("bd_bizpartner").size());
    }

    @Test
    void orgChangeAndModifyJobs() {
        param("enablepartner", "true");
        for (String e : new String[] {CUS, SUP}) {
            String x = CUS.equals(e) ? "customer" : "supplier";
            String[] refs = CUS.equals(e) ? new String[] {"invoicecustomerid", "delivercustomerid", "paymentcustomerid"}
                    : new String[] {"invoicesupplierid", "receivingsupplierid", "deliversupplierid"};
            // 300 and 302 share code X1 in orgs 100 and 101. 303 has masterid 300, two refs to 300
            // and one to 301.
            stored(e, 300, "X1", 0, null);
            put(e, "{id: 301, number: 'X2', name: 'x2', type: '1', createorg: 100, masterid: 301}");
            put(e, "{id: 302, number: 'X1', name: 'x1b', type: '1', createorg: 101, masterid: 302}");
            put(e, "{id: 303, number: 'X3', name: 'x3', createorg: 101, useorg: 101, masterid: 300, " + refs[0] + ": 300, "
                    + refs[1] + ": 300, " + refs[2] + ": 301}");
            IBaseDataCtrlPlugin ctrl = Registry.controlPlugin(e);
            // Moving 300 and 301 to org 101 refuses 300, because X1 already exists there. 301
            // moves, with both createorg and org becoming 101.
            Map<Long, String> msgs = ctrl.orgPermChangeCheck(List.of(300L, 301L), load("bos_org", 101L));
            assertEquals(Map.of(300L, "同一个创建组织下存在相同编码的" + (CUS.equals(e) ? "客户" : "供应商") + "，禁止保存。"), msgs);
            assertEquals(List.of(100L, 101L, 101L), List.of(load(e, 300L).getLong("createorg"), load(e, 301L).getLong("createorg"),
                    load(e, 301L).getLong("org")));
            // handleModify repoints the refs that held the master id 300 to 303 itself, leaves the
            // ref to 301, and copies the master's group detail to 303.
            ctrl.handleModify(load(e, 303L));
            DynamicObject m = load(e, 303L);
            assertEquals(List.of(303L, 303L, 301L), List.of(m.getLong(refs[0]), m.getLong(refs[1]), m.getLong(refs[2])));
            assertEquals(CUS.equals(e) ? 200L : 210L, details(e, 303L).get(0).getLong("group"));
            DynamicObject own = put(e, "{id: 304, number: 'X4', name: 'x4', createorg: 101, useorg: 101, masterid: 300,"
                    + " entry_groupstandard: [{standardid: " + (CUS.equals(e) ? CUS_STD : SUP_STD) + ", groupid: " + (CUS.equals(e) ? 200 : 210) + "}]}");
            // For a row with its own group entry, the detail's create org is 100 (the master's
            // create org, not the row's 101), and its owner field is the row id 304.
            ctrl.handleModify(own);
            assertEquals(List.of(100L, 304L), List.of(details(e, 304L).get(0).getLong("createorg"), details(e, 304L).get(0).getLong(x)));
        }
    }
}
