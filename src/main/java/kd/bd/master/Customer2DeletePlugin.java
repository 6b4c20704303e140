/*
 * Customer delete plugin that adds a delete validator, removes the customers' group detail rows
 * inside the transaction and afterwards updates business partner data. beginOperationTransaction
 * builds an operation context from the deleted customers and stores it in operationContext;
 * afterExecuteOperationTransaction passes that context, together with the customer role code, to
 * BizpartnerHelper.dealWithBizPartner. onPreparePropertys loads the bizpartner field so the
 * deleted entities carry it into these steps.
 */
package kd.bd.master;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bd.master.helper.BizpartnerHelper;
import kd.bd.master.validator.CustomerDeleteValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 客户删除插件，处理客户分类明细和商业伙伴
 * 
 */
public class Customer2DeletePlugin extends AbstractOperationServicePlugIn {
	private static final Log log = LogFactory.getLog(Customer2DeletePlugin.class);
	private static final String PROP_ID = "id";
	private static final String PROP_CUSTOMER = "customer";
	/**
	 * Role code handed to the business partner helper to identify the customer role.
	 */
	private static final String CUSTOMER_PARTNER_ROLE = "2";//客户伙伴

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("bizpartner");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		try (TraceSpan span = Tracer.create("Customer2DeletePlugin", "onAddValidators")) {
			super.onAddValidators(e);
			// 客户删除校验
			e.addValidator(new CustomerDeleteValidator());
			// 忽略客户关联数据校验的实体
			getOption().setVariableValue("ignorerefentityids", "bd_customer,bd_customergroupdetail,bd_address,bd_customersite");
		}
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		log.info("Customer2DeletePlugin.beginOperationTransaction, record num:"
				+ (e.getDataEntities() == null ? "null" : e.getDataEntities().length));
		try (TraceSpan span = Tracer.create("Customer2DeletePlugin", "beginOperationTransaction")) {
			super.beginOperationTransaction(e);
			
			// 准备商业伙伴处理所需的操作参数
			// The context is kept on the instance so that afterExecuteOperationTransaction can
			// pass it to dealWithBizPartner. This method must therefore run first.
			this.operationContext = BizpartnerHelper.prepareOperParams(e, "bd_customer");
			
			// Ids are cast to Long. Group detail rows for these customers are deleted here, in the
			// operation's transaction, before the customer delete completes.
			List<Long> ids = Arrays.asList(e.getDataEntities()).stream().map(d -> (Long) d.get(PROP_ID))
			.collect(Collectors.toList());
			// Deletes group detail rows whose customer is in the id list and returns how many were
			// removed, which is logged next; with ids [1, 2], every group detail row for customer
			// 1 or customer 2 is deleted.
			int delResult = DeleteServiceHelper.delete("bd_customergroupdetail",
					new QFilter[] { new QFilter(PROP_CUSTOMER, "in", ids) });
			log.info("bd_customer delete operation, delete bd_customergroupdetail " + delResult + " record");
		}
	}
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		try (TraceSpan span = Tracer.create("Customer2DeletePlugin", "afterExecuteOperationTransaction")) {
			super.afterExecuteOperationTransaction(e);
			
			// The helper receives the after-operation args together with the context prepared
			// before the transaction began.
			BizpartnerHelper.dealWithBizPartner(e, operationContext, "bd_customer", CUSTOMER_PARTNER_ROLE);
		}
	}
}
