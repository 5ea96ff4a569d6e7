// Stand-in for the base framework: a driver that offers a change unit migrating a legacy change log.
package io.mongock.driver.api.driver;

public interface DriverLegaciable {

  Class<?> getLegacyMigrationChangeLogClass(boolean runAlways);
}
