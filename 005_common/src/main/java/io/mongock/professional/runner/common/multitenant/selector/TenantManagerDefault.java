/*
 * Keeps the tenant list fixed at construction and holds the selected tenant in a ThreadLocal, so
 * each thread has its own selection.
 */
package io.mongock.professional.runner.common.multitenant.selector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class TenantManagerDefault implements TenantManager {

    /**
     * getSelected returns null on a thread that has not called select, or after clearSelection.
     */
    private final ThreadLocal<String> tenantHolder = new ThreadLocal<>();
    private final List<String> tenants = new ArrayList<>();

    /**
     * The varargs form needs at least one tenant, and duplicates are kept as given.
     */
    public TenantManagerDefault(String tenant1, String...restOfTenants) {
        tenants.add(tenant1);
        tenants.addAll(Arrays.asList(restOfTenants));
    }

    @Override
    public String getSelected() {
        return tenantHolder.get();
    }

    @Override
    public void select(String tenant) {
        tenantHolder.set(tenant);
    }

    @Override
    public Collection<String> getAllTenants() {
        return tenants;
    }

    @Override
    public void clearSelection() {
        tenantHolder.remove();
    }

}
