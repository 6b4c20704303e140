// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Registry;
import kd.bos.standin.Store;

/** The host's operation service: runs an operation with its registered plug-ins and validators. */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        return executeOperate(opKey, entity, Store.select(entity, new QFilter("id", "in", pks)).toArray(new DynamicObject[0]), option);
    }

    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] dataEntities, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        OperateOption opt = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = Registry.operationPlugins(entity, opKey);
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.initialize(type, opt, result);
            p.onPreparePropertys(new PreparePropertysEventArgs());
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onAddValidators(validators);
        }
        // Validation: records with errors leave the batch.
        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < extended.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i], i);
        }
        Set<Integer> failed = new HashSet<>();
        for (AbstractValidator v : validators.getValidators()) {
            v.initialize(entity, opKey, operationName(opKey), opt, extended);
            v.validate();
            for (OperateErrorInfo error : v.getErrors()) {
                result.addErrorInfo(error);
                failed.add(error.getDataIndex());
            }
        }
        if ("delete".equals(opKey)) {
            checkReferences(entity, extended, opt, result, failed);
        }
        List<DynamicObject> batch = new ArrayList<>();
        for (ExtendedDataEntity e : extended) {
            if (!failed.contains(e.getDataEntityIndex())) {
                batch.add(e.getDataEntity());
            }
        }
        if (batch.isEmpty()) {
            return result;
        }
        DynamicObject[] data = batch.toArray(new DynamicObject[0]);
        // The transaction starts before beforeExecuteOperationTransaction: a cancel or an exception rolls back what the plug-ins wrote too.
        Store.begin();
        try {
            BeforeOperationArgs before = new BeforeOperationArgs(opKey, data);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beforeExecuteOperationTransaction(before);
                if (before.isCancel()) {
                    Store.end(false);
                    result.addErrorInfo(error(null, before.getCancelMessage()));
                    return result;
                }
            }
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, data);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beginOperationTransaction(begin);
            }
            if (begin.isCancelOperation()) {
                throw new KDBizException(ResManager.loadKDString("操作已取消。", "OperationService_0", "bos-servicehelper"));
            }
            write(opKey, entity, data);
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(opKey, data);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.endOperationTransaction(end);
            }
            Store.end(true);
        } catch (RuntimeException ex) {
            Store.end(false);
            result.addErrorInfo(error(null, ex.getMessage() != null ? ex.getMessage() : ex.toString()));
            return result;
        }
        AfterOperationArgs after = new AfterOperationArgs(opKey, data);
        try {
            for (AbstractOperationServicePlugIn p : plugins) {
                p.afterExecuteOperationTransaction(after);
            }
        } catch (RuntimeException ex) {
            result.addErrorInfo(error(null, ex.getMessage() != null ? ex.getMessage() : ex.toString()));
        }
        for (DynamicObject obj : after.getDataEntities()) {
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        return result;
    }

    /** The operation's own write: save and submit store the records, the others write their one field. */
    private static void write(String opKey, String entity, DynamicObject[] data) {
        for (DynamicObject obj : data) {
            switch (opKey) {
                case "delete":
                    Store.delete(entity, obj.getPkValue());
                    break;
                case "submit":
                    obj.set("status", "B");
                    Store.save(obj);
                    break;
                case "audit":
                    Store.saveField(obj, "status", "C");
                    break;
                case "enable":
                    Store.saveField(obj, "enable", "1");
                    break;
                case "disable":
                    Store.saveField(obj, "enable", "0");
                    break;
                default:
                    Store.save(obj);
                    break;
            }
        }
    }

    /** A record that stored data refers to is not deleted, unless the referring entity is in ignorerefentityids. */
    private static void checkReferences(String entity, ExtendedDataEntity[] extended, OperateOption opt, OperationResult result,
            Set<Integer> failed) {
        Set<String> ignore = new HashSet<>();
        if (opt.containsVariable("ignorerefentityids")) {
            ignore.addAll(Arrays.asList(opt.getVariableValue("ignorerefentityids").split(",")));
        }
        List<Object> pks = new ArrayList<>();
        for (ExtendedDataEntity e : extended) {
            pks.add(e.getDataEntity().getPkValue());
        }
        Map<Object, String> refs = Store.references(entity, pks, ignore);
        for (ExtendedDataEntity e : extended) {
            String by = refs.get(e.getDataEntity().getPkValue());
            if (by != null) {
                failed.add(e.getDataEntityIndex());
                result.addErrorInfo(new OperateErrorInfo(e.getDataEntity().getPkValue(), e.getDataEntityIndex(), "", operationName("delete"),
                        String.format(ResManager.loadKDString("数据已被 %s 引用，不能删除。", "OperationService_1", "bos-servicehelper"), by),
                        ErrorLevel.Error));
            }
        }
    }

    private static OperateErrorInfo error(Object pk, String message) {
        return new OperateErrorInfo(pk, -1, "", "", message, ErrorLevel.Error);
    }

    private static String operationName(String opKey) {
        switch (opKey) {
            case "save": return "保存";
            case "submit": return "提交";
            case "delete": return "删除";
            case "enable": return "启用";
            case "disable": return "禁用";
            case "audit": return "审核";
            default: return opKey;
        }
    }
}
