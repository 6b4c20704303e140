/*
 * Exercises the group and group-standard operations of customers, suppliers and materials against
 * a store that JobTestBase empties before each test. Each test seeds orgs, standards, groups and
 * detail rows with put. It then runs an operation through op or opIds, with or without a createOrg
 * variable. It checks both the messages gathered by errors and what the store holds afterwards.
 * Org 100 comes from the base setup, and org200 adds a second org with no parent link to it, so
 * that create-org checks have something to refuse. The message constants are compared whole, so
 * any change of wording on the operation side breaks these tests.
 */
package kd.bd.master;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

/** Group save and delete, standard save, delete, enable and disable. */
class GroupJobsTest extends JobTestBase {
    /**
     * Message expected when the createOrg variable names an org other than the standard's create
     * org; assertEquals compares it character for character.
     */
    private static final String NOT_CREATOR = "当前业务组织不是分类标准的创建组织，不允许操作。";
    /**
     * Message expected when a save or disable touches one of the basic standards (CUS_STD,
     * SUP_STD, MAT_STD).
     */
    private static final String BASIC = "基本分类标准不允许操作。";

    /**
     * Org 200 has no parent, so it is neither above nor below org 100, and rows owned by one are
     * foreign to the other.
     */
    private static void org200() {
        put("bos_org", "{id: 200, number: 'O2', name: 'Org two'}");
    }

    /**
     * Returns only the messages, so an empty list means every row of the call passed.
     */
    private static List<String> saveCus(String rows, String... vars) {
        return errors(op("save", "bd_customergroup", rows, vars));
    }

    @Test
    void groupSaveGivesTheBasicStandardOfItsMasterType() {
        // The parent is stored first so that C2 can point at it; neither new row names a standard,
        // so the value checked below must come from the save itself.
        put("bd_customergroup", "{id: 400, number: 'P1', name: 'Parent', standard: " + CUS_STD + ", createorg: 100}");
        OperationResult r = op("save", "bd_customergroup",
                "[{number: 'C1', name: 'A', createorg: 100}, {number: 'C2', name: 'B', createorg: 100, parent: 400}]",
                "createOrg", "100");
        assertTrue(r.isSuccess(), errors(r).toString());
        // Both rows succeed, the one with a parent and the one without.
        assertEquals(2, r.getSuccessPkIds().size());
        for (Object id : r.getSuccessPkIds()) {
            assertEquals(CUS_STD, load("bd_customergroup", id).getLong("standard"));
            // The standard is read both as the reference and as its standard_id form, and both
            // must give the basic standard.
            assertEquals(CUS_STD, load("bd_customergroup", id).getLong("standard_id"));
        }
        Object sup = op("save", "bd_suppliergroup", "[{number: 'S1', name: 'A', createorg: 100}]").getSuccessPkIds().get(0);
        assertEquals(SUP_STD, load("bd_suppliergroup", sup).getLong("standard"));
        Object mat = op("save", "bd_materialgroup", "[{number: 'M1', name: 'A', createorg: 100}]").getSuccessPkIds().get(0);
        assertEquals(MAT_STD, load("bd_materialgroup", mat).getLong("standard"));
    }

