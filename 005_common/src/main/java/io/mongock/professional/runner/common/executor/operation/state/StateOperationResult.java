/*
 * Holds the items StateExecutor builds, with entry-based items first and then pending change sets.
 */
package io.mongock.professional.runner.common.executor.operation.state;

import java.util.List;

public class StateOperationResult {

    private final List<StateOperationResultItem> items;

    public StateOperationResult(List<StateOperationResultItem> items) {
        this.items = items;
    }

    public List<StateOperationResultItem> getItems() {
        return items;
    }

}
