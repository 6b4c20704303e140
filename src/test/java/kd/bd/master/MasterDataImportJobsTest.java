/*
 * Checks that customer, supplier and material imports keep only rows whose status is draft. They
 * also write the group-detail rows of the saved records and log one line for each refused row.
 * Rows are built as JSON with row and grp, which refer to org, unit, standard and group through
 * lookup fields, and are fed through importRows. stored reads the store back as strings that
 * compare directly. Records seeded with put before an import are the existing data that an
 * override import meets.
 */
package kd.bd.master;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

/** Customers, suppliers and materials imported through MasterDataImportOp and MaterialDataImportOp. */
class MasterDataImportJobsTest extends JobTestBase {
    /**
     * Log message expected when an imported row asks for a status other than draft.
     */
    private static final String NOT_DRAFT = "导入数据，数据状态必须是暂存状态，当前数据不符合要求，引入失败。";

    /**
     * createorg is always looked up by number O1, org 100; a null group leaves the row without
     * entry_groupstandard.
     */
    private static String row(String number, String more, String group) {
        return "{number: '" + number + "', name: '" + number + "', createorg: {number: 'O1'}, " + more
                + (group == null ? "" : ", entry_groupstandard: [" + group + "]") + "}";
    }

    /**
     * std and group are the inner lookup fields, such as number: 'JBFLBZ' or name: 'MG1'.
     */
    private static String grp(String std, String group) {
        return "{standardid: {" + std + "}, groupid: {" + group + "}}";
    }

    /** number:name:status of each stored record, and standard:group of each detail row. */
    private static List<String> stored(String entity) {
        List<String> list = new ArrayList<>();
        for (DynamicObject obj : all(entity)) {
            // Detail entities are told apart by their name suffix; their rows read standard:group,
            // the others number:name:status.
            list.add(entity.endsWith("detail") ? obj.getString("standard") + ":" + obj.getString("group")
                    : obj.getString("number") + ":" + obj.getString("name") + ":" + obj.getString("status"));
        }
        return list;
    }

    @Test
    void materialImportSavesDraftRowsWithTheGroupOfTheirStandardAndRefusesTheRest() {
        put("bd_measureunits", "{id: 11, number: 'PCS', name: 'Piece'}");
        put("bd_materialgroupstandard", "{id: 800, number: 'ZDY', name: 'Own', createorg: 100, enable: '1'}");
        put("bd_materialgroup", "{id: 204, number: 'MG1', name: 'Own MG1', standard: 800, createorg: 100, enable: '1'}");
        // Two groups share number MG1 under different standards; the details below point at 200,
        // the one of the basic standard.
        put("bd_materialgroup", "{id: 200, number: 'MG1', name: 'Basic MG1', standard: " + MAT_STD + ", createorg: 100, enable: '1'}");
        // M9 is stored audited (status 'C') and M8 as a draft, so the override import meets both
        // cases.
        put("bd_material", "{id: 500, number: 'M9', name: 'Audited', createorg: 100, status: 'C', materialtype: '1', baseunit: 11}");
        put("bd_material", "{id: 501, number: 'M8', name: 'Draft', createorg: 100, status: 'A', materialtype: '1', baseunit: 11}");
        String m = "materialtype: '1', baseunit: {number: 'PCS'}";
        String basic = grp("number: 'JBFLBZ'", "number: 'MG1'");
        List<String> log = importRows("bd_material", "override", "[" + row("M1", m, basic) + "," + row("M9", m, basic) + ","
                + row("M8", m, basic) + "," + row("M2", m + ", status: 'C'", null) + ","
                + row("M3", m, grp("name: 'basic'", "number: 'MG1'")) + "," + row("M4", m, grp("number: 'JBFLBZ'", "name: 'MG1'")) + "]");
        // Row 2 (M9) fails on its audited record, row 4 (M2) asks for status 'C', and rows 5 and 6
        // look up the standard or the group by name instead of number; rows 1 and 3 pass.
        assertEquals(List.of("row 2 failed: 已审核状态下的单据不允许修改。", "row 4 failed: " + NOT_DRAFT,
                "row 5 failed: 引入模版中分类标准.分类标准编码列未放出或为空。", "row 6 failed: 引入模版中分类.分类编码列未放出或为空。"), log);
        // M9 is untouched, M8 was overwritten (name now M8, still draft) and M1 was added; the
        // list follows store order, with seeded records first.
        assertEquals(List.of("M9:Audited:C", "M8:M8:A", "M1:M1:A"), stored("bd_material"));
        // Two detail rows, for M8 and M1, both with group 200.
        assertEquals(List.of(MAT_STD + ":200", MAT_STD + ":200"), stored("bd_materialgroupdetail"));
    }

    @Test
    void customerAndSupplierImportsRefuseRowsThatAreNotDraft() {
        param("enablepartner", "true");
        put("bd_customergroup", "{id: 210, number: 'CG1', name: 'Trade', standard: " + CUS_STD + ", createorg: 100, enable: '1'}");
        // C9 is stored submitted (status 'B'), so its override is refused.
        put("bd_customer", "{id: 600, number: 'C9', name: 'Submitted', createorg: 100, status: 'B', type: '1'}");
        String cg = grp("number: 'JBFLBZ'", "number: 'CG1'");
        List<String> log = importRows("bd_customer", "override", "[" + row("C1", "type: '1'", cg) + "," + row("C9", "type: '1'", cg) + ","
                + row("C2", "type: '1'", cg) + "]");
        // Only C9 fails; C1 and C2 are saved as drafts around it.
        assertEquals(List.of("row 2 failed: 已提交状态下的单据不允许修改。"), log);
        assertEquals(List.of("C9:Submitted:B", "C1:C1:A", "C2:C2:A"), stored("bd_customer"));
        // One detail row each for C1 and C2, both with group 210.
        assertEquals(List.of(CUS_STD + ":210", CUS_STD + ":210"), stored("bd_customergroupdetail"));

        put("bd_suppliergroup", "{id: 220, number: 'SG1', name: 'Maker', standard: " + SUP_STD + ", createorg: 100, enable: '1'}");
        String sg = grp("number: 'JBFLBZ'", "number: 'SG1'");
        // A 'new' import where S2 asks for status 'B' and is refused, while the rows before and
        // after it still save.
        log = importRows("bd_supplier", "new", "[" + row("S1", "type: '1'", sg) + "," + row("S2", "type: '1', status: 'B'", sg) + ","
                + row("S3", "type: '1'", sg) + "]");
        assertEquals(List.of("row 2 failed: " + NOT_DRAFT), log);
        assertEquals(List.of("S1:S1:A", "S3:S3:A"), stored("bd_supplier"));
        // Detail rows exist only for S1 and S3.
        assertEquals(List.of(SUP_STD + ":220", SUP_STD + ":220"), stored("bd_suppliergroupdetail"));
    }
}
