/*
 * Mutable holder read by TemplateMaterialHelper.createMaterialAndStrategyData. ctrlstrategy
 * becomes each new material's control strategy, proposer is parsed as a long for its creator, and
 * each entry in datas becomes one material.
 */
package kd.bd.master.vo;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 物料发放单：管控策略、申请人及含模版物料的分录
 */
public class MaterialReleaseBillVo {
    private String ctrlstrategy;
    private String proposer;
    private List<DynamicObject> datas;

    public String getCtrlstrategy() {
        return ctrlstrategy;
    }

    public void setCtrlstrategy(String ctrlstrategy) {
        this.ctrlstrategy = ctrlstrategy;
    }

    public String getProposer() {
        return proposer;
    }

    public void setProposer(String proposer) {
        this.proposer = proposer;
    }

    public List<DynamicObject> getDatas() {
        return datas;
    }

    public void setDatas(List<DynamicObject> datas) {
        this.datas = datas;
    }
}
