/*
 * Keeps tenant drivers in the order they were added and passes calls on to them. Validation runs
 * on each tenant in turn. The legacy migration changelog class comes from the first tenant that
 * supports it. Tenants must be added before either call does anything useful.
 */
package io.mongock.professional.driver.common.driver;

import io.mongock.api.exception.MongockException;
import io.mongock.driver.api.common.Validable;
import io.mongock.driver.api.driver.ConnectionDriver;
import io.mongock.driver.api.driver.DriverLegaciable;

import java.util.ArrayList;
import java.util.List;

public class MultiTenantDriverImpl<DRIVER extends ConnectionDriver>
        implements MultiTenantDriver<DRIVER>,
        DriverLegaciable {

    /**
     * getTenants returns this list itself, so changes made through it affect this driver.
     */
    private final List<DRIVER> tenants = new ArrayList<>();

    @Override
    public List<DRIVER> getTenants() {
        return tenants;
    }

    @Override
    public void runValidation() throws MongockException {
        // Stops at the first tenant whose validation throws; an empty list passes with no check.
        tenants.stream()
                .forEach(Validable::runValidation);
    }

    @Override
    public Class<?> getLegacyMigrationChangeLogClass(boolean runAlways) {
        // Throws if no tenant is a DriverLegaciable, or if the first such tenant returns null.
        return tenants.stream()
                .filter(driver -> driver != null && DriverLegaciable.class.isAssignableFrom(driver.getClass()))
                .findFirst()
                .map(driver -> (DriverLegaciable) driver)
                .map(driver -> driver.getLegacyMigrationChangeLogClass(runAlways))
                .orElseThrow(() -> new MongockException("Multi-tenant driver is not initialized"));
    }

    @Override
    public MultiTenantDriverImpl<DRIVER> addTenant(DRIVER tenantDriver) {
        tenants.add(tenantDriver);
        return this;
    }

}
