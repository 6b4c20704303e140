// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Json;
import kd.bos.standin.Schema;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

/** The host's import service base: rows become records of the form and go through its save operation. */
public abstract class BatchImportPlugin {
    protected ImportContext ctx;

    /** The host's entry: sets the context and saves the rows in batches of getBatchImportSize(). */
    public List<ApiResult> importData(ImportContext context, List<ImportBillData> rows, ImportLogger logger) {
        setContext(context);
        List<ApiResult> results = new ArrayList<>();
        for (int from = 0; from < rows.size(); from += getBatchImportSize()) {
            results.add(save(new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + getBatchImportSize()))), logger));
        }
        return results;
    }

    public void setContext(ImportContext context) {
        this.ctx = context;
    }

    protected int getBatchImportSize() {
        return 1000;
    }

    protected boolean isForceBatch() {
        return false;
    }

    public String getDefaultKeyFields() {
        return "number";
    }

    /** An item for each field of the form, value = the field's name. */
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<>();
        for (IDataEntityProperty p : Schema.get(ctx.getBillFormId()).getProperties()) {
            items.add(new ComboItem(new LocaleString(p.getName()), p.getName()));
        }
        return items;
    }

    /** Rows to records (with override, a row whose key fields match a stored record updates it), then the save operation. */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        String form = ctx.getBillFormId();
        boolean override = "override".equals(String.valueOf(ctx.getOption().get("importtype")));
        List<DynamicObject> records = new ArrayList<>();
        List<ImportBillData> rows = new ArrayList<>();
        for (ImportBillData row : rowdatas) {
            try {
                DynamicObject obj = override ? stored(form, row.getData()) : null;
                if (obj == null) {
                    obj = new DynamicObject(Schema.get(form));
                }
                JSONObject data = (JSONObject) row.getData().clone();
                for (IDataEntityProperty p : Schema.get(form).getProperties()) {
                    DynamicObject earlier = earlier(form, (DynamicProperty) p, data.get(p.getName()), records);
                    if (earlier != null) {
                        data.remove(p.getName());
                        obj.set(p.getName(), earlier);
                    }
                }
                Json.apply(obj, data, false);
                records.add(obj);
                rows.add(row);
            } catch (RuntimeException e) {
                logger.log(row.getStartIndex(), e.getMessage()).fail();
            }
        }
        if (records.isEmpty()) {
            return ApiResult.fail("");
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", form, records.toArray(new DynamicObject[0]), null);
        // An error goes to its record's row by pk, else by place in the batch; an error of no record goes to every row.
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            int index = ((OperateErrorInfo) info).getDataIndex();
            for (int i = 0; i < records.size(); i++) {
                Object pk = records.get(i).getPkValue();
                if (pk != null && !Long.valueOf(0L).equals(pk) && pk.equals(info.getPkValue())) {
                    index = i;
                }
            }
            for (int i = 0; i < rows.size(); i++) {
                if (index < 0 || index == i) {
                    logger.log(rows.get(i).getStartIndex(), info.getMessage()).fail();
                }
            }
        }
        return result.isSuccess() ? ApiResult.success(result.getSuccessPkIds()) : ApiResult.fail(result.getAllErrorOrValidateInfo().get(0).getMessage());
    }

    /** A self reference by number that no stored record has but a record made earlier in the batch has (a child after its parent): that record. */
    private static DynamicObject earlier(String form, DynamicProperty p, Object v, List<DynamicObject> records) {
        Object number = v instanceof Map ? ((Map<?, ?>) v).get("number") : null;
        if (number == null || !form.equals(p.getRefEntity()) || Values.pkOf(v) != null
                || !Store.select(form, new QFilter("number", "=", number)).isEmpty()) {
            return null;
        }
        for (DynamicObject record : records) {
            if (Values.norm(number).equals(record.getString("number"))) {
                return record;
            }
        }
        return null;
    }

    private DynamicObject stored(String form, JSONObject data) {
        List<QFilter> filters = new ArrayList<>();
        for (String key : getDefaultKeyFields().split(",")) {
            Object v = data.get(key);
            String name = key.trim();
            boolean ref = Schema.get(form).getProperty(name).getRefEntity() != null;
            filters.add(new QFilter(name, "=", ref ? Json.resolve(Schema.get(form).getProperty(name).getRefEntity(), v) : Values.norm(v)));
        }
        List<DynamicObject> found = Store.select(form, filters.toArray(new QFilter[0]));
        return found.isEmpty() ? null : found.get(0);
    }
}
