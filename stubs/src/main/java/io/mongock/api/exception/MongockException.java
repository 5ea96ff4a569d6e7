// Stand-in for the base framework: the runner's runtime exception.
package io.mongock.api.exception;

public class MongockException extends RuntimeException {

  public MongockException(String message, Object... args) {
    super(args.length == 0 ? message : String.format(message, args));
  }

  public MongockException(String message, Throwable cause) {
    super(message, cause);
  }

  public MongockException(Throwable cause) {
    super(cause);
  }
}
