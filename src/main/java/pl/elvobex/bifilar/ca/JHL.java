/*
 * Exercises RSA signing and keystore storage end to end as a standalone test. A 100-byte buffer
 * holding 0 to 99 is signed with SHA1withRSA under a freshly generated 1024-bit key pair, and the
 * signature is verified. The pair is then stored with a self-signed certificate in an in-memory
 * JKS keystore, and its keys are printed before and after being read back. The constructor already
 * runs the whole test, so main runs it twice; any failure prints the stack trace and ends the
 * process with status 1.
 */
package pl.elvobex.bifilar.ca;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * <p>Title: JHL </p>
 * <p>Description: First tests for BC API. Basic sample with basic way :)
 */

public class JHL {
  final static String VERSION="$Id: JHL.java 34 2012-08-29 11:40:29Z builder $";

  /**
   * The constructor fills this before basic_test runs, so index i holds byte i.
   */
  private byte[] data=new byte[100];
  private byte[] sig=null;
  /**
   * Used to load the keystore and to protect each key entry.
   */
  String passw="123456";

  public static void main(String args[]) {
    JHL jhl=new JHL();
    System.out.println(VERSION);
    jhl.basic_test();
  }

  public JHL() {
    for (int i=0; i<data.length; i++) {
      data[i]=(byte)i;
    }
    basic_test();
  }

  public void log(String msg) {
    System.out.println(msg);
    System.out.flush();
  }

  public void abort(String error){
    log(error);
    System.exit(1);
  }

  public void exc_abort(Exception e) {
    System.out.flush();
    e.printStackTrace(System.out);
    System.exit(1);
  }

  /**
   * The keystore built here is never written out, so only the printed output remains.
   */
  private void basic_test() {
    KeyPair k_pair = GenerateRSAKeys();
    //k_pair is Java KeyPair
    sig=RSAsign(data,k_pair);
    //sig is byte array
    if (RSAverify(data,sig,k_pair)) {
      log("Verify OK");
    } else {
      abort("Verify NOT OK");
    }
    StoreKeys("Example CA test",k_pair);
    log("Test OK!");
  }


  /**
   * toByteArray adds a sign byte, so a 1024-bit modulus with its top bit set prints as 129 bytes,
   * each as two hex digits.
   */
  public void ShowPrivKey(String name,RSAPrivateKey privKey){
    System.out.println();
    log(name+": "+(privKey.getModulus()));
    log(name+": "+(privKey.getPrivateExponent()));
    byte[] bytes=privKey.getModulus().toByteArray();
    log("l: "+bytes.length);
    for ( byte b : bytes) {
      System.out.printf("%02x ",b);
    }
    System.out.println();
    System.out.println();
  }
  
  /**
   * Same layout as ShowPrivKey, with the public exponent in place of the private one.
   */
  public void ShowPubKey(String name,RSAPublicKey privKey){
    System.out.println();
    log(name+": "+(privKey.getModulus()));
    log(name+": "+(privKey.getPublicExponent()));
    byte[] bytes=privKey.getModulus().toByteArray();
    log("l: "+bytes.length);
    for ( byte b : bytes) {
      System.out.printf("%02x ",b);
    }
    System.out.println();
    System.out.println();
  }


