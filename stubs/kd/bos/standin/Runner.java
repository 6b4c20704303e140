// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.standin;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Does the host's part for a JSON script: writes its "data" into a fresh store, then runs its
 * steps (operate, import, orgPermChange, handleModify, overrideFields, show) and prints each outcome.
 */
public class Runner {

    public static void main(String[] args) throws Exception {
        run(JSON.parseObject(Files.readString(Path.of(args[0])), Feature.OrderedField), System.out);
    }

    public static void run(JSONObject script, PrintStream out) {
        Store.reset();
        RequestContext.get().setLang(Lang.valueOf(script.getString("lang") == null ? "zh_CN" : script.getString("lang")));
        JSONObject data = script.getJSONObject("data");
        for (String entity : data == null ? new ArrayList<String>() : data.keySet()) {
            for (Object row : data.getJSONArray(entity)) {
                Store.save(Json.toRecord(entity, (JSONObject) row));
            }
        }
        JSONArray steps = script.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            step(steps.getJSONObject(i), out);
        }
    }

    private static void step(JSONObject step, PrintStream out) {
        if (step.containsKey("operate")) {
            String entity = step.getString("entity");
            OperateOption option = OperateOption.create();
            JSONObject vars = step.getJSONObject("option");
            for (String key : vars == null ? new ArrayList<String>() : vars.keySet()) {
                option.setVariableValue(key, vars.getString(key));
            }
            OperationResult result;
            if (step.containsKey("ids")) {
                result = OperationServiceHelper.executeOperate(step.getString("operate"), entity, step.getJSONArray("ids").toArray(), option);
            } else {
                List<DynamicObject> records = new ArrayList<>();
                for (Object row : step.getJSONArray("rows")) {
                    records.add(Json.toRecord(entity, (JSONObject) row));
                }
                result = OperationServiceHelper.executeOperate(step.getString("operate"), entity, records.toArray(new DynamicObject[0]), option);
            }
            out.println("== " + step.getString("operate") + " " + entity + ": " + (result.isSuccess() ? "success" : "failed")
                    + ", done " + result.getSuccessPkIds());
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                out.println("  error [" + info.getPkValue() + "] " + info.getMessage());
            }
        } else if (step.containsKey("import")) {
            String form = step.getString("import");
            BatchImportPlugin plugin = Registry.importPlugin(form);
            List<ImportBillData> rows = new ArrayList<>();
            JSONArray items = step.getJSONArray("rows");
            for (int i = 0; i < items.size(); i++) {
                rows.add(new ImportBillData(items.getJSONObject(i), i + 1));
            }
            ImportLogger logger = new ImportLogger();
            Map<String, Object> option = step.getJSONObject("option");
            out.println("== import " + form + ": " + plugin.importData(new ImportContext(form, option), rows, logger));
            for (ImportLogger.Entry entry : logger.getEntries()) {
                out.println("  " + entry);
            }
        } else if (step.containsKey("orgPermChange")) {
            String entity = step.getString("orgPermChange");
            IBaseDataCtrlPlugin plugin = Registry.controlPlugin(entity);
            List<Long> ids = step.getJSONArray("ids").toJavaList(Long.class);
            out.println("== orgPermChange " + entity + ": " + plugin.orgPermChangeCheck(ids, Store.loadById("bos_org", step.getLong("org"))));
        } else if (step.containsKey("handleModify")) {
            String entity = step.getString("handleModify");
            DynamicObject record = Store.loadById(entity, step.getLong("id"));
            Json.apply(record, step.getJSONObject("set") == null ? new JSONObject() : step.getJSONObject("set"), true);
            IBaseDataCtrlPlugin plugin = Registry.controlPlugin(entity);
            out.println("== handleModify " + entity + " " + step.getLong("id") + ": " + plugin.handleModify(record));
        } else if (step.containsKey("overrideFields")) {
            String form = step.getString("overrideFields");
            BatchImportPlugin plugin = Registry.importPlugin(form);
            plugin.setContext(new ImportContext(form, new JSONObject()));
            List<String> names = new ArrayList<>();
            for (ComboItem item : plugin.getOverrideFieldsConfig()) {
                names.add(item.getValue());
            }
            out.println("== overrideFields " + form + ": " + names + ", key fields " + plugin.getDefaultKeyFields());
        } else if (step.containsKey("show")) {
            out.println("== show " + step.getString("show"));
            for (DynamicObject obj : Store.loadAll(step.getString("show"))) {
                out.println("  " + JSON.toJSONString(Json.toJson(obj)));
            }
        }
    }
}
