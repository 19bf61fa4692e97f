/*
 * Generates an RSA key pair with the BouncyCastle lightweight generator. It then rebuilds both
 * keys as standard Java keys through an RSA KeyFactory, so callers get a plain java.security
 * KeyPair.
 */
package pl.elvobex.bifilar.ca.caGen;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

public class CaGeneratorUtils {

    /**
     * Generacja pary kluczy RSA (BouncyCastle) zwracana jako JCA KeyPair.
     *
     * @param params parametry generacji (wykładnik publiczny, długość klucza, pewność)
     * @return para kluczy RSA
     * @throws GeneralSecurityException błąd konwersji kluczy
     */
    public static KeyPair createRSAKeyPair(RSAKeyGenerationParameters params) throws GeneralSecurityException {
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        generator.init(params);
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();

        RSAKeyParameters pub = (RSAKeyParameters) pair.getPublic();
        // The BouncyCastle RSA generator yields private keys in CRT form, so this cast gives
        // access to all the CRT values.
        RSAPrivateCrtKeyParameters priv = (RSAPrivateCrtKeyParameters) pair.getPrivate();

        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        // The private key is rebuilt from the full CRT form: the modulus, both exponents, both
        // primes and the three CRT coefficients. This keeps CRT-based private key operations
        // possible; a spec with only the modulus and private exponent would drop those values.
        return new KeyPair(
                keyFactory.generatePublic(new RSAPublicKeySpec(pub.getModulus(), pub.getExponent())),
                keyFactory.generatePrivate(new RSAPrivateCrtKeySpec(priv.getModulus(), priv.getPublicExponent(),
                        priv.getExponent(), priv.getP(), priv.getQ(), priv.getDP(), priv.getDQ(), priv.getQInv())));
    }
}
