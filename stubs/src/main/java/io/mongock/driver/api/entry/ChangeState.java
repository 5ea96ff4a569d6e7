// Stand-in for the base framework: the recorded state of a change set.
package io.mongock.driver.api.entry;

public enum ChangeState {
  EXECUTED, FAILED, ROLLED_BACK, ROLLBACK_FAILED
}