    @Test
    void groupSaveAllowsOnlyStandardsAndParentsOfTheOrgAndThoseAbove() {
        org200();
        // Org 300 has parent 100, so it sits below org 100 and should see what org 100 owns.
        put("bos_org", "{id: 300, number: 'O3', name: 'Below one', parent: 100}");
        // Standard 310 belongs to org 200; 311 and 312 belong to org 100, with 312 stored disabled
        // (enable '0').
        put("bd_customergroupstandard", "{id: 310, number: 'S2', name: 'Two', createorg: 200, enable: '1'}");
        put("bd_customergroupstandard", "{id: 311, number: 'S1', name: 'One', createorg: 100, enable: '1'}");
        put("bd_customergroupstandard", "{id: 312, number: 'S0', name: 'Off', createorg: 100, enable: '0'}");
        // Parent 401 belongs to org 200, 402 to org 100 under standard 311, 403 to org 100 under
        // the basic standard.
        put("bd_customergroup", "{id: 401, number: 'P2', name: 'Two', standard: " + CUS_STD + ", createorg: 200}");
        put("bd_customergroup", "{id: 402, number: 'P1', name: 'One', standard: 311, createorg: 100}");
        put("bd_customergroup", "{id: 403, number: 'P0', name: 'One', standard: " + CUS_STD + ", createorg: 100}");
        String refusedStd = "当前组织不允许使用当前分类标准。";
        // Refused because 310 is owned by org 200, which is neither org 100 nor above it.
        assertEquals(List.of(refusedStd), saveCus("[{number: 'E1', name: 'x', createorg: 100, standard: 310}]"));
        // The same message although org 100 owns 312, so a disabled standard counts as not usable.
        assertEquals(List.of(refusedStd), saveCus("[{number: 'E2', name: 'x', createorg: 100, standard: 312}]"));
        // The standard is fine here; parent 401 is refused because its create org 200 is not the
        // row's org or above it.
        assertEquals(List.of("当前组织和分类标准下不允许使用当前上级分类。"),
                saveCus("[{number: 'E3', name: 'x', createorg: 100, standard: " + CUS_STD + ", parent: 401}]"));
        // Only the three seeded groups remain, so none of the refused rows was written.
        assertEquals(3, all("bd_customergroup").size());
        // an org below uses the standard and a parent group of the org above it
        assertEquals(List.of(), saveCus("[{number: 'K1', name: 'x', createorg: 300, standard: 311, parent: 402}]"));
    }

    @Test
    void groupSaveRefusesAParentLinkedToMasterDataWhileTheLeafSwitchIsOn() {
        put("bd_customergroup", "{id: 402, number: 'P3', name: 'Linked', standard: " + CUS_STD + ", createorg: 100}");
        // The detail row ties group 402 to master data under the basic standard, which is what the
        // switch below looks at.
        put("bd_customergroupdetail", "{standard: " + CUS_STD + ", group: 402, createorg: 100}");
        String row = "[{number: 'E1', name: 'x', createorg: 100, parent: 402}]";
        // With the grouplastnew parameter unset, a linked parent is accepted.
        assertEquals(List.of(), saveCus(row));
        // param stores an app parameter record, so the switch affects only operations run after
        // this line.
        param("grouplastnew", "true");
        // E1 is already stored, so the number is changed to E2 to keep the rows apart; the refusal
        // comes from the linked parent alone.
        assertEquals(List.of("当前上级分类已关联对应主数据，禁止保存。"), saveCus(row.replace("E1", "E2")));
        // A row with no parent passes even with the switch on.
        assertEquals(List.of(), saveCus("[{number: 'T1', name: 'top', createorg: 100}]"));
        // 402, E1 and T1; the refused E2 was not stored.
        assertEquals(3, all("bd_customergroup").size());
    }

    @Test
    void groupSaveRefusesACreateOrgOtherThanTheOperations() {
        org200();
        // The row's createorg 200 differs from the createOrg variable 100; the message embeds the
        // row's number E4.
        assertEquals(List.of("当前组织不是编码为E4分类的创建组织，保存失败。"),
                saveCus("[{number: 'E4', name: 'x', createorg: 200}]", "createOrg", "100"));
        // The refused row left nothing behind.
        assertTrue(all("bd_customergroup").isEmpty());
        // The same row passes once the variable matches its createorg, so only the mismatch caused
        // the refusal.
        assertEquals(List.of(), saveCus("[{number: 'E4', name: 'x', createorg: 200}]", "createOrg", "200"));
    }

    @Test
    void groupDeleteRemovesFreeGroupsOfTheOperationsOrg() {
        put("bd_materialgroup", "{id: 400, number: 'G1', name: 'a', standard: " + MAT_STD + ", createorg: 100}");
        put("bd_materialgroup", "{id: 401, number: 'G2', name: 'b', standard: " + MAT_STD + ", createorg: 100}");
        // Both ids are deleted in one call; neither group has detail rows or children.
        OperationResult r = opIds("delete", "bd_materialgroup", new Object[] {400L, 401L}, "createOrg", "100");
        assertTrue(r.isSuccess(), errors(r).toString());
        assertTrue(all("bd_materialgroup").isEmpty());
    }

