/*
 * Stand-in for the device's AndroidKeyStore provider, which Robolectric does not have. It holds
 * real AES keys in memory by alias: a KeyStore named AndroidKeyStore, and an AES KeyGenerator that
 * takes a KeyGenParameterSpec and stores the random key it makes under the spec's alias. The
 * ciphers that use the keys come from the host's own providers.
 */
package com.dalrilio.mus6.stubs;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStore extends Provider {
    static final String NAME = "AndroidKeyStore";
    /**
     * Keys live in a static map only as long as the JVM does, unlike the device keystore, which
     * keeps them across process restarts.
     */
    private static final Map<String, Key> keys = new ConcurrentHashMap<>();

    public AndroidKeyStore() {
        super(NAME, "1.0", "In-memory stand-in for the device keystore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password,
                Certificate[] chain) { keys.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public Enumeration<String> engineAliases() {
            return Collections.enumeration(keys.keySet());
        }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate certificate) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetCertificateEntry(String alias, Certificate certificate) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        private int size;

        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(spec instanceof KeyGenParameterSpec))
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
            size = Math.max(128, ((KeyGenParameterSpec) spec).getKeySize());
        }
        @Override protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }
        @Override protected void engineInit(int size, SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }
        @Override protected SecretKey engineGenerateKey() {
            try {
                // The key is an ordinary SunJCE AES key whose getEncoded returns its bytes, and
                // the spec's purposes, block modes and paddings are ignored. Device keystore keys
                // return null from getEncoded and are restricted to what their spec allows.
                KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
                generator.init(size);
                SecretKey key = generator.generateKey();
                keys.put(alias, key);
                return key;
            } catch (java.security.GeneralSecurityException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }
}
