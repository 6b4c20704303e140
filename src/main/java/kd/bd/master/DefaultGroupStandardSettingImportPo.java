/*
 * Imports group standard setting rows: before the base save, each row is checked for a valid
 * master type, an existing business object, preset rules against any stored setting with the same
 * type and object, and an enabled group standard code for its type. Every message for a row is
 * gathered into one builder; a row with any message is logged as failed and removed from the list,
 * so the base save only receives rows that passed. Rows are matched on mastertype and object,
 * which are also the only fields offered for overriding.
 */
package kd.bd.master;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class DefaultGroupStandardSettingImportPo extends BatchImportPlugin{

    @Override
    public ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        try (TraceSpan tracespen = Tracer.create("DefaultGroupStandardSettingImportPo", "checkData")) {
            if (rowdatas.isEmpty()) {
                // An empty batch returns null without calling the base save.
                return null;
            }
            checkData(rowdatas,logger);
        }
        return super.save(rowdatas, logger);
    }
    
    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        // The override choices are cut down to the two fields that also form the default key
        // below.
        List<ComboItem> itemList = super.getOverrideFieldsConfig();
        List<ComboItem> newItemList = new ArrayList<>();
        for (ComboItem item : itemList) {
            if ("mastertype".equals(item.getValue())
                    || "object".equals(item.getValue())) {
                newItemList.add(item);
            }
        }
        return newItemList;
    }

    public String getDefaultKeyFields() {
        return "mastertype".concat(",")
               .concat("object");
    }
    
    /**
     * 导入模板对接校验
     */
    private void checkData(List<ImportBillData> rowDatas, ImportLogger logger) {
        // An explicit iterator is used because failing rows are removed during the loop; removing
        // through a for-each loop would throw ConcurrentModificationException.
        Iterator<ImportBillData> rowDataIterator = rowDatas.iterator();
        // 校验规则
        while (rowDataIterator.hasNext()) {
            ImportBillData billData = rowDataIterator.next();
            if (billData == null) {
                continue;
            }
            
            JSONObject jsonData = billData.getData();
            // A row with no ispreset value counts as not preset.
            Boolean isPresetNew = jsonData.getBooleanValue("ispreset");
            String  masterTypeNew = jsonData.getString("mastertype");
            JSONObject objectNew = jsonData.getJSONObject("object");
            
            // The row's start index is where the failure message is logged.
            int errMsgRowIndex = billData.getStartIndex();
            // Messages accumulate so one row can report several problems; the preset checks only
            // run when both master type and object passed.
            StringBuilder errMsgBuilder = new StringBuilder();
            // 校验主数据类型
            checkMasterType(masterTypeNew, errMsgBuilder);
                        
            // 校验业务对象
            checkObject(objectNew, errMsgBuilder);
            
            // 添加为新数据，判断是否预制
            if (errMsgBuilder.length() == 0) {
                // Looks up the stored setting with the same master type and object number, which
                // decides whether the row adds a new setting or changes an existing one.
                QFilter q = new QFilter("mastertype","=",masterTypeNew);
                QFilter p = new QFilter("object","=",objectNew.getString("number"));
                QFilter[] qs = new QFilter[]{q.and(p)};
                DynamicObject set = BusinessDataServiceHelper.loadSingle("bd_groupstandardset",
                        "id,mastertype,object,matgroupstandardcode,cusgroupstandardcode,supgroupstandardcode,ispreset",qs);
                if (set == null) {
                    // A new setting may be imported only as non-preset; a row marked preset with
                    // no stored match is rejected.
                    if (isPresetNew) {
                        errMsgBuilder.append(ResManager.loadKDString("不能新增预置数据，引入失败。",
                                "DefaultGroupStandardSettingImportPo_1", "bd-master-opplugin"));
                    }
                } else {
                    Boolean isPresetOld = set.getBoolean("ispreset");
                    if (isPresetNew) {
                        // A preset row can only update a setting that is already preset.
                        if (!isPresetNew.equals(isPresetOld)) {
                            // 不是预置数据不能改成预置
                            errMsgBuilder.append(ResManager.loadKDString("非预置数据不能修改为预置，引入失败。",
                                    "DefaultGroupStandardSettingImportPo_2", "bd-master-opplugin"));
                        }
                        String masterTypeOld = set.getString("mastertype");
                        if (!masterTypeOld.equals(masterTypeNew)) {
                            // 预置数据不能修改主数据类型
                            errMsgBuilder.append(ResManager.loadKDString("预置数据不能修改主数据类型，引入失败。",
                                    "DefaultGroupStandardSettingImportPo_3", "bd-master-opplugin"));
                        }
                        DynamicObject objectOld = set.getDynamicObject("object");
                        if (!objectNew.getString("number").equals(objectOld.getString("number"))) {
                            // 预置数据不能修改业务对象
                            errMsgBuilder.append(ResManager.loadKDString("预置数据不能修改业务对象，引入失败。",
                                    "DefaultGroupStandardSettingImportPo_4", "bd-master-opplugin"));
                        }
                    } else {
                        // Example: a non-preset row against a stored preset setting fails here,
                        // while non-preset against non-preset passes.
                        if (!isPresetNew.equals(isPresetOld)) {
                            //预制数据不能修改为非预置
                            errMsgBuilder.append(ResManager.loadKDString("预置数据不能修改为非预置，引入失败。",
                                    "DefaultGroupStandardSettingImportPo_5", "bd-master-opplugin"));
                        }
                    }
                }
            }
                                    
            // 校验标准编码 只导入启用的编码
            checkGroupStandard(masterTypeNew, jsonData, errMsgBuilder);
                    
            // Any collected message fails the whole row and drops it, so the base save never sees
            // it.
            if (errMsgBuilder.length() > 0) {
                logger.log(errMsgRowIndex, errMsgBuilder.toString()).fail();
                rowDataIterator.remove();
            }
        }
    }
    
    private void checkObject(JSONObject object, StringBuilder errMsgBuilder) {
        // A row without business object fails like one with an unknown object.
        DynamicObject objDym = object == null ? null : BusinessDataServiceHelper.loadSingleFromCache("bos_entityobject","id",
                new QFilter[]{new QFilter("number","=",object.getString("number"))});
        if (objDym == null) {
            errMsgBuilder.append(ResManager.loadKDString("业务对象不正确，引入失败。",
                    "DefaultGroupStandardSettingImportPo_6", "bd-master-opplugin"));
        }
    }

    private void checkGroupStandard(String masterType, JSONObject jsonData, StringBuilder errMsgBuilder) {
        // The code field is picked by master type; an unknown type leaves jsonSub null and returns
        // early, since checkMasterType has already reported it.
        JSONObject jsonSub = null;
        if ("bd_material".equals(masterType)) {
            jsonSub = jsonData.getJSONObject("matgroupstandardcode");
        } else if ("bd_customer".equals(masterType)) {
            jsonSub = jsonData.getJSONObject("cusgroupstandardcode");
        } else if ("bd_supplier".equals(masterType)) {
            jsonSub = jsonData.getJSONObject("supgroupstandardcode");
        }
        
        // A row with no group standard code for its type is accepted.
        if (jsonSub == null) {
            return;
        }
        
        String number = jsonSub.getString("number");
        QFilter q = new QFilter("number","=",number);
        QFilter qEnable = new QFilter("enable","=","1");
        QFilter[] qs = new QFilter[]{q.and(qEnable)};
        // The entity name is built from the type, so bd_customer is checked against
        // bd_customergroupstandard, and only a code with enable equal to "1" counts as found.
        DynamicObject supDym = BusinessDataServiceHelper.loadSingleFromCache(
                    masterType + "groupstandard","id",qs);
        if (supDym == null) {
            if ("bd_material".equals(masterType)) {
                errMsgBuilder.append(ResManager.loadKDString("物料分类标准编码不正确，引入失败。",
                        "DefaultGroupStandardSettingImportPo_7", "bd-master-opplugin"));
            } else if ("bd_customer".equals(masterType)) {
                errMsgBuilder.append(ResManager.loadKDString("客户分类标准编码不正确，引入失败。",
                        "DefaultGroupStandardSettingImportPo_9", "bd-master-opplugin"));
            } else if ("bd_supplier".equals(masterType)) {
                errMsgBuilder.append(ResManager.loadKDString("供应商分类标准编码不正确，引入失败。",
                        "DefaultGroupStandardSettingImportPo_10", "bd-master-opplugin"));
            }
        }
    }
    
    private void checkMasterType(String masterTypeNew, StringBuilder errMsgBuilder) {
        // A null master type fails as well, because each comparison calls equals on the constant;
        // only these three types are accepted.
        if (!"bd_material".equals(masterTypeNew)
                && !"bd_customer".equals(masterTypeNew)
                && !"bd_supplier".equals(masterTypeNew)) {
          //主数据类型不正确，引入失败。
          errMsgBuilder.append(ResManager.loadKDString("主数据类型不正确"
                  + "，引入失败。",
                  "DefaultGroupStandardSettingImportPo_8",
                  "bd-master-opplugin"));
        }
    }

}