    @Test
    void groupDeleteRefusesAnotherCreateOrgAndAGroupInUse() {
        org200();
        put("bd_customergroup", "{id: 402, number: 'P3', name: 'Used', standard: " + CUS_STD + ", createorg: 100}");
        put("bd_customergroup", "{id: 403, number: 'P4', name: 'Two', standard: " + CUS_STD + ", createorg: 200}");
        put("bd_customergroupdetail", "{standard: " + CUS_STD + ", group: 402, createorg: 100}");
        // 403 belongs to org 200, so its delete under org 100 is refused with its number P4 in the
        // message.
        assertEquals(List.of("当前组织不是编码为P4分类的创建组织，删除失败。"),
                errors(opIds("delete", "bd_customergroup", new Object[] {403L}, "createOrg", "100")));
        // 402 belongs to org 100 but a detail row uses it; only the failure is checked, not its
        // message.
        OperationResult used = opIds("delete", "bd_customergroup", new Object[] {402L}, "createOrg", "100");
        assertFalse(used.isSuccess());
        // Both groups survive, the one refused for its org and the one in use.
        assertEquals(2, all("bd_customergroup").size());
    }

    @Test
    void standardSaveRefusesEachBasicStandardAndSavesAnother() {
        // Each pair is a standard entity and the id of its basic standard, as text ready to paste
        // into the JSON row.
        String[][] basics = {{"bd_customergroupstandard", "" + CUS_STD}, {"bd_suppliergroupstandard", "" + SUP_STD},
            {"bd_materialgroupstandard", "" + MAT_STD}};
        for (String[] b : basics) {
            // The first row carries a stored id, so it is an update of the basic standard; the
            // second is a new standard of org 100 in the same call.
            OperationResult r = op("save", b[0], "[{id: " + b[1] + ", name: 'x'}, {number: 'N1', name: 'New', createorg: 100}]");
            // Exactly one message, for the basic row, while the new row in the same call still
            // saves.
            assertEquals(List.of(BASIC), errors(r));
            assertEquals(1, r.getSuccessPkIds().size());
            assertEquals("New", load(b[0], r.getSuccessPkIds().get(0)).getString("name"));
            // Two records: the basic standard and the new one, so the refused update neither
            // removed nor duplicated anything.
            assertEquals(2, all(b[0]).size());
        }
    }

    @Test
    void standardDeleteTakesItsGroupsAndRefusesAnotherCreateOrg() {
        org200();
        put("bd_customergroupstandard", "{id: 300, number: 'S1', name: 'Mine', createorg: 100, enable: '1'}");
        put("bd_customergroupstandard", "{id: 301, number: 'S2', name: 'Theirs', createorg: 200, enable: '1'}");
        put("bd_customergroupstandard", "{id: 302, number: 'S3', name: 'Mine2', createorg: 100, enable: '1'}");
        // Groups 400 and 401 (a child of 400) use standard 300, 402 uses org 200's standard 301,
        // and 403 the basic standard.
        put("bd_customergroup", "{id: 400, number: 'G1', name: 'a', standard: 300, createorg: 100}");
        put("bd_customergroup", "{id: 401, number: 'G2', name: 'b', standard: 300, createorg: 100, parent: 400}");
        put("bd_customergroup", "{id: 402, number: 'G3', name: 'c', standard: 301, createorg: 200}");
        put("bd_customergroup", "{id: 403, number: 'G4', name: 'd', standard: " + CUS_STD + ", createorg: 100}");
        // 301 belongs to org 200, so deleting it under org 100 fails.
        assertEquals(List.of(NOT_CREATOR),
                errors(opIds("delete", "bd_customergroupstandard", new Object[] {301L}, "createOrg", "100")));
        // 300 and 302 both belong to org 100 and go in one call; 302 has no groups.
        OperationResult r = opIds("delete", "bd_customergroupstandard", new Object[] {300L, 302L}, "createOrg", "100");
        assertTrue(r.isSuccess(), errors(r).toString());
        assertNull(load("bd_customergroupstandard", 300L));
        assertNull(load("bd_customergroupstandard", 302L));
        assertNotNull(load("bd_customergroupstandard", 301L));
        // Deleting standard 300 also removed both of its groups, the child 401 included.
        assertNull(load("bd_customergroup", 400L));
        assertNull(load("bd_customergroup", 401L));
        // 402 and 403 remain, as they belong to other standards.
        assertEquals(2, all("bd_customergroup").size());
    }

