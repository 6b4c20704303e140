/*
 * Imports default group-standard settings and material and customer groups through importRows,
 * then reads the results back from the Store by number or object. The setting tests cover a "new"
 * run, an "override" run keyed on master type and business object, and a batch in which most rows
 * break one rule each. The log lists failed rows by their 1-based position. The group tests check
 * how the import fills in a row's standard, parent id and dotted full name, including parents that
 * are imported earlier in the same batch.
 */
package kd.bd.master;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Registry;
import kd.bos.standin.Store;

/** Default group standard setting import and group import. */
class GroupImportJobsTest extends JobTestBase {
    private static final String SET = "bd_groupstandardset";

    /**
     * Returns the only row whose field equals value. It returns null when none match and also when
     * more than one does.
     */
    private static DynamicObject one(String entity, String field, Object value) {
        List<DynamicObject> found = Store.select(entity, new QFilter(field, "=", value));
        return found.size() == 1 ? found.get(0) : null;
    }

    @Test
    void settingImportSavesGoodRowsAndOverrideUpdatesTheSameTypeAndObject() {
        put("bd_customergroupstandard", "{id: 300, number: 'CS1', name: 'Cus', createorg: 100, enable: '1'}");
        // CS1 is looked up in the customer group standards. JBFLBZ for a material row resolves to
        // the material basic standard.
        List<String> log = importRows(SET, "new", "[{mastertype: 'bd_customer', object: {number: 'bd_address'},"
                + " cusgroupstandardcode: {number: 'CS1'}, ispreset: false},"
                + " {mastertype: 'bd_material', object: {number: 'bd_material'}, matgroupstandardcode: {number: 'JBFLBZ'}, ispreset: false}]");
        assertEquals(List.of(), log);
        assertEquals(2, all(SET).size());
        assertEquals(300L, one(SET, "object", "bd_address").getLong("cusgroupstandardcode"));
        assertEquals(MAT_STD, one(SET, "object", "bd_material").getLong("matgroupstandardcode"));

        // Override finds the stored row with the same master type and object and updates it, so
        // the count stays at 2. JBFLBZ now resolves to the customer basic standard, because the
        // number is looked up by master type.
        log = importRows(SET, "override", "[{mastertype: 'bd_customer', object: {number: 'bd_address'},"
                + " cusgroupstandardcode: {number: 'JBFLBZ'}, ispreset: false}]");
        assertEquals(List.of(), log);
        assertEquals(2, all(SET).size());
        assertEquals(CUS_STD, one(SET, "object", "bd_address").getLong("cusgroupstandardcode"));

        // The plugin needs a context before its override field list is read.
        BatchImportPlugin plugin = Registry.importPlugin(SET);
        plugin.setContext(new ImportContext(SET, new JSONObject()));
        List<String> fields = new ArrayList<>();
        for (ComboItem item : plugin.getOverrideFieldsConfig()) {
            fields.add(item.getValue());
        }
        assertEquals(List.of("mastertype", "object"), fields);
    }

    @Test
    void settingImportLogsAndLeavesOutRefusedRows() {
        put("bd_customergroupstandard", "{id: 301, number: 'CS0', name: 'Off', createorg: 100, enable: '0'}");
        // A preset customer setting and a non-preset supplier setting are stored, so rows 4 and 5
        // below match existing rows even in "new" mode.
        put(SET, "{id: 600, mastertype: 'bd_customer', object: 'bd_customer', cusgroupstandardcode: " + CUS_STD + ", ispreset: true}");
        put(SET, "{id: 601, mastertype: 'bd_supplier', object: 'bd_supplier', supgroupstandardcode: " + SUP_STD + ", ispreset: false}");
        // Each refused row breaks one rule. Row 9 (supplier, bd_address) and row 11 (material,
        // bd_customersite, no ispreset) are kept. Row 3 is refused for bd_customersite only
        // because it asks to be preset.
        List<String> log = importRows(SET, "new", "["
                + "{mastertype: 'bd_foo', object: {number: 'bd_customer'}, ispreset: false},"
                + "{mastertype: 'bd_customer', object: {number: 'nope'}, ispreset: false},"
                + "{mastertype: 'bd_customer', object: {number: 'bd_customersite'}, ispreset: true},"
                + "{mastertype: 'bd_customer', object: {number: 'bd_customer'}, ispreset: false},"
                + "{mastertype: 'bd_supplier', object: {number: 'bd_supplier'}, ispreset: true},"
                + "{mastertype: 'bd_customer', object: {number: 'bd_bizpartner'}, cusgroupstandardcode: {number: 'CS0'}, ispreset: false},"
                + "{mastertype: 'bd_supplier', object: {number: 'bd_bizpartner'}, supgroupstandardcode: {number: 'XX'}, ispreset: false},"
                + "{mastertype: 'bd_material', object: {number: 'bd_bizpartner'}, matgroupstandardcode: {number: 'XX'}, ispreset: false},"
                + "{mastertype: 'bd_supplier', object: {number: 'bd_address'}, ispreset: false},"
                + "{mastertype: 'bd_customer', ispreset: false},"
                + "{mastertype: 'bd_material', object: {number: 'bd_customersite'}}]");
        assertEquals(List.of("row 1 failed: 主数据类型不正确，引入失败。",
                "row 2 failed: 业务对象不正确，引入失败。",
                "row 3 failed: 不能新增预置数据，引入失败。",
                "row 4 failed: 预置数据不能修改为非预置，引入失败。",
                "row 5 failed: 非预置数据不能修改为预置，引入失败。",
                "row 6 failed: 客户分类标准编码不正确，引入失败。",
                "row 7 failed: 供应商分类标准编码不正确，引入失败。",
                "row 8 failed: 物料分类标准编码不正确，引入失败。",
                "row 10 failed: 业务对象不正确，引入失败。"), log);
        // The two stored settings plus rows 9 and 11 make four. Row 11 is stored as non-preset,
        // and setting 600 keeps ispreset true.
        assertEquals(4, all(SET).size());
        assertEquals(false, one(SET, "object", "bd_customersite").getBoolean("ispreset"));
        assertEquals("bd_supplier", one(SET, "object", "bd_address").getString("mastertype"));
        assertEquals(true, load(SET, 600L).getBoolean("ispreset"));
    }

