/*
 * Drives material save, submit and delete, product and product-definition saves, release-bill save
 * and audit, and the material control plug-in's org change. It checks the records, unit rows and
 * group details each leaves in the store. Before each test, units 11 (precision 0) and 12
 * (precision 1) and group 200 of the basic material standard are seeded, and mat gives that group
 * to every row that brings none of its own. The helpers read back what a material owns: service
 * attributes, bd_multimeasureunit rows and bd_materialgroupdetail rows, filtered by material id
 * and sorted. Many assertions index getSuccessPkIds by row position, so row order within a call
 * matters.
 */
package kd.bd.master;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.standin.Registry;

/** Material save, submit, delete and org change; products; release bills. */
class MaterialJobsTest extends JobTestBase {
    private static final String M = "bd_material";
    private static final String BILL = "bd_materialreleasebill";
    private static final long S1 = 1194029484878120960L;
    private static final long S7 = 1194029878949760000L;
    private static final long S8 = 1194030110357899264L;
    private static final long S9 = 1194029708862343168L;
    /**
     * Flags the first material test expects the save to clear on a type '1' suite material, even
     * when the row sets every one of them.
     */
    private static final String[] SUITE_FLAGS = {"enableproduct", "enableoutsource", "enabletrustee", "enableconsign", "enableinspect"};

    @BeforeEach
    void units() {
        // The precisions matter to the unit-precision check: unit 12 allows one decimal in a
        // conversion rate.
        put("bd_measureunits", "{id: 11, number: 'PCS', name: '个', precision: 0}");
        put("bd_measureunits", "{id: 12, number: 'BOX', name: '箱', precision: 1}");
        group(200, "原材料", MAT_STD, 100, "");
    }

    /**
     * more is appended after the enable flag and must start with a comma; a later enable key in it
     * replaces the default '1', which the disabled groups rely on.
     */
    private static void group(long id, String name, long std, long org, String more) {
        put("bd_materialgroup", "{id: " + id + ", number: 'G" + id + "', name: '" + name + "', standard: " + std
                + ", createorg: " + org + ", enable: '1'" + more + "}");
    }

    /** A material row of org 100 with base unit 11 and, unless extra gives rows, group 200 of the basic standard. */
    private static String mat(String number, String type, String extra) {
        // Any row whose extra mentions entry_groupstandard keeps only its own group rows, so an
        // empty list can be tested as well (G0).
        String groups = extra.contains("entry_groupstandard") ? "" : ", entry_groupstandard: [{standardid: " + MAT_STD + ", groupid: 200}]";
        return "{number: '" + number + "', name: '" + number + "', createorg: 100, materialtype: '" + type + "', baseunit: 11"
                + groups + (extra.isEmpty() ? "" : ", " + extra) + "}";
    }

    private static OperationResult save(String... rows) {
        return op("save", M, "[" + String.join(",", rows) + "]");
    }

    private static List<Long> svc(Object id) {
        List<Long> list = new ArrayList<>();
        // The fbasedataid values come out in stored order, and the assertions compare that order
        // as is.
        for (DynamicObject row : load(M, id).getDynamicObjectCollection("serviceattribute")) {
            list.add(row.getLong("fbasedataid"));
        }
        return list;
    }

    /** The material's bd_multimeasureunit rows as unit:type:numerator/denominator, sorted. */
    private static List<String> unitRows(Object id) {
        List<String> list = new ArrayList<>();
        for (DynamicObject u : all("bd_multimeasureunit")) {
            // The id is compared through toString, so a Long from getSuccessPkIds matches the
            // field's string form.
            if (u.getString("materialid").equals(id.toString())) {
                // For example "12:2:10/1" is unit 12, convert type '2', numerator 10 over
                // denominator 1.
                list.add(u.getString("measureunitid") + ":" + u.getString("converttype") + ":" + u.getString("numerator") + "/" + u.getString("denominator"));
            }
        }
        Collections.sort(list);
        return list;
    }

