/*
 * Builds one supplier per driver passed in, keeping argument order with driver1 first. Tenants
 * here have no ids, only a position in the list.
 */
package io.mongock.professional.runner.common.multitenant.wrapper;

import io.mongock.driver.api.driver.ConnectionDriver;
import io.mongock.professional.runner.common.multitenant.supplier.DriverSupplier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class MultiTenantDriver implements MultiTenant {

    private final List<DriverSupplier> tenants;

    public MultiTenantDriver(ConnectionDriver driver1, ConnectionDriver...otherDrivers ) {
        this.tenants = new ArrayList<>();
        // Each supplier is a lambda that returns its captured driver, so every get on it yields
        // that same instance.
        tenants.add(() -> driver1);
        tenants.addAll(Arrays.stream(otherDrivers)
                .map(driver -> (DriverSupplier) () -> driver)
                .collect(Collectors.toList()));
    }

    @Override
    public List<DriverSupplier> getDriverSuppliers() {
        return tenants;
    }
}
