// Stand-in for the base framework: runs one operation and returns its result.
package io.mongock.runner.core.executor;

public interface Executor {

  Object executeMigration();

  boolean isExecutionInProgress();
}