    @Test
    void groupImportFillsStandardParentIdsAndFullNames() {
        put("bd_materialgroup", "{id: 400, number: 'RAW', name: 'Raw', fullname: 'Raw', standard: " + MAT_STD + ", createorg: 100}");
        // SUB names TOP as its parent, and TOP appears earlier in the same batch. IRON has only an
        // en_US name.
        List<String> log = importRows("bd_materialgroup", "new", "["
                + "{number: 'STEEL', name: {zh_CN: 'Steel'}, parent: {number: 'RAW'}, createorg: {number: 'O1'}},"
                + "{number: 'TOP', name: {zh_CN: 'Top'}, createorg: {number: 'O1'}},"
                + "{number: 'SUB', name: {zh_CN: 'Sub'}, parent: {number: 'TOP'}, createorg: {number: 'O1'}},"
                + "{number: 'IRON', name: {en_US: 'Iron'}, parent: {number: 'RAW'}, createorg: {number: 'O1'}}]");
        assertEquals(List.of(), log);
        DynamicObject steel = one("bd_materialgroup", "number", "STEEL");
        DynamicObject top = one("bd_materialgroup", "number", "TOP");
        DynamicObject sub = one("bd_materialgroup", "number", "SUB");
        // Rows without a standard get the material basic standard.
        assertEquals(MAT_STD, steel.getLong("standard"));
        assertEquals(MAT_STD, sub.getLong("standard"));
        assertEquals(400L, steel.getLong("parent"));
        // The full name joins the parent's full name and the row's name with a dot, for example
        // "Raw" + "Steel" giving "Raw.Steel". A row without a parent uses its own name alone.
        assertEquals("Raw.Steel", steel.getString("fullname"));
        assertEquals("Top", top.getString("fullname"));
        assertEquals(top.getPkValue(), sub.getDynamicObject("parent").getPkValue());
        assertEquals("Top.Sub", sub.getString("fullname"));
        // IRON has no zh_CN name, so no full name is filled.
        assertNull(one("bd_materialgroup", "number", "IRON").getString("fullname"));
    }

    @Test
    void groupImportTakesTheParentOfTheRowsStandardAndRefusesAnUnknownParent() {
        put("bd_customergroupstandard", "{id: 300, number: 'S2', name: 'Two', createorg: 100, enable: '1'}");
        // Two groups numbered RAW exist, 399 under standard 300 and 400 under the customer basic
        // standard, so the parent lookup must use the row's standard.
        put("bd_customergroup", "{id: 399, number: 'RAW', name: 'RawS2', fullname: 'RawS2', standard: 300, createorg: 100}");
        put("bd_customergroup", "{id: 400, number: 'RAW', name: 'Raw', fullname: 'Raw', standard: " + CUS_STD + ", createorg: 100}");
        // KID names LATER, which comes later in the batch, so row 1 fails. A gives no standard and
        // gets RAW 400. B names S2 and gets RAW 399. LATER's empty parent number counts as no
        // parent.
        List<String> log = importRows("bd_customergroup", "new", "["
                + "{number: 'KID', name: {zh_CN: 'Kid'}, parent: {number: 'LATER'}, createorg: {number: 'O1'}},"
                + "{number: 'A', name: {zh_CN: 'A'}, parent: {number: 'RAW'}, createorg: {number: 'O1'}},"
                + "{number: 'B', name: {zh_CN: 'B'}, standard: {number: 'S2'}, parent: {number: 'RAW'}, createorg: {number: 'O1'}},"
                + "{number: 'LATER', name: {zh_CN: 'Later'}, parent: {number: ''}, createorg: {number: 'O1'}}]");
        assertEquals(1, log.size());
        assertEquals(true, log.get(0).startsWith("row 1 failed"), log.toString());
        assertNull(one("bd_customergroup", "number", "KID"));
        DynamicObject a = one("bd_customergroup", "number", "A");
        DynamicObject b = one("bd_customergroup", "number", "B");
        assertEquals(400L, a.getLong("parent"));
        assertEquals("Raw.A", a.getString("fullname"));
        assertEquals(300L, b.getLong("standard"));
        assertEquals(399L, b.getLong("parent"));
        assertEquals("RawS2.B", b.getString("fullname"));
        assertEquals("Later", one("bd_customergroup", "number", "LATER").getString("fullname"));
    }
}