    /** The material's group detail rows as standard:group(createorg), sorted. */
    private static List<String> details(Object id) {
        List<String> list = new ArrayList<>();
        for (DynamicObject d : all("bd_materialgroupdetail")) {
            if (d.getString("material").equals(id.toString())) {
                // For example MAT_STD + ":200(100)" is the basic standard, group 200, create org
                // 100.
                list.add(d.getString("standard") + ":" + d.getString("group") + "(" + d.getString("createorg") + ")");
            }
        }
        Collections.sort(list);
        return list;
    }

    private static List<String> numbers(String entity) {
        List<String> list = new ArrayList<>();
        for (DynamicObject obj : all(entity)) {
            list.add(obj.getString("number"));
        }
        return list;
    }

    @Test
    void materialSaveAndSubmitApplyTypeDefaultsAndWriteUnitAndGroupRows() {
        // M1 is type 1 with every suite flag, a rate of 9, config property '2' and an extra unit
        // row; M7 and M9 are types 7 and 9 with fields the save is expected to reset.
        OperationResult r = save(
                mat("M1", "1", "suite: true, enableproduct: true, enableoutsource: true, enabletrustee: true, enableconsign: true,"
                        + " enableinspect: true, deductiblerate: 9, configproperties: '2',"
                        + " entryentity: [{measureunitid: 12, converttype: '2', numerator: 10, denominator: 1}]"),
                mat("M7", "7", "farmproducts: true, deductiblerate: 9, configproperties: '2'"),
                mat("M9", "9", "suite: true, enableproduct: true"));
        assertTrue(r.isSuccess(), errors(r).toString());
        List<Object> ids = r.getSuccessPkIds();
        assertEquals(3, ids.size());
        DynamicObject m1 = load(M, ids.get(0));
        DynamicObject m7 = load(M, ids.get(1));
        // Each type gets the same first service attribute, and types 7 and 9 a second one of their
        // own.
        assertEquals(List.of(S1), svc(ids.get(0)));
        assertEquals(List.of(S1, S7), svc(ids.get(1)));
        assertEquals(List.of(S1, S9), svc(ids.get(2)));
        // For type 1 the config property '2' survives, while the rate and all suite flags are
        // cleared.
        assertEquals("2", m1.getString("configproperties"));
        assertEquals(0, m1.getBigDecimal("deductiblerate").signum());
        for (String flag : SUITE_FLAGS) {
            assertFalse(m1.getBoolean(flag), flag);
        }
        assertFalse(load(M, ids.get(2)).getBoolean("enableproduct"));
        // For type 7 the config property is reset to '1', and farmproducts and the rate are
        // cleared.
        assertEquals("1", m7.getString("configproperties"));
        assertFalse(m7.getBoolean("farmproducts"));
        assertEquals(0, m7.getBigDecimal("deductiblerate").signum());
        assertEquals("A", m1.getString("status"));
        // The base unit adds its own 1/1 row of convert type '1' next to the row given in
        // entryentity.
        assertEquals(List.of("11:1:1/1", "12:2:10/1"), unitRows(ids.get(0)));
        assertEquals(List.of("11:1:1/1"), unitRows(ids.get(1)));
        assertEquals(List.of(MAT_STD + ":200(100)"), details(ids.get(2)));

        // Submit applies the same defaults as save but leaves status 'B' instead of 'A'.
        OperationResult s = op("submit", M, "[" + mat("M8", "8", "") + "]");
        Object id8 = s.getSuccessPkIds().get(0);
        assertEquals("B", load(M, id8).getString("status"));
        assertEquals(List.of(S1, S8), svc(id8));
        assertEquals(List.of("11:1:1/1"), unitRows(id8));
        assertEquals(List.of(MAT_STD + ":200(100)"), details(id8));
    }

