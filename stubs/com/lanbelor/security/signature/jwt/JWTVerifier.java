/* Stand-in for the maker's JWT verification (com.lanbelor.security); written from the callers, checking the
 * signature with the served JWT library (com.auth0:java-jwt). */
package com.lanbelor.security.signature.jwt;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.SignatureVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.List;
import java.util.Map;

/** Checks tokens of {@link JWTCreator} against trusted certificates and reads their subject. */
public class JWTVerifier {

  static final String CLAIM_POU = "purpose_of_use";
  static final String CLAIM_SUBJECT = "subject_value";
  static final String CLAIM_HOME = "home_community_id";

  public enum SubjectValueType {
    /** field 1: the patient ID (XAD-PID), field 2: the document unique ID */
    XADPIT_DocumentUniqueID
  }

  public static class PurposeOfUse {
    final String code;
    final String codeSystem;
    final String displayName;

    public PurposeOfUse(String code, String codeSystem, String displayName) {
      this.code = code;
      this.codeSystem = codeSystem;
      this.displayName = displayName;
    }
  }

  public static class SubjectValue {
    final SubjectValueType type;
    final String field1;
    final String field2;

    public SubjectValue(SubjectValueType type, String field1, String field2) {
      this.type = type;
      this.field1 = field1;
      this.field2 = field2;
    }

    @Override
    public String toString() {
      return type + "[" + field1 + ", " + field2 + "]";
    }
  }

  private final List<X509Certificate> trusted;
  private SubjectValue subject;
  private String homeCommunityID;

  public JWTVerifier(List<X509Certificate> trustedCertificates) {
    this.trusted = trustedCertificates;
  }

  /**
   * Checks the signature against the trusted certificates, the audience, the issuer and the purpose of use
   * code; the expiry is not checked. Throws when a check fails.
   */
  public void verifyWitoutExpiresAtCheck(String jwt, String audienceUrl, String issuer, PurposeOfUse pou) throws GeneralSecurityException {
    if (jwt == null)
      throw new GeneralSecurityException("no token");
    DecodedJWT d = JWT.decode(jwt);
    if (!"RS256".equals(d.getAlgorithm()) || !signedByTrusted(d))
      throw new GeneralSecurityException("token signature is not trusted");
    if (d.getAudience() == null || !d.getAudience().contains(audienceUrl))
      throw new GeneralSecurityException("token audience is not " + audienceUrl);
    if (!issuer.equals(d.getIssuer()))
      throw new GeneralSecurityException("token issuer is not " + issuer);
    Map<String, Object> p = d.getClaim(CLAIM_POU).asMap();
    if (p == null || !pou.code.equals(p.get("code")))
      throw new GeneralSecurityException("token purpose of use is not " + pou.code);
    Map<String, Object> s = d.getClaim(CLAIM_SUBJECT).asMap();
    if (s == null)
      throw new GeneralSecurityException("token has no subject value");
    subject = new SubjectValue(SubjectValueType.valueOf((String) s.get("type")), (String) s.get("field1"), (String) s.get("field2"));
    homeCommunityID = d.getClaim(CLAIM_HOME).asString();
  }

  private boolean signedByTrusted(DecodedJWT d) {
    for (X509Certificate c : trusted) {
      if (!(c.getPublicKey() instanceof RSAPublicKey))
        continue;
      try {
        Algorithm.RSA256((RSAPublicKey) c.getPublicKey(), null).verify(d);
        return true;
      } catch (SignatureVerificationException e) {
        // next certificate
      }
    }
    return false;
  }

  public String getSubjectField1() {
    return subject.field1;
  }

  public String getSubjectField2() {
    return subject.field2;
  }

  public String getHomeCommunityID() {
    return homeCommunityID;
  }

  public Object getSubjectValue() {
    return subject;
  }
}
