/* Stand-in for the maker's document encryption (com.lanbelor.security.cryptographie.den); written from the callers, over BouncyCastle CMS. */
package com.lanbelor.security.cryptographie.den;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.List;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/** CMS (RFC 5652) signing and encryption of documents: DER-encoded SignedData and EnvelopedData. */
public class DENEncryption {

  public DENEncryption() {
  }

  /** SignedData that encapsulates the data, signed SHA256withRSA with the key; the certificate is included. */
  public byte[] sign(byte[] data, PrivateKey key, X509Certificate cert) throws Exception {
    CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
    gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(key), cert));
    gen.addCertificates(new JcaCertStore(List.of(cert)));
    return gen.generate(new CMSProcessableByteArray(data), true).getEncoded();
  }

  /** EnvelopedData (AES-256-CBC) for the holder of the certificate's key. */
  public byte[] encrypt(byte[] data, X509Certificate recipient) throws Exception {
    return envelope(data, new JceKeyTransRecipientInfoGenerator(recipient));
  }

  /** EnvelopedData (AES-256-CBC) for the holder of the RSA key, the recipient named by the subject key identifier. */
  public byte[] encrypt(byte[] data, RSAPublicKey key, byte[] subjectKeyId) throws Exception {
    return envelope(data, new JceKeyTransRecipientInfoGenerator(subjectKeyId, key));
  }

  private static byte[] envelope(byte[] data, RecipientInfoGenerator recipient) throws Exception {
    CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
    gen.addRecipientInfoGenerator(recipient);
    return gen.generate(new CMSProcessableByteArray(data), new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).build()).getEncoded();
  }
}
