/*
 * Supplies a connection driver, one supplier per tenant in the multi-tenant wrappers.
 */
package io.mongock.professional.runner.common.multitenant.supplier;

import io.mongock.driver.api.driver.ConnectionDriver;

import java.util.function.Supplier;

public interface DriverSupplier extends Supplier<ConnectionDriver> {
}