    @Test
    void typeRulesLeaveWhatTheyDoNotConcern() {
        // Each row sets fields that another type's rules deal with, to show that a rule touches
        // only its own type.
        List<Object> ids = save(mat("A", "1", "farmproducts: true, deductiblerate: 9, configproperties: '2', serviceattribute: [{fbasedataid: " + S8 + "}]"),
                mat("B", "7", "suite: true, enableproduct: true"), mat("C", "3", "configproperties: '2'")).getSuccessPkIds();
        DynamicObject a = load(M, ids.get(0));
        // With suite off, the type 1 row keeps its rate of 9, which M1 lost in the previous test
        // while its suite flag was on.
        assertEquals(9, a.getBigDecimal("deductiblerate").intValue());
        assertTrue(a.getBoolean("farmproducts"));
        assertEquals("2", a.getString("configproperties"));
        // A given service attribute is kept in place of the default one.
        assertEquals(List.of(S8), svc(ids.get(0)));
        // Type 7 leaves enableproduct on.
        assertTrue(load(M, ids.get(1)).getBoolean("enableproduct"));
        // Type 3 gets only the first attribute and has its config property reset to '1'.
        assertEquals(List.of(S1), svc(ids.get(2)));
        assertEquals("1", load(M, ids.get(2)).getString("configproperties"));
    }

    @Test
    void saveRefusesAuxiliaryUnitsOfTheBaseUnitAuxPropertiesWithoutRowsAndForeignBusinessAttributes() {
        // A service attribute whose entity is bd_customer, which a material is not allowed to
        // carry.
        put("bd_serviceattribute", "{id: 900, number: 'FX', name: 'X', entity: 'bd_customer'}");
        put("bd_auxproperty", "{id: 950, number: 'AX', name: 'Color'}");
        String fixed = "辅助单位和基本单位不能存在固定换算关系。";
        // E1 makes the base unit its aux unit; E2 uses unit 12 with a fixed rate (convert type
        // '1'); E3 turns aux properties on without rows; E4 carries the customer attribute; OK
        // meets every rule.
        OperationResult r = save(mat("E1", "1", "auxptyunit: 11"),
                mat("E2", "1", "auxptyunit: 12, entryentity: [{measureunitid: 12, converttype: '1', numerator: 10, denominator: 1}]"),
                mat("E3", "1", "isuseauxpty: true"),
                mat("E4", "1", "serviceattribute: [{fbasedataid: 900}]"),
                mat("OK", "1", "auxptyunit: 12, isuseauxpty: true, auxptyentry: [{auxpty: 950}],"
                        + " entryentity: [{measureunitid: 12, converttype: '2', numerator: 10, denominator: 1}]"));
        // One message for each refused row, in row order; E1 and E2 share the fixed-rate message.
        assertEquals(List.of(fixed, fixed, "已启用辅助属性，请填写辅助属性。", "物料引入的业务属性关联实体类型需要是物料类型"), errors(r));
        assertEquals(1, r.getSuccessPkIds().size());
        // Only OK was stored.
        assertEquals(List.of("OK"), numbers(M));
    }

