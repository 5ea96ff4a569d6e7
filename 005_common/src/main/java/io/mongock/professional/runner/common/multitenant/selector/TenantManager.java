/*
 * Lists the tenant ids and tracks which one is currently selected.
 */
package io.mongock.professional.runner.common.multitenant.selector;

import java.util.Collection;

public interface TenantManager {

    String getSelected();

    void select(String tenant);

    Collection<String> getAllTenants();

    void clearSelection();

}
