/*
 * Hooks into the address delete operation: it asks for the three address-type flag fields to be
 * loaded and registers AddressDeleteOpValidator, which can then read those fields on each address
 * being deleted.
 */
package kd.bd.master;

import kd.bd.master.validator.AddressDeleteOpValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class AddressDeleteOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("isdeliveryaddress");
		e.getFieldKeys().add("iscustomeradd");
		e.getFieldKeys().add("issupplieradd");
	}
	@Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator is registered inside a trace span so the registration shows up in tracing.
        try (TraceSpan span = Tracer.create("AddressDeleteOp", "validator: AddressDeleteOpValidator")) {
            e.addValidator(new AddressDeleteOpValidator());
        }
	}
	
}
