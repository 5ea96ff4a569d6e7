/*
 * Adds license-key and multi-tenant driver setters to the runner builder. Each default method
 * writes through getConfig() or through the abstract setDriverMultiTenant(MultiTenant), then
 * returns getInstance() so calls can be chained on the concrete builder type SELF.
 */
package io.mongock.professional.runner.common;

import io.mongock.driver.api.driver.ConnectionDriver;
import io.mongock.driver.api.driver.TenantSelectable;
import io.mongock.professional.config.MongockConfigurationProfessional;
import io.mongock.professional.runner.common.multitenant.selector.TenantManager;
import io.mongock.professional.runner.common.multitenant.wrapper.MultiTenant;
import io.mongock.professional.runner.common.multitenant.wrapper.MultiTenantDriver;
import io.mongock.professional.runner.common.multitenant.wrapper.MultiTenantSelectable;
import io.mongock.runner.core.builder.RunnerBuilder;

public interface RunnerBuilderProfessional<SELF extends RunnerBuilderProfessional<SELF, CONFIG>, CONFIG extends MongockConfigurationProfessional>
                extends RunnerBuilder<SELF, CONFIG> {


    default SELF setLicenseKey(String licenseKey) {
        getConfig().setLicenseKey(licenseKey);
        return getInstance();
    }
    /**
     * Wraps the drivers in a MultiTenantDriver; the separate first parameter forces callers to
     * pass at least one driver argument, with any number of extras after it.
     */
    default SELF setDriverMultiTenant(ConnectionDriver firstDriver, ConnectionDriver ... otherDrivers) {
        setDriverMultiTenant(new MultiTenantDriver(firstDriver, otherDrivers));
        return getInstance();
    }

    /**
     * Takes a single driver that selects tenants itself and pairs it with the TenantManager in a
     * MultiTenantSelectable.
     */
    default <DRIVER extends ConnectionDriver & TenantSelectable<DRIVER>>SELF setDriverMultiTenant(DRIVER driver, TenantManager tenantManager) {
        setDriverMultiTenant(new MultiTenantSelectable(driver, tenantManager));
        return getInstance();
    }

    SELF setDriverMultiTenant(MultiTenant multiTenant);

}
