/*
 * Validates and reshapes address rows during a batch import before the platform saves them. save
 * skips an empty batch, runs beforeImportBill inside a trace span, then hands the rows to the
 * parent save. beforeImportBill walks the list with one shared iterator, and
 * validateDataRequiredField advances that iterator once per call. Rows lacking an owner or a
 * creating organization are logged as failed and removed from the list, so the parent save never
 * receives them. Rows that pass get ownership flags, and the creating organization is copied into
 * their customer or supplier object.
 */
package kd.bd.master;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

import org.apache.commons.lang.StringUtils;

/**
 * 地址管理导入
 * 
 */
public class AddressDataImportOp extends BatchImportPlugin {
	private final Log log = LogFactory.getLog(AddressDataImportOp.class);

	/**
	 * Rows reach save in batches of at most 1000.
	 */
	@Override
	protected int getBatchImportSize() {
		return 1000;
	}

	@Override
	protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
		try (TraceSpan span = Tracer.create("AddressDataImportOp", "beforeImportBill")) {
			// This check runs before validation, so it only skips batches that arrive empty; a
			// batch emptied by validation still goes on to the parent save.
			if(rowdatas.isEmpty()){
				return null;
			}
			log.info("AddressDataImportOp beforeImportBill begin.");
			beforeImportBill(rowdatas, logger);
			log.info("AddressDataImportOp beforeImportBill end.");
		}
		return super.save(rowdatas, logger);
	}

	protected void beforeImportBill(List<ImportBillData> rowdatas, ImportLogger logger) {
		Iterator<ImportBillData> iterator = rowdatas.iterator();
		try (TraceSpan span = Tracer.create("AddressDataImportOp", "validateDataRequiredField")) {
			while (iterator.hasNext()) {
				validateDataRequiredField(logger, iterator);
			}
		}
	}

	/**
	 * Takes exactly one row from the iterator, so the caller's hasNext loop drives it; failed rows
	 * are removed through the same iterator, which keeps the loop valid while the list shrinks.
	 */
	private void validateDataRequiredField(ImportLogger logger, Iterator<ImportBillData> iterator) {
		ImportBillData importRowData = iterator.next();
		JSONObject importRowJsonData = importRowData.getData();
		// 客户
		String importDataCustomer = importRowJsonData.getString("customer");
		// 供应商
		String importDataSupplier = importRowJsonData.getString("supplier");
		// 创建组织
		String importDatacreateorg = importRowJsonData.getString("createorg");
		// 所属国家行政区域
		String admindivision = importRowJsonData.getString("admindivision");
		// A non-empty division value is wrapped as an object under admindivisiondata, so "100"
		// becomes {"id":"100"}.
		if(!StringUtils.isEmpty(admindivision)){
			Map<String, Object> map = new HashMap<>();
			map.put("id", admindivision);
			JSONObject admindivisionObj = new JSONObject(map);
			importRowJsonData.put("admindivisiondata", admindivisionObj);
		}

		// The literal text "null" counts as blank here, so a row must carry a real value for at
		// least one of customer or supplier.
		if ((kd.bos.dataentity.utils.StringUtils.isEmpty(importDataCustomer) || "null".equals(importDataCustomer))
				&& (kd.bos.dataentity.utils.StringUtils.isEmpty(importDataSupplier)
						|| "null".equals(importDataSupplier))) {
			// The error is logged against the row's start index, which points the import log at
			// the failing source row.
			int errMsgRowIndex = importRowData.getStartIndex();
			logger
					.log(errMsgRowIndex,
							ResManager.loadKDString(
									"导入地址信息数据需要指定归属于哪个供应商或者客户，当前数据不符合要求，引入失败。",
									"AddressDataImportOp_1", "bd-master-opplugin"))
					.fail();
			iterator.remove();
			return;
		}
		// 创建组织为必录项
		if (kd.bos.dataentity.utils.StringUtils.isEmpty(importDatacreateorg) || "null".equals(importDatacreateorg)) {

			int errMsgRowIndex = importRowData.getStartIndex();
			logger
					.log(errMsgRowIndex,
							ResManager.loadKDString(
									"导入地址信息数据需要指定供应商或者客户的创建组织，创建组织需要必录，当前数据不符合要求，引入失败。",
									"AddressDataImportOp_2", "bd-master-opplugin"))
					.fail();
			iterator.remove();
			return;
		}

		// When both customer and supplier are set, this block runs first and the supplier block
		// then overwrites the flags, leaving isSupplier "1" and isCustomer "0".
		if (!kd.bos.dataentity.utils.StringUtils.isEmpty(importDataCustomer) && !"null".equals(importDataCustomer)) {
			importRowJsonData.put("isCustomer", "1");
			importRowJsonData.put("isSupplier", "0");
			JSONObject customer = JSON.parseObject(importDataCustomer);
			// If parsing yields null, the original customer string stays in the row unchanged.
			if (customer != null) {
				customer.put("createorg", JSON.parseObject(importDatacreateorg));
				importRowJsonData.put("customer", customer);
			}
		}
		if (!kd.bos.dataentity.utils.StringUtils.isEmpty(importDataSupplier) && !"null".equals(importDataSupplier)) {
			importRowJsonData.put("isSupplier", "1");
			importRowJsonData.put("isCustomer", "0");
			JSONObject supplier = JSON.parseObject(importDataSupplier);
			if (supplier != null) {
				supplier.put("createorg", JSON.parseObject(importDatacreateorg));
				importRowJsonData.put("supplier", supplier);
			}
		}
	}

}
