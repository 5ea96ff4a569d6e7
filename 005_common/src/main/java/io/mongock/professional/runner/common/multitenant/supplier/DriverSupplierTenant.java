/*
 * Pairs a tenant id with the driver to use for it. get returns the same driver instance on each
 * call.
 */
package io.mongock.professional.runner.common.multitenant.supplier;

import io.mongock.driver.api.driver.ConnectionDriver;

public class DriverSupplierTenant implements DriverSupplier {
    private final String tenantId;
    private ConnectionDriver driver;

    public DriverSupplierTenant(String tenantId, ConnectionDriver driver) {
        this.tenantId = tenantId;
        this.driver = driver;
    }

    public String getTenantId() {
        return tenantId;
    }

    @Override
    public ConnectionDriver get() {
        return this.driver;
    }


}
