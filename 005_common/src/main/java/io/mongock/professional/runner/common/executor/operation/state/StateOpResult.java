/*
 * Wraps the list of per-change items of a state report, stored and returned as given.
 */
package io.mongock.professional.runner.common.executor.operation.state;

import java.util.List;

public class StateOpResult {

  private final List<StateOpResultItem> items;

  public StateOpResult(List<StateOpResultItem> items) {
    this.items = items;
  }

  public List<StateOpResultItem> getItems() {
    return items;
  }
}
