// Stand-in for the base framework: the MongoDB driver over a MongoClient, in the core driver's version 3 place.
package io.mongock.driver.mongodb.v3.driver;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;

import io.mongock.driver.mongodb.common.MongoDriverBase;

public abstract class MongoCore3DriverBase extends MongoDriverBase {

  private final MongoClient mongoClient;
  private final String databaseName;

  protected MongoCore3DriverBase(MongoClient mongoClient, String databaseName, long lockAcquiredForMillis,
                                 long lockQuitTryingAfterMillis, long lockTryFrequencyMillis) {
    super(lockAcquiredForMillis, lockQuitTryingAfterMillis, lockTryFrequencyMillis);
    this.mongoClient = mongoClient;
    this.databaseName = databaseName;
  }

  @Override
  protected MongoDatabase getDatabase() {
    return mongoClient.getDatabase(databaseName);
  }
}
