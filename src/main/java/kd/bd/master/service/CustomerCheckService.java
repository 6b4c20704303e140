/*
 * Supplies the customer entity number bd_customer to the uniqueness check.
 */
package kd.bd.master.service;

/**
 * 客户唯一性校验
 */
public class CustomerCheckService implements MasterCheckService {

    @Override
    public String getEntityName() {
        return "bd_customer";
    }
}
