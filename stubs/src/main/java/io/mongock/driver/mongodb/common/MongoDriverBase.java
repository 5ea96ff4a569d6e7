// Stand-in for the base framework: the MongoDB driver that the three driver bases share. It keeps the change
// entries in one collection and the lock in one document of another.
package io.mongock.driver.mongodb.common;

import com.mongodb.ErrorCategory;
import com.mongodb.MongoException;
import com.mongodb.MongoWriteException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;

import io.mongock.api.exception.MongockException;
import io.mongock.driver.api.driver.ConnectionDriver;
import io.mongock.driver.api.entry.ChangeEntry;
import io.mongock.driver.api.entry.ChangeEntryService;
import io.mongock.driver.api.entry.ChangeState;
import io.mongock.driver.api.entry.ChangeType;
import io.mongock.driver.api.lock.LockManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.bson.Document;

public abstract class MongoDriverBase implements ConnectionDriver, ChangeEntryService {

  /**
   * These names are fixed in this stub, while the real Mongock MongoDB drivers let the change-log
   * and lock collection names be configured.
   */
  private static final String CHANGE_LOG_COLLECTION = "migrationChangeLog";
  private static final String LOCK_COLLECTION = "migrationLock";
  private static final String LOCK_KEY = "DEFAULT_LOCK";

  private final Supplier<MongoDatabase> database;
  protected final long lockAcquiredForMillis;
  protected final long lockQuitTryingAfterMillis;
  protected final long lockTryFrequencyMillis;

  // The database is asked for on every call, so a database that follows a selection is followed
  protected MongoDriverBase(Supplier<MongoDatabase> database, long lockAcquiredForMillis, long lockQuitTryingAfterMillis, long lockTryFrequencyMillis) {
    this.database = database;
    this.lockAcquiredForMillis = lockAcquiredForMillis;
    this.lockQuitTryingAfterMillis = lockQuitTryingAfterMillis;
    this.lockTryFrequencyMillis = lockTryFrequencyMillis;
  }

  @Override
  public void initialize() {
    entries().createIndex(Indexes.ascending("changeId", "author"));
  }

  @Override
  public void runValidation() {
    try {
      database.get().runCommand(new Document("ping", 1));
    } catch (MongoException ex) {
      throw new MongockException("The database can't be reached", ex);
    }
  }

  @Override
  public ChangeEntryService getChangeEntryService() {
    return this;
  }

  @Override
  public void save(ChangeEntry entry) {
    entries().insertOne(new Document("executionId", entry.getExecutionId())
        .append("changeId", entry.getChangeId())
        .append("author", entry.getAuthor())
        .append("timestamp", entry.getTimestamp())
        .append("state", entry.getState().name())
        .append("type", entry.getType().name())
        .append("changeLogClass", entry.getChangeLogClassString())
        .append("changeSetMethod", entry.getChangeSetMethod())
        .append("executionMillis", entry.getExecutionMillis())
        .append("executionHostname", entry.getExecutionHostname())
        .append("metadata", entry.getMetadata())
        .append("systemChange", entry.isSystemChange()));
  }

  @Override
  public List<ChangeEntry> getAllEntriesWithCurrentState() {
    Map<String, ChangeEntry> current = new LinkedHashMap<>();
    for (Document doc : entries().find().sort(Sorts.ascending("_id"))) {
      current.put(doc.getString("changeId") + "|" + doc.getString("author"), new ChangeEntry(
          doc.getString("executionId"), doc.getString("changeId"), doc.getString("author"), doc.getDate("timestamp"),
          ChangeState.valueOf(doc.getString("state")), ChangeType.valueOf(doc.getString("type")),
          doc.getString("changeLogClass"), doc.getString("changeSetMethod"), doc.getLong("executionMillis"),
          doc.getString("executionHostname"), doc.get("metadata", Document.class), doc.getBoolean("systemChange")));
    }
    return new ArrayList<>(current.values());
  }

  @Override
  public LockManager getLockManager() {
    String owner = UUID.randomUUID().toString();
    MongoCollection<Document> locks = database.get().getCollection(LOCK_COLLECTION);
    return new LockManager() {
      @Override
      public void acquireLockDefault() {
        long quitAt = System.currentTimeMillis() + lockQuitTryingAfterMillis;
        while (!tryAcquire(locks, owner)) {
          if (System.currentTimeMillis() + lockTryFrequencyMillis > quitAt) {
            throw new MongockException("Lock not acquired within %d ms: another instance holds it", lockQuitTryingAfterMillis);
          }
          try {
            Thread.sleep(lockTryFrequencyMillis);
          } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new MongockException("Interrupted while waiting for the lock", ex);
          }
        }
      }

      @Override
      public void close() {
        locks.deleteOne(Filters.and(Filters.eq("_id", LOCK_KEY), Filters.eq("owner", owner)));
      }
    };
  }

  // Takes the lock when it is free, expired or already this owner's; the upsert of a held lock is a duplicate key
  private boolean tryAcquire(MongoCollection<Document> locks, String owner) {
    Date now = new Date();
    try {
      locks.updateOne(
          Filters.and(Filters.eq("_id", LOCK_KEY), Filters.or(Filters.lt("expiresAt", now), Filters.eq("owner", owner))),
          Updates.combine(Updates.set("owner", owner), Updates.set("expiresAt", new Date(now.getTime() + lockAcquiredForMillis))),
          new UpdateOptions().upsert(true));
      return true;
    } catch (MongoWriteException ex) {
      if (ex.getError().getCategory() == ErrorCategory.DUPLICATE_KEY) {
        return false;
      }
      throw new MongockException("Lock not acquired", ex);
    }
  }

  private MongoCollection<Document> entries() {
    return database.get().getCollection(CHANGE_LOG_COLLECTION);
  }
}
