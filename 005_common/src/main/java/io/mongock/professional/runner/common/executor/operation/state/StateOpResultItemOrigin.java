package io.mongock.professional.runner.common.executor.operation.state;

/**
 * Tells which source supplied the state of a result item.
 */
public enum StateOpResultItemOrigin {
  CHANGE_ENTRY, // change entry provide the state
  CHANGE_SET, // the change set provide the state
  BOTH // both providing the state and they coincide
}