    @Test
    void saveAppliesTheGroupRulesOfCustomers() {
        // Org 101 has no parent, so it is unrelated to org 100.
        put("bos_org", "{id: 101, number: 'O2', name: 'Org two'}");
        put("bd_materialgroupstandard", "{id: 800, number: 'ZDY', name: 'Own', createorg: 100, enable: '1'}");
        // 201 is disabled, 202 belongs to org 101, 203 is a child of 200 under org 100, and 204
        // belongs to standard 800.
        group(201, "停用", MAT_STD, 100, ", enable: '0'");
        group(202, "分部", MAT_STD, 101, "");
        group(203, "子类", MAT_STD, 100, ", parent: 200");
        group(204, "自定义", 800, 100, "");
        // With grouplastnew on, group 200, which now has child 203, is refused as not a leaf.
        param("grouplastnew", "true");
        // The first %s is the basic-standard group id and the second an optional extra row, such
        // as own formatted with 204.
        String rows = "entry_groupstandard: [{standardid: " + MAT_STD + ", groupid: %s}%s]";
        String own = ", {standardid: 800, groupid: %s}";
        OperationResult r = save(mat("G1", "1", String.format(rows, 201, "")), mat("G2", "1", String.format(rows, 202, "")),
                mat("G3", "1", String.format(rows, 204, "")), mat("G4", "1", String.format(rows, 200, "")),
                mat("G5", "1", String.format(rows, 203, String.format(own, 999))),
                mat("OK", "1", String.format(rows, 203, String.format(own, 204))),
                mat("G0", "1", "entry_groupstandard: []"));
        // G0's message comes first although G0 is the last row, so the list follows the order of
        // the checks rather than the rows.
        assertEquals(List.of("请填写[分类标准]页签 基本分类标准的分类。", "当前分类“停用”已禁用，保存失败。", "当前分类“分部”在当前组织不允许使用。",
                "当前分类“自定义”不是绑定分类标准下的分类，请检查。", "当前分类[原材料]不是末级分类，禁止保存", "分类（id：999）不存在。"), errors(r));
        assertEquals(1, r.getSuccessPkIds().size());
        // OK wrote one detail for each standard it named.
        assertEquals(List.of(MAT_STD + ":203(100)", "800:204(100)"), details(r.getSuccessPkIds().get(0)));
        // Submit runs the same check and uses its own verb in the message.
        assertEquals(List.of("当前分类“停用”已禁用，提交失败。"), errors(op("submit", M, "[" + mat("G6", "1", String.format(rows, 201, "")) + "]")));
    }

    @Test
    void withReferencesOffAChangeOfAMaterialThatOtherDataRefersToIsRefused() {
        put("bd_auxproperty", "{id: 950, number: 'AX', name: 'Color'}");
        for (int i = 0; i < 3; i++) {
            // Materials 500, 501 and 502 are stored directly with config property '2', so the rows
            // below are updates.
            put(M, "{id: 50" + i + ", number: 'R" + i + "', name: 'R', createorg: 100, status: 'A', materialtype: '1', baseunit: 11, configproperties: '2'}");
        }
        // 500 is referenced by a configured code and 501 by a release bill row's template
        // material; 502 by nothing.
        put("bd_configuredcode", "{number: 'CC', material: 500}");
        put(BILL, "{billno: 'B', billentry: [{templatematerial: 501}]}");
        // With references false, fields of a referenced material may not change.
        put("bd_materialbgparam", "{id: 1, references: false}");
        // 500 changes its unit and config property, 501 its suite, type and aux property setting,
        // and 502 only its unit.
        String rows = "[{id: 500, baseunit: 12, configproperties: '3'},"
                + " {id: 501, suite: true, materialtype: '9', isuseauxpty: true, auxptyentry: [{auxpty: 950}]}, {id: 502, baseunit: 12}]";
        OperationResult r = op("save", M, rows);
        String by = "物料已被%s引用，不允许修改";
        // One message for each changed field, naming the referring entity.
        assertEquals(List.of(String.format(by, "bd_configuredcode") + "计量单位。", String.format(by, "bd_configuredcode") + "配置属性。",
                String.format(by, BILL) + "套件属性。", String.format(by, BILL) + "物料类型。", String.format(by, BILL) + "是否启用辅助属性。"), errors(r));
        // Only 502 saved, as it is referenced by nothing.
        assertEquals(List.of(502L), r.getSuccessPkIds());
        // 500 keeps its unit 11.
        assertEquals(11L, load(M, 500L).getLong("baseunit"));
        // 502's unit row follows its new base unit 12.
        assertEquals(List.of("12:1:1/1"), unitRows(502L));
        // with the unit precision switch, a rate finer than its unit's precision is refused too
        param("unitprecision", "true");
        // The rate 2.25 has two decimals, while unit 12's precision is 1.
        assertEquals(List.of("计量单位分录第1行：单位“箱”换算率的分子或分母小数位数超过单位精度1。"),
                errors(op("save", M, "[{id: 502, entryentity: [{measureunitid: 12, converttype: '2', numerator: 2.25, denominator: 1}]}]")));
        // With references true, the same rows save without a message, and 500 takes unit 12.
        put("bd_materialbgparam", "{id: 1, references: true}");
        assertEquals(List.of(), errors(op("save", M, rows)));
        assertEquals(12L, load(M, 500L).getLong("baseunit"));
    }

