/*
 * Handles an organization permission change for materials: it loads the given ids, sets both
 * createorg and org to the new organization, and runs the regular bd_material save on them. The
 * save result is turned into a map from record id to message, and that map is what the caller
 * receives.
 */
package kd.bd.master;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.master.util.GroupStandardUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 物料组织权限变更时的基础资料控制插件
 *
 * 将 bd_material 的创建组织和组织改为新组织后重新保存
 */
public class MaterialStandardSavePlugin implements IBaseDataCtrlPlugin {

    @Override
    public Map<Long, String> orgPermChangeCheck(List<Long> ids, DynamicObject org) {
        DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(new Object[0]),
                EntityMetadataCache.getDataEntityType("bd_material"));
        for (DynamicObject data : load) {
            data.set("createorg", org);
            data.set("org", org);
        }
        OperationResult executeOperate = OperationServiceHelper.executeOperate("save", "bd_material", load, null);
        // 调用存盘的操作结果
        return getMessage(executeOperate);
    }

    protected Map<Long, String> getMessage(OperationResult operationResult) {
        // Collects every error and validation entry from the save; an empty result map means none
        // were reported.
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        Map<Long, String> errs = new HashMap<>(errorInfos.size());
        for (IOperateInfo errorInfo : errorInfos) {
            OperateErrorInfo operateError = (OperateErrorInfo) errorInfo;
            // A null message is stored as an empty string, so every map value is non-null.
            String msg = operateError.getMessage() == null ? "" : operateError.getMessage();
            Long id = GroupStandardUtils.getDataByType(operateError.getPkValue());
            // Entries whose pk getDataByType turns into 0 are left out of the map.
            if (id != 0) {
                errs.put(id, msg);
            }
        }
        return errs;
    }

    @Override
    public Boolean chectDuplicate(String entityNumber, Long orgId, List<Long> ids) {
        return null;
    }

    @Override
    public QFilter getExtendOrgQFilter() {
        return null;
    }
}
