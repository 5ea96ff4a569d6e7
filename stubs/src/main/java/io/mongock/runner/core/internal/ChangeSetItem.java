// Stand-in for the base framework: one change set of a change unit, with its optional rollback.
package io.mongock.runner.core.internal;

import io.mongock.driver.api.entry.ChangeType;

import java.lang.reflect.Method;
import java.util.Optional;

public class ChangeSetItem {

  private final String id;
  private final String author;
  private final Method method;
  private final Method rollbackMethod;
  private final boolean beforeChangeSets;

  public ChangeSetItem(String id, String author, Method method, Method rollbackMethod, boolean beforeChangeSets) {
    this.id = id;
    this.author = author;
    this.method = method;
    this.rollbackMethod = rollbackMethod;
    this.beforeChangeSets = beforeChangeSets;
  }

  public String getId() {
    return id;
  }

  public String getAuthor() {
    return author;
  }

  public Method getMethod() {
    return method;
  }

  public Optional<Method> getRollbackMethod() {
    return Optional.ofNullable(rollbackMethod);
  }

  public boolean isBeforeChangeSets() {
    return beforeChangeSets;
  }

  public ChangeType getType() {
    return beforeChangeSets ? ChangeType.BEFORE_EXECUTION : ChangeType.EXECUTION;
  }
}
