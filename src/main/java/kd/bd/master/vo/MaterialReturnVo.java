/*
 * Result of MaterialServiceHelper.dataModifyVerification, holding five independent id sets, one
 * per kind of change. Each set starts empty and is exposed directly, so the verifier adds to it
 * and the reference checks read it. A material may appear in several sets.
 */
package kd.bd.master.vo;

import java.util.HashSet;
import java.util.Set;

/**
 * 物料修改校验结果：按修改内容归集的物料id
 */
public class MaterialReturnVo {
    /** 计量单位有变化 */
    private final Set<Object> materialIds = new HashSet<>();
    /** 配置属性有变化 */
    private final Set<Object> configuredcodeMaterialIds = new HashSet<>();
    /** 套件标识有变化 */
    private final Set<Object> suitChangeMaterialIds = new HashSet<>();
    /** 物料类型有变化 */
    private final Set<Object> materialTypeIds = new HashSet<>();
    /** 启用辅助属性有变化 */
    private final Set<Object> isuseauxptyChangeMaterialIds = new HashSet<>();

    public Set<Object> getMaterialIds() {
        return materialIds;
    }

    public Set<Object> getConfiguredcodeMaterialIds() {
        return configuredcodeMaterialIds;
    }

    public Set<Object> getSuitChangeMaterialIds() {
        return suitChangeMaterialIds;
    }

    public Set<Object> getMaterialTypeIds() {
        return materialTypeIds;
    }

    public Set<Object> getIsuseauxptyChangeMaterialIds() {
        return isuseauxptyChangeMaterialIds;
    }
}
