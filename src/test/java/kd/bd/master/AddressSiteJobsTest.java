/*
 * Runs the save, delete and import operations for addresses and customer and supplier sites, and
 * checks which rows each operation refuses, with which messages, and what is stored afterwards.
 * owners() puts two customers and one supplier before each test, and the address rows that addr
 * builds point at one of them. The results are read through errors, getSuccessPkIds and the stored
 * rows, so a change to a validator's message text or to the order of refused rows breaks these
 * assertions.
 */
package kd.bd.master;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/** Addresses and sites. */
class AddressSiteJobsTest extends JobTestBase {
    /**
     * Exact message expected when a customer address flagged isdeliveryaddress is deleted.
     */
    static final String DELIVERY_REFUSED = "数据来源是全渠道云，根据全渠道云-渠道客户中心-渠道信息-渠道收货地址路径找到对应渠道收货地址基础资料删除";

    /**
     * Runs before each test. Customers 300 and 301 and supplier 310 have masterid equal to id,
     * which the site test later reads back as cusmasterid and supmasterid.
     */
    @BeforeEach
    void owners() {
        put("bd_customer", "{id: 300, number: 'C1', name: 'c1', createorg: 100, masterid: 300}");
        put("bd_customer", "{id: 301, number: 'C2', name: 'c2', createorg: 100, masterid: 301}");
        put("bd_supplier", "{id: 310, number: 'S1', name: 's1', createorg: 100, masterid: 310}");
    }

    /**
     * Builds an address row whose number is also its name. An owner starting with '3' becomes that
     * customer id, and any other owner, such as "s", becomes supplier 310. extra is pasted in as
     * it is, so it must begin with a comma.
     */
    static String addr(String number, String owner, String extra) {
        return "{number: '" + number + "', name: '" + number + "', createorg: 100, "
                + (owner.startsWith("3") ? "customer: " + owner + ", isCustomer: true" : "supplier: 310, isSupplier: true") + extra + "}";
    }

    static List<String> numbers(String entity) {
        return all(entity).stream().map(o -> o.getString("number")).toList();
    }

    @Test
    void addressSaveJob() {
        put("bd_tradeterms", "{id: 90, number: 'FOB', name: 'FOB'}");
        // A1 is stored as customer 300's default address and A9 as supplier 310's default, so the
        // batch below clashes with both.
        put("bd_address", addr("A1", "300", ", default: true"));
        put("bd_address", addr("A9", "s", ", default: true"));
        // A3 fails as a second default for 300 and A1/300 as a duplicate code. A9 fails twice, on
        // its code and on its default, and A5's purpose value needs a trade term it lacks. A2, A1
        // for 301, A6 with term 90 and A7 all save, because codes and defaults are checked per
        // owner.
        OperationResult r = op("save", "bd_address", "[" + addr("A2", "300", "") + "," + addr("A1", "301", ", default: true") + ","
                + addr("A3", "300", ", default: true") + "," + addr("A1", "300", "") + "," + addr("A9", "s", ", default: true") + ","
                + addr("A5", "301", ", customeraddrsspurpose: 1004930604598324224") + ","
                + addr("A6", "301", ", customeraddrsspurpose: 1004931353885569024, hihn_tradeterms: 90") + ","
                + addr("A7", "s", ", customeraddrsspurpose: 1004931353885569024") + "]");
        assertEquals(List.of(" 同一个客户下的地址中只允许指定一个默认地址。", " 同一个客户下的地址中编码不允许重复。", " 同一个供应商下的地址中编码不允许重复。",
                " 同一个供应商下的地址中只允许指定一个默认地址。", "当客户地址用途为“自由交货地址”时，贸易术语不能为空。"), errors(r));
        // The two stored rows come first, then the four saved rows in batch order.
        assertEquals(List.of("A1", "A9", "A2", "A1", "A6", "A7"), numbers("bd_address"));
        DynamicObject saved = load("bd_address", r.getSuccessPkIds().get(0));
        assertEquals(List.of("C", "1"), List.of(saved.getString("status"), saved.getString("enable")));
        // Re-saving a stored address by id does not count that address against itself as a
        // duplicate.
        assertTrue(op("save", "bd_address", "[{id: " + all("bd_address").get(0).getPkValue() + ", name: 'again'}]").isSuccess());
    }

