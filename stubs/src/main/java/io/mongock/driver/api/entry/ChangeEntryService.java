// Stand-in for the base framework: where the change entries are kept.
package io.mongock.driver.api.entry;

import java.util.List;

public interface ChangeEntryService {

  // Appends the entry; earlier entries of the same change set stay as history
  void save(ChangeEntry changeEntry);

  // One entry a change set (change id and author): its latest
  List<ChangeEntry> getAllEntriesWithCurrentState();
}
