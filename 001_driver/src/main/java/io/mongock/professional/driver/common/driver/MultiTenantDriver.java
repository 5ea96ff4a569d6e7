/*
 * Groups several per-tenant connection drivers into one driver that can be validated.
 */
package io.mongock.professional.driver.common.driver;

import io.mongock.driver.api.common.Validable;
import io.mongock.driver.api.driver.ConnectionDriver;

import java.util.List;

public interface MultiTenantDriver<DRIVER extends ConnectionDriver> extends Validable {

  List<DRIVER> getTenants();

  /**
   * Returns the multi-tenant driver itself, so tenant additions can be chained.
   */
  MultiTenantDriver<DRIVER> addTenant(DRIVER tenantDriver);

}
