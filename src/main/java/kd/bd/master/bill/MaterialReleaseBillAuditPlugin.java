/*
 * Runs during the audit transaction of material release bills. For each bill it gathers the
 * control strategy, the proposer id and the entry rows that reference a template material, and it
 * pools every referenced template material id into one set. The per-bill value objects and that id
 * set go to TemplateMaterialHelper.createMaterialAndStrategyData, which returns a string-to-string
 * map. A KDBizException from the helper cancels the operation with the helper's message. Otherwise
 * a non-empty map is turned into batch parameters by TemplateMaterialUtil and written with one
 * batch statement on the basedata route.
 */
package kd.bd.master.bill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.master.helper.TemplateMaterialHelper;
import kd.bd.master.util.TemplateMaterialUtil;
import kd.bd.master.validator.bill.MaterialReleaseBillAuditValidator;
import kd.bd.master.vo.MaterialReleaseBillVo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;

/**
 * @Description 物料发放单审核服务插件
 */
public class MaterialReleaseBillAuditPlugin extends AbstractOperationServicePlugIn {

	private TemplateMaterialHelper templateMaterialHelper = new TemplateMaterialHelper();
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Every field that this plugin or the helper reads from the bill or its entries must be
		// listed here, so that the operation loads it onto the data entities.
		e.getFieldKeys().add("ctrlstrategy");
		e.getFieldKeys().add("proposer");
		e.getFieldKeys().add("billentry");
		e.getFieldKeys().add("templatematerial");
		e.getFieldKeys().add("istempmaterial");
		e.getFieldKeys().add("baseunit");
		e.getFieldKeys().add("materialtype");
		e.getFieldKeys().add("group");
		e.getFieldKeys().add("applynumber");
		e.getFieldKeys().add("materialname");
		e.getFieldKeys().add("modelnum");
		e.getFieldKeys().add("formalmaterialnumber");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new MaterialReleaseBillAuditValidator());
	}

	@SuppressWarnings("unchecked")
	@Override
	public void beforeExecuteOperationTransaction(
			BeforeOperationArgs e) {
		if (e.getDataEntities() == null || e.getDataEntities().length <= 0) {
            return;
        }
		List<MaterialReleaseBillVo> datas = new ArrayList<>(e.getDataEntities().length);
		// This is a set, so a template material used by several rows or bills is passed only once;
		// for example, two rows that point to id 10 give {10}.
		Set<Long> materialPk = new HashSet<Long>();
		MaterialReleaseBillVo materialReleaseBillVo = null;
		DynamicObject tmpmaterial = null;
		String ctrlstrategy = null;
		List<DynamicObject> materials = null;
		for (DynamicObject dataEntity : e.getDataEntities()) {
			materialReleaseBillVo = new MaterialReleaseBillVo();
			ctrlstrategy = dataEntity.getString("ctrlstrategy");
			materialReleaseBillVo.setCtrlstrategy(ctrlstrategy);
			// Each bill must carry a proposer; only its id string is kept.
			String proposer = dataEntity.getDynamicObject("proposer").getString("id");
			materialReleaseBillVo.setProposer(proposer);
			DynamicObjectCollection billentrys = dataEntity.getDynamicObjectCollection("billentry");
			materials = new ArrayList<>();
			if (billentrys != null && billentrys.size() > 0) {
				materials = new ArrayList<>(billentrys.size());
				// Rows without a template material are left out of the value object.
				for (DynamicObject material : billentrys) {
					tmpmaterial = material.getDynamicObject("templatematerial");
					if (tmpmaterial != null) {
						materials.add(material);
						materialPk.add(tmpmaterial.getLong("id"));
					}
				}
			}
			// A bill without entries gets an empty list.
			materialReleaseBillVo.setDatas(materials);
			datas.add(materialReleaseBillVo);
		}
		Map<String, String> numberMap = null;
		// On a business exception the method returns before any update, so the audit stays
		// cancelled with the helper's message as the reason.
		try {
			numberMap = templateMaterialHelper.createMaterialAndStrategyData(datas, materialPk);
		}catch (KDBizException e1) {
			// 取消操作
			e.setCancel(true);
			// 取消原因
			e.setCancelMessage(e1.getMessage());
			return;
		}
		// Nothing is written when the helper returns null or an empty map.
		if (numberMap != null && numberMap.size() > 0) {
			List<Object[]> updateParams = TemplateMaterialUtil.getUpdateCondition(numberMap);
			DB.executeBatch(DBRoute.basedata, TemplateMaterialUtil.getAppmaterialsEntryDataSql(), updateParams);
		}
	}

}
