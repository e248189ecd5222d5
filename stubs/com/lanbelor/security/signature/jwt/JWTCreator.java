/* Stand-in for the maker's JWT creation (com.lanbelor.security); written from the callers, signing with the
 * served JWT library (com.auth0:java-jwt). */
package com.lanbelor.security.signature.jwt;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Map;

/** Creates RS256 tokens signed with a key whose certificate a {@link JWTVerifier} trusts. */
public class JWTCreator {

  private final Algorithm algorithm;

  public JWTCreator(X509Certificate cert, RSAPrivateKey key) {
    this.algorithm = Algorithm.RSA256((RSAPublicKey) cert.getPublicKey(), key);
  }

  /**
   * A token for the audience (the URL it is presented to), from the issuer, for the purpose of use and the
   * subject, valid for the given hours from now.
   */
  public String create(String audienceUrl, String issuer, JWTVerifier.PurposeOfUse pou, JWTVerifier.SubjectValue sv,
      String homeCommunityId, long lifetimeHours) {
    long now = System.currentTimeMillis();
    return JWT.create().withAudience(audienceUrl).withIssuer(issuer).withIssuedAt(new Date(now))
        .withExpiresAt(new Date(now + lifetimeHours * 3600_000L))
        .withClaim(JWTVerifier.CLAIM_POU, Map.of("code", pou.code, "codeSystem", pou.codeSystem, "displayName", pou.displayName))
        .withClaim(JWTVerifier.CLAIM_SUBJECT, Map.of("type", sv.type.name(), "field1", sv.field1, "field2", sv.field2))
        .withClaim(JWTVerifier.CLAIM_HOME, homeCommunityId).sign(algorithm);
  }
}
