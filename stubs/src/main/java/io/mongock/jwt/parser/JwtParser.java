// Stand-in for the base framework: verifies a licence token's RS256 signature with the given public key.
package io.mongock.jwt.parser;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.DecodedJWT;

import io.mongock.jwt.api.JwtExpiredException;
import io.mongock.jwt.api.JwtMongock;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Base64;

public class JwtParser {

  private final String publicKey;

  // The base64 of an X.509 RSA public key
  public JwtParser(String publicKey) {
    this.publicKey = publicKey;
  }

  // Throws JwtExpiredException for an expired token and another exception for any other invalid one
  public JwtMongock parse(String token) throws GeneralSecurityException {
    RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
        .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
    try {
      DecodedJWT jwt = JWT.require(Algorithm.RSA256(key, null)).build().verify(token);
      return new JwtMongock(
          jwt.getClaim("company").asString(),
          jwt.getClaim("licenseType").asString(),
          LocalDateTime.ofInstant(jwt.getExpiresAtAsInstant(), ZoneOffset.UTC));
    } catch (TokenExpiredException ex) {
      throw new JwtExpiredException(ex.getMessage(), ex);
    }
  }
}
