/*
 * Gives each test class a store emptied before every test and seeded with org 100. It also gives
 * helpers that seed records, read them back and drive operations and imports the way a caller of
 * the platform does. Records are written as relaxed JSON (unquoted keys, single-quoted strings),
 * which fastjson parses and Json.toRecord turns into DynamicObjects of the named entity. op and
 * opIds pass records or ids to OperationServiceHelper with variables built by option. errors
 * flattens the result into its messages so that tests compare plain string lists. importRows
 * drives a form's import plug-in and returns its log lines.
 */
package kd.bd.master;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Json;
import kd.bos.standin.Registry;
import kd.bos.standin.Store;

/** A fresh store per test, and the host's calls the tests make, as the runner makes them. */
public abstract class JobTestBase {
    protected static final long ORG = 100L;
    /**
     * Ids of the basic standards that saved groups are expected to receive; tests use them without
     * putting them first.
     */
    protected static final long CUS_STD = 712984405228187648L;
    protected static final long SUP_STD = 716529547008326656L;
    protected static final long MAT_STD = 730148448254487552L;

    @BeforeEach
    void freshStore() {
        System.setProperty("standin.quiet", "true");
        // Clears what the previous test wrote, so each test starts from the same state regardless
        // of run order.
        Store.reset();
        // Org 100 is the create org that most test rows refer to.
        put("bos_org", "{id: 100, number: 'O1', name: 'Org one'}");
    }

    /** Writes a record straight into the store. */
    protected static DynamicObject put(String entity, String json) {
        // fastjson's parseObject accepts the unquoted keys and single-quoted strings used
        // throughout the tests.
        DynamicObject obj = Json.toRecord(entity, JSON.parseObject(json));
        // Saved without any operation, so no validation or defaulting runs; tests use this to set
        // up states that a save would refuse, such as audited records.
        Store.save(obj);
        return obj;
    }

    protected static void param(String key, String value) {
        // key and value are placed inside single quotes, so neither may contain one.
        put("bd_appparam", "{appid: '15', key: '" + key + "', value: '" + value + "'}");
    }

    protected static DynamicObject load(String entity, Object id) {
        return Store.loadById(entity, id);
    }

    protected static List<DynamicObject> all(String entity) {
        return Store.loadAll(entity);
    }

    /** Runs an operation on rows given as a JSON array (a row with a stored id updates it); vars: name, value, … */
    protected static OperationResult op(String opKey, String entity, String rows, String... vars) {
        JSONArray items = JSON.parseArray(rows);
        DynamicObject[] records = new DynamicObject[items.size()];
        for (int i = 0; i < records.length; i++) {
            records[i] = Json.toRecord(entity, items.getJSONObject(i));
        }
        return OperationServiceHelper.executeOperate(opKey, entity, records, option(vars));
    }

    protected static OperationResult opIds(String opKey, String entity, Object[] ids, String... vars) {
        return OperationServiceHelper.executeOperate(opKey, entity, ids, option(vars));
    }

    private static OperateOption option(String... vars) {
        OperateOption option = OperateOption.create();
        // Reads vars as name, value pairs; the i + 1 < length test drops a trailing name with no
        // value, and no vars gives an option with no variables.
        for (int i = 0; i + 1 < vars.length; i += 2) {
            option.setVariableValue(vars[i], vars[i + 1]);
        }
        return option;
    }

    protected static List<String> errors(OperationResult result) {
        List<String> list = new ArrayList<>();
        // Collects error and validation messages alike, in the result's order; an empty list means
        // the operation raised none.
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            list.add(info.getMessage());
        }
        return list;
    }

    /** Imports rows (JSON array) through the form's registered import plug-in; gives the log. */
    protected static List<String> importRows(String form, String importType, String rows) {
        // The plug-in is looked up by form id in Registry.
        BatchImportPlugin plugin = Registry.importPlugin(form);
        JSONArray items = JSON.parseArray(rows);
        List<ImportBillData> data = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // Row numbers start at 1, which is why the logs in the import tests say "row 2" for
            // the second JSON row.
            data.add(new ImportBillData(items.getJSONObject(i), i + 1));
        }
        ImportLogger logger = new ImportLogger();
        JSONObject option = new JSONObject();
        // importtype travels in the option, such as 'override' or 'new' in the import tests.
        option.put("importtype", importType);
        plugin.importData(new ImportContext(form, option), data, logger);
        List<String> log = new ArrayList<>();
        for (ImportLogger.Entry entry : logger.getEntries()) {
            log.add(entry.toString());
        }
        return log;
    }
}
