// Stand-in for the base framework: the connection to the database that keeps the change entries and the lock.
package io.mongock.driver.api.driver;

import io.mongock.driver.api.common.Validable;
import io.mongock.driver.api.entry.ChangeEntryService;
import io.mongock.driver.api.lock.LockManager;

public interface ConnectionDriver extends Validable {

  void initialize();

  ChangeEntryService getChangeEntryService();

  // A new lock manager on each call; closing it releases its lock
  LockManager getLockManager();
}
