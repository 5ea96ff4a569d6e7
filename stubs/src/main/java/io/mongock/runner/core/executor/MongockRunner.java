// Stand-in for the base framework: a runner that executes an operation when enabled.
package io.mongock.runner.core.executor;

import io.mongock.api.exception.MongockException;

public interface MongockRunner {

  void execute() throws MongockException;

  boolean isExecutionInProgress();

  boolean isEnabled();

  void forceEnable();
}
