// Stand-in for the base framework: makes the change-unit instances, through their no-argument constructor.
package io.mongock.runner.core.executor.changelog;

import io.mongock.api.exception.MongockException;

public class ChangeLogRuntime {

  public Object getInstance(Class<?> type) {
    try {
      // This stub needs a no-argument constructor; Mongock can also inject dependencies through
      // change-unit constructors.
      return type.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException ex) {
      throw new MongockException(String.format("ChangeUnit[%s] can't be instantiated", type.getName()), ex);
    }
  }
}
