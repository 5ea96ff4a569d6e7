/*
 * For each tenant the manager lists at construction, creates a DriverSupplierTenant that holds its
 * own copy of the driver template. The manager is kept for tenant selection.
 */
package io.mongock.professional.runner.common.multitenant.wrapper;

import io.mongock.driver.api.driver.ConnectionDriver;
import io.mongock.driver.api.driver.TenantSelectable;
import io.mongock.professional.runner.common.multitenant.selector.TenantManager;
import io.mongock.professional.runner.common.multitenant.supplier.DriverSupplierTenant;

import java.util.List;
import java.util.stream.Collectors;

public class MultiTenantSelectable implements MultiTenant {

   private final List<DriverSupplierTenant> tenants;
   private final TenantManager tenantManager;

   /**
    * The bound requires a driver that can copy itself, so two tenants yield two separate copies.
    * getAllTenants is read only here, so a tenant added to the manager later gets no supplier.
    */
   public <DRIVER extends ConnectionDriver & TenantSelectable<DRIVER>> MultiTenantSelectable(DRIVER driverTemplate, TenantManager tenantManager) {
      this.tenantManager = tenantManager;
      this.tenants = tenantManager.getAllTenants()
                    .stream()
                    .map(tenantId -> new DriverSupplierTenant(tenantId, driverTemplate.copy()))
                    .collect(Collectors.toList());
   }

   public TenantManager getTenantSelector() {
      return tenantManager;
   }

   @Override
   public List<DriverSupplierTenant> getDriverSuppliers() {
      return tenants;
   }
}
