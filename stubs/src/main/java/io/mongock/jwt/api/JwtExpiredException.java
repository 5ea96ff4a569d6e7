// Stand-in for the base framework: a licence token whose expiry has passed.
package io.mongock.jwt.api;

public class JwtExpiredException extends RuntimeException {

  public JwtExpiredException(String message, Throwable cause) {
    super(message, cause);
  }
}
