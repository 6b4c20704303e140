/*
 * After a supplier or customer delete finishes its transaction, finds the addresses that point at
 * the deleted records and runs the address delete operation on them. The entity type is read from
 * the first record only, and every record in the batch is handled as that type. Any type other
 * than bd_supplier or bd_customer leaves addressDatas null, so the method returns without
 * deleting. If the address delete fails, all error messages are joined and thrown, so the
 * master-data delete reports the failure.
 */
package kd.bd.master;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 主数据删除后，删除其引用的地址数据
 * <p>
 * 只处理了供应商和客户主数据
 *
 */
public class AddressDeletePlugin extends AbstractOperationServicePlugIn {
	private static final Log log = LogFactory.getLog(AddressDeletePlugin.class);

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		log.info("AddressDeletePlugin.endOperationTransaction, record num:"
				+ (e.getDataEntities() == null ? "null" : e.getDataEntities().length));
		try (TraceSpan span = Tracer.create("AddressDeletePlugin", "afterExecuteOperationTransaction")) {
			if (e.getDataEntities() == null || e.getDataEntities().length <= 0) {
				return;
			}

			DynamicObject[] datas = e.getDataEntities();
			if (datas == null || datas.length == 0) {
				return;
			}

			String type = datas[0].getDataEntityType().getName();
			DynamicObject[] addressDatas = null;
			// Ids are read as strings and matched against supplierid or customerid on bd_address
			// with an in filter.
			List<String> masterPks = Arrays.asList(datas).stream().map(sp -> sp.getString("id"))
					.collect(Collectors.toList());
			// 供应商删除
			if ("bd_supplier".equals(type)) {
				// Only the id field is loaded, since the ids are all the delete operation needs.
				addressDatas = BusinessDataServiceHelper.load("bd_address", "id",
						new QFilter[] { new QFilter("supplierid", "in", masterPks) });
			}
			// 客户删除
			else if ("bd_customer".equals(type)) {
				addressDatas = BusinessDataServiceHelper.load("bd_address", "id",
						new QFilter[] { new QFilter("customerid", "in", masterPks) });
			}

			if (addressDatas == null || addressDatas.length <= 0) {
				return;
			}
			// The ids are collected as Long values because executeOperate takes a Long array of
			// primary keys.
			List<Long> ids = new ArrayList<>(addressDatas.length);
			for (DynamicObject ad : addressDatas) {
				ids.add(ad.getLong("id"));
			}
			OperateOption op = OperateOption.create();
			OperationResult result = OperationServiceHelper.executeOperate("delete", "bd_address",
					ids.toArray(new Long[ids.size()]), op);
			// 地址删除失败时汇总错误信息并抛出
			if (!result.isSuccess()) {
				// Each message is followed by a newline, so errors "A" and "B" give the exception
				// text "A\nB\n".
				StringBuilder errorinfo = new StringBuilder();
				List<IOperateInfo> errorInfoList = result.getAllErrorOrValidateInfo();
				for (IOperateInfo ipinfo : errorInfoList) {
					errorinfo.append(ipinfo.getMessage());
					errorinfo.append('\n');
				}
				throw new KDBizException(errorinfo.toString());
			}

		}

	}
}
