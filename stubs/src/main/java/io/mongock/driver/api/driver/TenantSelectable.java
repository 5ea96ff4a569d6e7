// Stand-in for the base framework: a driver that can be copied, one copy a tenant.
package io.mongock.driver.api.driver;

public interface TenantSelectable<DRIVER> {

  DRIVER copy();
}
