/*
 * Supplies the supplier entity number bd_supplier to the uniqueness check.
 */
package kd.bd.master.service;

/**
 * 供应商唯一性校验
 */
public class SupplierCheckService implements MasterCheckService {

    @Override
    public String getEntityName() {
        return "bd_supplier";
    }
}
