// Stand-in for the base framework: a change unit, equal to another of the same id, ordered by its order.
package io.mongock.runner.core.internal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class ChangeLogItem implements Comparable<ChangeLogItem> {

  private static final Comparator<ChangeLogItem> ORDER = Comparator
      .comparing(ChangeLogItem::getOrder, Comparator.nullsFirst(Comparator.<String>naturalOrder()))
      .thenComparing(ChangeLogItem::getId);

  private final String id;
  private final Class<?> type;
  private final String order;
  private final boolean failFast;
  private boolean system;
  private final List<ChangeSetItem> changeSetItems;
  private final List<ChangeSetItem> beforeItems;

  public ChangeLogItem(String id, Class<?> type, String order, boolean failFast, boolean system,
                       List<ChangeSetItem> changeSetItems, List<ChangeSetItem> beforeItems) {
    this.id = id;
    this.type = type;
    this.order = order;
    this.failFast = failFast;
    this.system = system;
    this.changeSetItems = changeSetItems;
    this.beforeItems = beforeItems;
  }

  // A probe for looking a change unit up by id
  public static ChangeLogItem withId(String id) {
    return new ChangeLogItem(id, null, null, false, false, List.of(), List.of());
  }

  public String getId() {
    return id;
  }

  public Class<?> getType() {
    return type;
  }

  public String getOrder() {
    return order;
  }

  public boolean isFailFast() {
    return failFast;
  }

  public boolean isSystem() {
    return system;
  }

  public void setSystem(boolean system) {
    this.system = system;
  }

  public List<ChangeSetItem> getChangeSetItems() {
    return changeSetItems;
  }

  public List<ChangeSetItem> getBeforeItems() {
    return beforeItems;
  }

  // Before-execution items first
  public List<ChangeSetItem> getAllChangeItems() {
    List<ChangeSetItem> all = new ArrayList<>(beforeItems);
    all.addAll(changeSetItems);
    return all;
  }

  @Override
  public int compareTo(ChangeLogItem other) {
    return ORDER.compare(this, other);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ChangeLogItem && Objects.equals(id, ((ChangeLogItem) o).id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }
}
