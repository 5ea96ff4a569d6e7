/*
 * Exposes the list of driver suppliers, one per tenant, that a multi-tenant setup draws from.
 */
package io.mongock.professional.runner.common.multitenant.wrapper;

import io.mongock.professional.runner.common.multitenant.supplier.DriverSupplier;

import java.util.List;

public interface MultiTenant {

      List<? extends DriverSupplier> getDriverSuppliers();

}
