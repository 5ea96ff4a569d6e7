/*
 * Lets a builder accept a multi-tenant driver and return its own SELF type, so setter calls can
 * chain.
 */
package io.mongock.professional.runner.common.multitenant;

import io.mongock.driver.api.driver.ConnectionDriver;
import io.mongock.professional.driver.common.driver.MultiTenantDriver;

public interface MultiTenantDriverConnectable<SELF extends MultiTenantDriverConnectable<SELF>> {
    <DRIVER extends ConnectionDriver> SELF setDriver(MultiTenantDriver<DRIVER> driver);
}