    @Test
    void resaveReplacesUnitRowsAndGroupDetails() {
        put("bd_materialgroupstandard", "{id: 800, number: 'ZDY', name: 'Own', createorg: 100, enable: '1'}");
        group(201, "辅料", MAT_STD, 100, "");
        group(204, "自定义", 800, 100, "");
        Object id = save(mat("M1", "1", "entryentity: [{measureunitid: 12, converttype: '2', numerator: 10, denominator: 1}],"
                + " entry_groupstandard: [{standardid: " + MAT_STD + ", groupid: 200}, {standardid: 800, groupid: 204}]")).getSuccessPkIds().get(0);
        assertEquals(2, details(id).size());
        // entryentity: [] drops the extra unit row, the new base unit 12 replaces the old unit
        // row, and the single group row replaces both earlier details.
        assertTrue(op("save", M, "[{id: " + id + ", baseunit: 12, entryentity: [], entry_groupstandard: [{standardid: " + MAT_STD + ", groupid: 201}]}]").isSuccess());
        assertEquals(List.of("12:1:1/1"), unitRows(id));
        assertEquals(List.of(MAT_STD + ":201(100)"), details(id));
    }

    @Test
    void materialDeleteTakesItsUnitRowsAndGroupDetails() {
        List<Object> ids = save(mat("A", "1", "entryentity: [{measureunitid: 12, converttype: '2', numerator: 10, denominator: 1}]"),
                mat("B", "1", ""), mat("C", "1", "")).getSuccessPkIds();
        // Only C is referenced, so only its delete fails.
        put("bd_configuredcode", "{number: 'CC', material: " + ids.get(2) + "}");
        OperationResult r = opIds("delete", M, ids.toArray());
        assertEquals(List.of("数据已被 bd_configuredcode 引用，不能删除。"), errors(r));
        // The success ids keep the order given, A then B.
        assertEquals(List.of(ids.get(0), ids.get(1)), r.getSuccessPkIds());
        assertEquals(List.of("C"), numbers(M));
        // A's unit rows and B's details are gone; the one row left of each kind belongs to C.
        assertEquals(List.of(), unitRows(ids.get(0)));
        assertEquals(List.of(), details(ids.get(1)));
        assertEquals(1, all("bd_multimeasureunit").size());
        assertEquals(1, all("bd_materialgroupdetail").size());
    }

    @Test
    void productBaseSaveSetsControlStrategySix() {
        // P1 asks for strategy '1' and P2 gives none.
        OperationResult r = op("save", "bd_product", "[{number: 'P1', name: 'A', ctrlstrategy: '1', createorg: 100}, {number: 'P2', name: 'B'}]");
        assertEquals(2, r.getSuccessPkIds().size());
        for (DynamicObject p : all("bd_product")) {
            // Both products end with strategy '6'.
            assertEquals("6", p.getString("ctrlstrategy"));
        }
    }

    @Test
    void productDefinitionSaveMarksThePresetIds() {
        put("bd_productdefinition", "{id: 1574506780321394688, number: 'D1', name: 'A', ispreset: '0'}");
        // The first id is stored and updated, the second is new with that id, and D5 is new
        // without an id and asks for '1'.
        OperationResult r = op("save", "bd_productdefinition", "[{id: 1574506780321394688, name: 'A2'},"
                + " {id: 1574507143111914496, number: 'D4', name: 'B'}, {number: 'D5', name: 'C', ispreset: '1'}]");
        assertEquals(3, r.getSuccessPkIds().size());
        // Both given ids are marked preset, whether updated or new.
        assertEquals("1", load("bd_productdefinition", 1574506780321394688L).getString("ispreset"));
        assertEquals("1", load("bd_productdefinition", 1574507143111914496L).getString("ispreset"));
        // D5 ends with '0' despite asking for '1'.
        assertEquals("0", load("bd_productdefinition", r.getSuccessPkIds().get(2)).getString("ispreset"));
    }

