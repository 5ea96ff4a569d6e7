/*
 * Runs the same checks for the MongoDB core v3 professional driver on an in-memory server:
 * initialise and validate, keep only the latest state of a change saved twice, and refuse a lock
 * that is already held. Unlike the sync v4 test, it does not check that a waiting holder later
 * gets the lock.
 */
package io.mongock.professional.driver.mongodb.v3.driver;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import io.mongock.api.exception.MongockException;
import io.mongock.driver.api.entry.ChangeEntry;
import io.mongock.driver.api.entry.ChangeEntryService;
import io.mongock.driver.api.entry.ChangeState;
import io.mongock.driver.api.entry.ChangeType;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MongoCore3DriverProfessionalTest {

  @Test
  void keepsChangeEntriesAndTheLock() {
    MongoServer server = new MongoServer(new MemoryBackend());
    try (MongoClient client = MongoClients.create(server.bindAndGetConnectionString())) {
      MongoCore3DriverProfessional driver = MongoCore3DriverProfessional.withDefaultLock(client, "db");
      driver.initialize();
      driver.runValidation();
      ChangeEntryService entries = driver.getChangeEntryService();
      entries.save(entry("change-1", ChangeState.EXECUTED));
      entries.save(entry("change-1", ChangeState.ROLLED_BACK));
      assertEquals(List.of(ChangeState.ROLLED_BACK), entries.getAllEntriesWithCurrentState().stream().map(ChangeEntry::getState).toList());

      // This holder keeps the lock for 60000 ms and never releases it. The next manager gives up
      // after 200 ms, trying every 50 ms, so it throws long before the lock would lapse.
      MongoCore3DriverProfessional.withLockStrategy(client, "db", 60000, 1000, 100).getLockManager().acquireLockDefault();
      assertThrows(MongockException.class, MongoCore3DriverProfessional.withLockStrategy(client, "db", 60000, 200, 50).getLockManager()::acquireLockDefault);
    } finally {
      // try-with-resources closes the client first, and this finally then stops the server even
      // when an assertion has failed.
      server.shutdownNow();
    }
  }

  private static ChangeEntry entry(String changeId, ChangeState state) {
    return new ChangeEntry("exec", changeId, "author", new Date(), state, ChangeType.EXECUTION, "ChangeUnit", "execution", 1L, "host", null, false);
  }
}
