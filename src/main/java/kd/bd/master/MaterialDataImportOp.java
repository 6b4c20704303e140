package kd.bd.master;

/**
 * 物料引入
 * 
 */
public class MaterialDataImportOp extends MasterDataImportOp {
}