    private static void templates() {
        // User 300 is the proposer of every bill; template 400 has strategy '5', an extra unit row
        // and a group, while 401 has strategy '2' and neither.
        put("bos_user", "{id: 300, number: 'U1', name: 'Proposer'}");
        put(M, "{id: 400, number: 'T1', name: 'Template', createorg: 100, status: 'C', ctrlstrategy: '5', materialtype: '1', baseunit: 11,"
                + " entryentity: [{measureunitid: 12, converttype: '2', numerator: 10, denominator: 1}],"
                + " entry_groupstandard: [{standardid: " + MAT_STD + ", groupid: 200}]}");
        put(M, "{id: 401, number: 'T2', name: 'Other', createorg: 100, status: 'C', ctrlstrategy: '2', materialtype: '1', baseunit: 11}");
    }

    private static String bill(String no, String strategy, String rows) {
        // strategy and rows go in as written, so an empty rows gives a bill with no entries.
        return "{billno: '" + no + "', ctrlstrategy: '" + strategy + "', proposer: 300, createorg: 100, billentry: [" + rows + "]}";
    }

    @Test
    void releaseBillSaveNeedsAStrategyThatItsTemplatesShare() {
        templates();
        // B1 mixes a template row with a row that has no template, B2 has no strategy, and B3
        // mixes templates of strategies '5' and '2'.
        OperationResult r = op("save", BILL, "[" + bill("B1", "5", "{templatematerial: 400}, {materialname: 'free'}") + ","
                + bill("B2", "", "") + "," + bill("B3", "5", "{templatematerial: 400}, {templatematerial: 401}") + "]");
        assertEquals(List.of("模版物料管控策略必填项输入为空。", "分录行模版物料管控策略和单据模版物料管控策略需要保持一致。"), errors(r));
        // Only B1 saves, so a row without a template does not break the strategy rule.
        assertEquals(1, r.getSuccessPkIds().size());
        assertEquals("B1", all(BILL).get(0).getString("billno"));
        assertEquals(1, all(BILL).size());
    }

    @Test
    void releaseBillAuditMakesFormalMaterialsAndWritesTheirNumbersOntoTheRows() {
        templates();
        // substring(1) drops bill's opening brace so that the id can be placed in front of its
        // fields.
        put(BILL, "{id: 700, " + bill("B1", "5", "{templatematerial: 400, applynumber: 'F1', materialname: 'Formal', modelnum: 'X1'},"
                + " {templatematerial: 400, materialname: 'Box', baseunit: 12, materialtype: '7'}").substring(1));
        // The first row asks for number F1, and the second gives none, so a number is generated
        // for it.
        OperationResult r = opIds("audit", BILL, new Object[]{700L});
        assertTrue(r.isSuccess(), errors(r).toString());
        DynamicObject b = load(BILL, 700L);
        assertEquals("C", b.getString("status"));
        List<DynamicObject> rows = b.getDynamicObjectCollection("billentry");
        assertEquals("F1", rows.get(0).getString("formalmaterialnumber"));
        String second = rows.get(1).getString("formalmaterialnumber");
        assertFalse(second == null || second.isEmpty());
        // The formal materials follow the templates in store order, F1 before the generated one.
        assertEquals(List.of("T1", "T2", "F1", second), numbers(M));
        DynamicObject f1 = all(M).get(2);
        DynamicObject f2 = all(M).get(3);
        assertEquals("Formal", f1.getString("name"));
        assertEquals("X1", f1.getString("modelnum"));
        // The strategy comes from the bill, the creator from its proposer, and the status is
        // draft.
        assertEquals("5", f1.getString("ctrlstrategy"));
        assertEquals(300L, f1.getLong("creator"));
        assertEquals("A", f1.getString("status"));
        // F1 copies template 400's unit rows and group detail.
        assertEquals(List.of("11:1:1/1", "12:2:10/1"), unitRows(f1.getPkValue()));
        assertEquals(List.of(MAT_STD + ":200(100)"), details(f1.getPkValue()));
        assertEquals("Box", f2.getString("name"));
        assertEquals("5", f2.getString("ctrlstrategy"));
        // The second row's own unit 12 replaces the template's, leaving one unit row, and its type
        // 7 gives the type-7 attributes seen in the first material test.
        assertEquals(List.of("12:1:1/1"), unitRows(f2.getPkValue()));
        assertEquals(List.of(S1, S7), svc(f2.getPkValue()));
    }

