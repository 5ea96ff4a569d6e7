// Stand-in for the base framework: whether a change set runs before the others.
package io.mongock.driver.api.entry;

public enum ChangeType {
  EXECUTION, BEFORE_EXECUTION
}