    @Test
    void addressDeleteJob() {
        put("bd_address", "{id: 500, number: 'A1', name: 'a', customer: 300, isCustomer: true, isdeliveryaddress: true}");
        put("bd_address", "{id: 501, number: 'A2', name: 'a', customer: 300, isCustomer: true}");
        put("bd_address", "{id: 502, number: 'A3', name: 'a', supplier: 310, isSupplier: true, isdeliveryaddress: true}");
        // Only the customer's delivery address is refused. Supplier address 502 is deleted even
        // though it is flagged the same way.
        OperationResult r = opIds("delete", "bd_address", new Object[] {500L, 501L, 502L});
        assertEquals(List.of(DELIVERY_REFUSED), errors(r));
        assertEquals(List.of(501L, 502L), r.getSuccessPkIds());
        // The ischeck=false option skips the delivery-address check, so 500 can then be deleted.
        assertTrue(opIds("delete", "bd_address", new Object[] {500L}, "ischeck", "false").isSuccess());
        assertTrue(all("bd_address").isEmpty());
    }

    @Test
    void siteSaveJob() {
        OperationResult r = op("save", "bd_customersite", "[{number: 'CS1', name: 's', createorg: 100, useorg: 100, customer: 300,"
                + " entry_bank: [{bankaccount: '1', isdefault_bank: true}]}, {number: 'CS2', name: 's2', createorg: 100, customer: 301}]");
        assertTrue(r.isSuccess(), () -> errors(r).toString());
        DynamicObject site = load("bd_customersite", r.getSuccessPkIds().get(0));
        // A new site is audited and enabled, gets control strategy '2', and copies customer 300's
        // masterid.
        assertEquals(List.of("C", "1", "2", 300L), List.of(site.getString("status"), site.getString("enable"), site.getString("ctrlstrategy"),
                site.getLong("cusmasterid")));
        // CS1 repeats a stored code and name under the same customer, CS3 names no customer, and
        // CS4 has two default bank rows.
        OperationResult refused = op("save", "bd_customersite", "[{number: 'CS1', name: 's', createorg: 100, useorg: 100, customer: 300},"
                + " {number: 'CS3', name: 's3', createorg: 100}, {number: 'CS4', name: 's4', createorg: 100, customer: 301,"
                + " entry_bank: [{bankaccount: '1', isdefault_bank: true}, {bankaccount: '2', isdefault_bank: true}]}]");
        assertEquals(List.of("相同主数据下已存在相同编码名称的地点数据，新增失败。", "客户地点绑定的客户数据不存在。", "银行信息只允许一个默认值。"), errors(refused));
        assertTrue(op("save", "bd_customersite", "[{id: " + site.getPkValue() + ", name: 's'}]").isSuccess());
        // A supplier site without a supplier is refused. SS1 saves and takes supplier 310's
        // masterid.
        OperationResult sup = op("save", "bd_suppliersite", "[{number: 'SS1', name: 's', createorg: 100, supplier: 310}, {number: 'SS2', name: 's2'}]");
        assertEquals(List.of("供应商地点绑定的供应商数据不存在。"), errors(sup));
        assertEquals(310L, load("bd_suppliersite", sup.getSuccessPkIds().get(0)).getLong("supmasterid"));
    }

    @Test
    void addressImportJobGivesTheAddressThatGoesWithItsCustomer() {
        // Log rows count from 1. Row 2 has no owner and row 3 has no create org, so only A1 and A4
        // are imported. The customer is given by number inside a JSON string, and org O1 resolves
        // to id 100.
        List<String> log = importRows("bd_address", "new", "[{number: 'A1', name: 'a', customer: '{\"number\": \"C1\"}', createorg: {number: 'O1'},"
                + " admindivision: '80'}, {number: 'A2', name: 'a', createorg: {number: 'O1'}}, {number: 'A3', name: 'a', customer: '{\"number\": \"C1\"}'},"
                + " {number: 'A4', name: 'a', supplier: {number: 'S1'}, createorg: {number: 'O1'}}]");
        assertEquals(List.of("row 2 failed: 导入地址信息数据需要指定归属于哪个供应商或者客户，当前数据不符合要求，引入失败。",
                "row 3 failed: 导入地址信息数据需要指定供应商或者客户的创建组织，创建组织需要必录，当前数据不符合要求，引入失败。"), log);
        assertEquals(List.of("A1", "A4"), numbers("bd_address"));
        DynamicObject a = all("bd_address").get(0);
        // The text '80' is stored as the admin division id 80.
        assertEquals(List.of(300L, true, 80L, 100L), List.of(a.getLong("customerid"), a.getBoolean("iscustomeradd"), a.getLong("admindivisiondata"),
                a.getLong("createorg")));
        assertEquals(310L, all("bd_address").get(1).getLong("supplierid"));
        // Deleting customer 300 removes its address A1 too.
        assertTrue(opIds("delete", "bd_customer", new Object[] {300L}).isSuccess());
        assertEquals(List.of("A4"), numbers("bd_address"));
    }
}