  /**
   * Three entries share one chain holding the self-signed certificate: the private key under
   * pubName, the public key under pubName plus ":pub", and the certificate under pubName plus
   * ":cert". Each key is read back and printed beside the original so the two can be compared. Any
   * exception exits the process.
   */
  public boolean StoreKeys(String pubName,KeyPair RSAkeys){
    try {
      KeyStore ks = KeyStore.getInstance("JKS","ARJCA");
      ks.load(null, passw.toCharArray());

      log ("Create X509 cert");
      X509V3CertificateGenerator new_cert=new X509V3CertificateGenerator();
      new_cert.setPublicKey(RSAkeys.getPublic());
      new_cert.setSerialNumber(BigInteger.valueOf(2));
      String IssuerDN = "CN=Example CA test, OU=test, O=Example Org, ST=Example Region, L=Example City, C=PL";
      new_cert.setIssuerDN(new X509Name(IssuerDN));
      new_cert.setSubjectDN(new X509Name(IssuerDN));
      // The certificate runs from nine days before now to nine days after; 9*24*3600*1000 =
      // 777,600,000 ms, which fits in an int.
      new_cert.setNotAfter(new Date(new Date().getTime()+9*24*3600*1000));
      new_cert.setNotBefore(new Date(new Date().getTime()-9*24*3600*1000));
      new_cert.setSignatureAlgorithm("SHA1withRSA");

      // Non-critical extensions mark it as a CA and allow digital signature and data encipherment.
      // Issuer equals subject because the pair signs its own certificate.
      new_cert.addExtension(X509Extensions.BasicConstraints, false, new BasicConstraints(true));
      new_cert.addExtension(X509Extensions.KeyUsage, false, new KeyUsage(KeyUsage.digitalSignature|KeyUsage.dataEncipherment));

      X509Certificate CAcert=new_cert.generate(RSAkeys.getPrivate());


      X509Certificate[] chain=new X509Certificate[1];
      chain[0]=CAcert;

      log("Storing RSA private key..");
      RSAPrivateKey priv=(RSAPrivateKey)RSAkeys.getPrivate();
      log("priv :"+priv);
      ks.setKeyEntry(""+pubName, priv, passw.toCharArray(),chain);
      
      RSAPrivateKey key2=(RSAPrivateKey)ks.getKey(pubName,null);
      ShowPrivKey("key1w",priv);      
      ShowPrivKey("key1r",key2);
      
      log("Storing RSA public key..");
      RSAPublicKey pub=(RSAPublicKey)RSAkeys.getPublic();
      log("pub :"+pub);
      ks.setKeyEntry(pubName+":pub", pub, passw.toCharArray(),chain);

      RSAPublicKey pub2=(RSAPublicKey)ks.getKey(pubName+":pub",null);
      ShowPubKey("pub1w",pub);      
      ShowPubKey("pub1r",pub2);

      ks.setCertificateEntry(pubName+":cert",CAcert);

      return true;
    } catch (Exception ex) {
      exc_abort(ex);
    }
    return false;
  }

  /**
   * Returns the verifier's result; exceptions end the process instead of returning false.
   */
  public boolean RSAverify(byte[] buffer, byte[] signature, KeyPair RSAkeys ) {
    log("Verifying..");
    try {
      PublicKey pub = RSAkeys.getPublic();
      Signature sig = Signature.getInstance("SHA1withRSA","ARJCA");
      sig.initVerify(pub);
      sig.update(buffer);
      return sig.verify(signature);
    } catch (Exception e) {
      exc_abort(e);
    }
    return false;
  }

  /**
   * Uses the same algorithm and provider as RSAverify; on error the process exits instead of
   * returning null.
   */
  public byte[] RSAsign(byte[] buffer,KeyPair RSAkeys){
    log("Signing..");
    try
    {
      PrivateKey priv=RSAkeys.getPrivate();
      Signature sig = Signature.getInstance("SHA1withRSA","ARJCA");
      sig.initSign(priv);
      sig.update(buffer);
      log("Sign OK");
      return sig.sign();

    } catch (Exception e) {
      exc_abort(e);
    }
    return null;

  }

  /**
   * Keys come from the BC provider at 1024 bits, while signing and verifying use the "ARJCA"
   * provider.
   */
  public KeyPair GenerateRSAKeys() {
    log("Generating RSA pair..");
    KeyPairGenerator keyGen = null;
    try {
      keyGen = KeyPairGenerator.getInstance("RSA","BC");
      keyGen.initialize(1024);
      KeyPair keypair = keyGen.genKeyPair();
      log("Generate OK");
      return keypair;
    } catch (Exception e) {
        exc_abort(e);
    }
    return null;
  }


}
