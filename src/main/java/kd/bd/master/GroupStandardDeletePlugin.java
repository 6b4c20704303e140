/*
 * Handles deletion of grouping standards. It registers a GroupStandardValidator, tells the
 * operation to ignore references from the matching group entity, and, before the transaction,
 * deletes every group of that entity whose standard is one of the standards being deleted. The
 * group entity is chosen by checking whether the entity name contains bd_supplier, bd_customer or
 * bd_material and then appending "group"; for example, a name containing bd_customer yields
 * bd_customergroup.
 */
package kd.bd.master;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bd.master.validator.GroupStandardValidator;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 功能描述：删除标准验证
 */
public class GroupStandardDeletePlugin extends AbstractOperationServicePlugIn {

    public static final String PROP_ID = "id";
    public static final String PROP_BIZPARTNER = "bizpartner";
    public static final String ENTITY_SUPPLIER = "bd_supplier";
    public static final String ENTITY_CUSTOMER = "bd_customer";
    public static final String ENTITY_MATERIAL = "bd_material";
    public static final String ENTITY_BIZPARTNER = "bd_bizpartner";
    public static final String OP_DELETE = "delete";
    public static final String SPLIT_DELETE = "delete";
    public static final String SPLIT_UPDATE = "update";

    public static final String ENTITY_GROUP = "group";
    public static final String PROP_STANDARD = "standard";
    public static final String PROP_PARENT = "parent";
    public static final String PROP_GROUP = "group";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        GroupStandardValidator validator = new GroupStandardValidator();
        String entityKey = this.billEntityType.getName();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);

        String entity = "";
        if (entityKey.contains(ENTITY_SUPPLIER)) {
            entity = ENTITY_SUPPLIER;
        } else if (entityKey.contains(ENTITY_CUSTOMER)) {
            entity = ENTITY_CUSTOMER;
        } else if (entityKey.contains(ENTITY_MATERIAL)) {
            entity = ENTITY_MATERIAL;
        }
        // The ignorerefentityids variable names the same group entity whose records are deleted
        // below. If no substring matches, entity stays empty and the value is just "group".
        this.getOption().setVariableValue("ignorerefentityids", entity + ENTITY_GROUP);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities=e.getDataEntities();
        if(dataEntities!=null){
            // The group entity is derived from the first data entity only, so every entity in the
            // operation is treated as the same master data type.
            String entityNumber = e.getDataEntities()[0].getDataEntityType().getName();
            String entity = "";
            if (entityNumber.contains(ENTITY_SUPPLIER)) {
                entity = ENTITY_SUPPLIER;
            } else if (entityNumber.contains(ENTITY_CUSTOMER)){
                entity = ENTITY_CUSTOMER;
            } else if (entityNumber.contains(ENTITY_MATERIAL)){
                entity = ENTITY_MATERIAL;
            }
            Set<Long> deleteIds=new HashSet<Long>();
            // The ids of the standards themselves are the filter values for the groups' standard
            // field.
            Set<Long> standardIds = new HashSet<Long>(dataEntities.length);
            for (DynamicObject dataEntity: dataEntities) {
                Long id = (Long) dataEntity.get(PROP_ID);
                standardIds.add(id);
            }
            ORM orm = ORM.create();
            QFilter standardFilter = new QFilter(PROP_STANDARD, "in", standardIds);
            DataSet ds = orm.queryDataSet(GroupStandardDeletePlugin.class.getName(), entity + ENTITY_GROUP, PROP_ID, new QFilter[] { standardFilter });
            try {
                Iterator<Row> iter = ds.iterator();
                while (iter.hasNext()) {
                    Row row = iter.next();
                    // Rows with a null id are ignored; the rest are parsed from their string form.
                    if (row.getString(PROP_ID) != null) {
                        deleteIds.add(Long.parseLong(row.getString(PROP_ID)));
                    }
                }
            }finally {
                // Closing in finally releases the data set even when reading a row throws.
                if(ds!=null)
                    ds.close();
            }

            // The delete call is skipped when no group references the deleted standards.
            if (deleteIds.size()>0){
                DeleteServiceHelper.delete(entity + ENTITY_GROUP,new QFilter[] { new QFilter(PROP_ID, "in", deleteIds) });
            }
        }
    }
}
