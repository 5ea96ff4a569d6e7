/*
 * The three states a state report item can take.
 */
package io.mongock.professional.runner.common.executor.operation.state;

public enum StateOpResultItemState {
  EXECUTED,
  FAILED,
  PENDING
}
