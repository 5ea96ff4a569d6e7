// Stand-in for the base framework: the lock that keeps two runs apart.
package io.mongock.driver.api.lock;

import io.mongock.api.exception.MongockException;

public interface LockManager extends AutoCloseable {

  // Waits for the lock within the driver's timings; throws when it can't be had
  void acquireLockDefault() throws MongockException;

  @Override
  void close();
}
