CREATE VIEW t_bd_customer_b AS SELECT fid, finternal_companyid AS finternalcompanyid FROM t_bd_customer;
CREATE VIEW t_bd_supplier_b AS SELECT fid, finternal_companyid AS finternalcompanyid FROM t_bd_supplier
