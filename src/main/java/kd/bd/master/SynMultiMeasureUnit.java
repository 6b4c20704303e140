/*
 * Operation service plugin, described as syncing material multi-measure-unit information, that
 * defines three string key constants and overrides the after-transaction hook with an early-return
 * check on the data entities.
 */
package kd.bd.master;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;

/**
 * 物料多计量位信息的同步插件
 */
public class SynMultiMeasureUnit extends AbstractOperationServicePlugIn {
	public static final String SOURCE = "source";
	public static final String LISTFORM = "listForm";
	public static final String ENTRYENTITY = "entryentity";
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        if (e.getDataEntities() != null && e.getDataEntities().length > 0)
            return;
    }
}