    @Test
    void aBillWithoutRowsMakesNoFormalMaterial() {
        templates();
        put(BILL, "{id: 700, " + bill("B1", "5", "{templatematerial: 400, applynumber: 'F1'}").substring(1));
        // Bill 701 has an empty entry list.
        put(BILL, "{id: 701, " + bill("B2", "5", "").substring(1));
        OperationResult r = opIds("audit", BILL, new Object[]{700L, 701L});
        assertTrue(r.isSuccess(), errors(r).toString());
        // Only F1, from bill 700, was created.
        assertEquals(List.of("T1", "T2", "F1"), numbers(M));
        // The bill without rows is still audited.
        assertEquals("C", load(BILL, 701L).getString("status"));
    }

    @Test
    void aRefusedFormalMaterialCancelsTheAudit() {
        templates();
        group(201, "停用", MAT_STD, 100, ", enable: '0'");
        // The second row puts its formal material in disabled group 201, so that material's save
        // fails.
        put(BILL, "{id: 700, " + bill("B1", "5", "{templatematerial: 400, applynumber: 'F1'}, {templatematerial: 400, applynumber: 'F2', group: 201}").substring(1));
        OperationResult r = opIds("audit", BILL, new Object[]{700L});
        // The save's message comes back with a prefix, and the whole audit fails, including the
        // first row.
        assertEquals(List.of("生成正式物料失败：当前分类“停用”已禁用，保存失败。"), errors(r));
        DynamicObject b = load(BILL, 700L);
        assertFalse("C".equals(b.getString("status")));
        // The first row got no number, though its own material would have saved.
        assertNull(b.getDynamicObjectCollection("billentry").get(0).getString("formalmaterialnumber"));
        assertEquals(List.of("T1", "T2"), numbers(M));
    }

    @Test
    void orgChangeMovesMaterialsThroughTheSaveAndNamesEachRefusedId() {
        // Org 101 sits below org 100.
        put("bos_org", "{id: 101, number: 'O2', name: 'Below', parent: 100}");
        group(202, "分部", MAT_STD, 101, "");
        List<Object> ids = save(mat("A", "1", ""), mat("B", "1", ""),
                mat("C", "1", "entry_groupstandard: [{standardid: " + MAT_STD + ", groupid: 202}]").replace("createorg: 100", "createorg: 101")).getSuccessPkIds();
        // orgPermChangeCheck both checks and moves: an empty map means no refusals, and the
        // materials then carry the new org.
        IBaseDataCtrlPlugin ctrl = Registry.controlPlugin(M);
        assertEquals(Map.of(), ctrl.orgPermChangeCheck(List.of((Long) ids.get(0), (Long) ids.get(1)), load("bos_org", 101L)));
        for (int i = 0; i < 2; i++) {
            // After the check, both createorg and org of A and B read 101.
            assertEquals(101L, load(M, ids.get(i)).getLong("createorg"));
            assertEquals(101L, load(M, ids.get(i)).getLong("org"));
        }
        // Moving C to org 100 fails because group 202 belongs to org 101, below 100; the map is
        // keyed by material id and holds the save's message.
        assertEquals(Map.of(ids.get(2), "当前分类“分部”在当前组织不允许使用。"),
                ctrl.orgPermChangeCheck(List.of((Long) ids.get(2)), load("bos_org", 100L)));
        // C stays in org 101.
        assertEquals(101L, load(M, ids.get(2)).getLong("createorg"));
    }
}
