/*
 * Exercises the MongoDB sync v4 professional driver on an in-memory server. The driver is
 * initialised and validated, its change-entry service saves two states of one change, and lock
 * managers built with different timings compete for the lock on the same database. The server is
 * stopped in finally, so a failing assertion still shuts it down.
 */
package io.mongock.professional.driver.mongodb.sync.v4.driver;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import io.mongock.api.exception.MongockException;
import io.mongock.driver.api.entry.ChangeEntry;
import io.mongock.driver.api.entry.ChangeEntryService;
import io.mongock.driver.api.entry.ChangeState;
import io.mongock.driver.api.entry.ChangeType;
import io.mongock.driver.api.lock.LockManager;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MongoSync4DriverProfessionalTest {

  @Test
  void keepsChangeEntriesAndHonoursTheLockTimings() {
    MongoServer server = new MongoServer(new MemoryBackend());
    try (MongoClient client = MongoClients.create(server.bindAndGetConnectionString())) {
      MongoSync4DriverProfessional driver = MongoSync4DriverProfessional.withDefaultLock(client, "db");
      driver.initialize();
      driver.runValidation();
      ChangeEntryService entries = driver.getChangeEntryService();
      entries.save(entry("change-1", ChangeState.EXECUTED));
      // Same execution id and change id as the first save; the current-state view keeps a single
      // entry carrying the later state.
      entries.save(entry("change-1", ChangeState.ROLLED_BACK));
      assertEquals(List.of(ChangeState.ROLLED_BACK), entries.getAllEntriesWithCurrentState().stream().map(ChangeEntry::getState).toList());

      // Held for 500 ms: a holder that gives up after 200 ms fails, one that waits 3 s gets it
      MongoSync4DriverProfessional.withLockStrategy(client, "db", 500, 1000, 100).getLockManager().acquireLockDefault();
      // Kept and reused, so it can retry below once the patient holder has released the lock.
      LockManager impatient = MongoSync4DriverProfessional.withLockStrategy(client, "db", 60000, 200, 50).getLockManager();
      assertThrows(MongockException.class, impatient::acquireLockDefault);
      try (LockManager patient = MongoSync4DriverProfessional.withLockStrategy(client, "db", 60000, 3000, 50).getLockManager()) {
        patient.acquireLockDefault();
        // The patient holder took the lock for 60000 ms, so the impatient one, giving up after 200
        // ms, fails again while it is held.
        assertThrows(MongockException.class, impatient::acquireLockDefault);
      }
      // Leaving the try block closed the patient manager and released the lock, so this acquire
      // succeeds.
      impatient.acquireLockDefault();
    } finally {
      server.shutdownNow();
    }
  }

  private static ChangeEntry entry(String changeId, ChangeState state) {
    // Only the change id and the state vary between calls; every entry uses execution id "exec".
    return new ChangeEntry("exec", changeId, "author", new Date(), state, ChangeType.EXECUTION, "ChangeUnit", "execution", 1L, "host", null, false);
  }
}
