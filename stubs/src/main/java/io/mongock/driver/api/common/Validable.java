// Stand-in for the base framework: something that checks itself before use.
package io.mongock.driver.api.common;

import io.mongock.api.exception.MongockException;

public interface Validable {

  void runValidation() throws MongockException;
}
