// Stand-in for the base framework: the MongoDB driver over a MongoClient of the sync driver, version 4.
package io.mongock.driver.mongodb.sync.v4.driver;

import com.mongodb.client.MongoClient;

import io.mongock.driver.mongodb.common.MongoDriverBase;

public abstract class MongoSync4DriverBase extends MongoDriverBase {

  protected MongoSync4DriverBase(MongoClient mongoClient, String databaseName, long lockAcquiredForMillis,
                                 long lockQuitTryingAfterMillis, long lockTryFrequencyMillis) {
    super(() -> mongoClient.getDatabase(databaseName), lockAcquiredForMillis, lockQuitTryingAfterMillis, lockTryFrequencyMillis);
  }
}