    @Test
    void standardEnableRefusesAnotherCreateOrgAndEnablesOwn() {
        org200();
        put("bd_suppliergroupstandard", "{id: 300, number: 'S1', name: 'Mine', createorg: 100, enable: '0'}");
        put("bd_suppliergroupstandard", "{id: 301, number: 'S2', name: 'Theirs', createorg: 200, enable: '0'}");
        put("bd_suppliergroupstandard", "{id: 302, number: 'S3', name: 'Mine2', createorg: 100, enable: '0'}");
        assertEquals(List.of(NOT_CREATOR),
                errors(opIds("enable", "bd_suppliergroupstandard", new Object[] {301L}, "createOrg", "100")));
        // The refused enable left the flag at '0'.
        assertEquals("0", load("bd_suppliergroupstandard", 301L).getString("enable"));
        // Both own standards are enabled together in one call.
        OperationResult r = opIds("enable", "bd_suppliergroupstandard", new Object[] {300L, 302L}, "createOrg", "100");
        assertTrue(r.isSuccess(), errors(r).toString());
        assertEquals("1", load("bd_suppliergroupstandard", 300L).getString("enable"));
        assertEquals("1", load("bd_suppliergroupstandard", 302L).getString("enable"));
    }

    @Test
    void standardDisableRefusesTheBasicAndAnotherCreateOrgsStandard() {
        org200();
        put("bd_materialgroupstandard", "{id: 300, number: 'S1', name: 'Mine', createorg: 100, enable: '1'}");
        put("bd_materialgroupstandard", "{id: 301, number: 'S2', name: 'Theirs', createorg: 200, enable: '1'}");
        put("bd_materialgroupstandard", "{id: 302, number: 'S3', name: 'Mine2', createorg: 100, enable: '1'}");
        // MAT_STD is never put in this test; the store already holds it enabled, as the load below
        // shows.
        assertEquals(List.of(BASIC), errors(opIds("disable", "bd_materialgroupstandard", new Object[] {MAT_STD}, "createOrg", "100")));
        assertEquals(List.of(NOT_CREATOR),
                errors(opIds("disable", "bd_materialgroupstandard", new Object[] {301L}, "createOrg", "100")));
        // Neither refusal changed the flag.
        assertEquals("1", load("bd_materialgroupstandard", MAT_STD).getString("enable"));
        assertEquals("1", load("bd_materialgroupstandard", 301L).getString("enable"));
        // Org 100's own standards 300 and 302 are disabled together in one call.
        OperationResult r = opIds("disable", "bd_materialgroupstandard", new Object[] {300L, 302L}, "createOrg", "100");
        assertTrue(r.isSuccess(), errors(r).toString());
        assertEquals("0", load("bd_materialgroupstandard", 300L).getString("enable"));
        assertEquals("0", load("bd_materialgroupstandard", 302L).getString("enable"));
        // without the createOrg variable only the basic standard is refused
        assertEquals(List.of(BASIC), errors(opIds("disable", "bd_materialgroupstandard", new Object[] {MAT_STD})));
        // 301 still belongs to org 200, yet this disable succeeds and the flag turns to '0'.
        assertTrue(opIds("disable", "bd_materialgroupstandard", new Object[] {301L}).isSuccess());
        assertEquals("0", load("bd_materialgroupstandard", 301L).getString("enable"));
    }
}
