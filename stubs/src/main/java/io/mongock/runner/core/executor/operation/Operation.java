// Stand-in for the base framework: an operation, known by its id.
package io.mongock.runner.core.executor.operation;

public class Operation {

  private final String id;

  public Operation(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
