package com.selrarel.android.sdk.core;

import android.util.Base64;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of offline track files and of strings.
 * <p>
 * The 128-bit key and an 8-byte nonce come from SHA-256(APP_SECRET + SDK_PACKAGE): bytes 0-15
 * and 16-23.
 * Track files are encrypted in place, chunk by chunk, with AES/CTR: the counter block of chunk n
 * is nonce | n | 0, so any chunk decrypts on its own with its index and the length is kept.
 * Strings use AES/CBC/PKCS5Padding with a random IV; the result is Base64(IV | ciphertext).
 */
public class AESCrypter {

    private static final String APP_SECRET = "SWoffline#4c7e1b9a2f";
    private static final String SDK_PACKAGE = "com.selrarel.android.sdk";
    private static final String FILE_TRANSFORMATION = "AES/CTR/NoPadding";
    private static final String STRING_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private static AESCrypter _instance = null;

    private final SecretKeySpec mKey;
    private final byte[] mNonce;
    private final SecureRandom mRandom = new SecureRandom();

    public static synchronized AESCrypter getDefault() {
        if (_instance == null)
            _instance = new AESCrypter();

        return _instance;
    }

    private AESCrypter() {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256")
                    .digest((APP_SECRET + SDK_PACKAGE).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        mKey = new SecretKeySpec(digest, 0, 16, "AES");
        mNonce = Arrays.copyOfRange(digest, 16, 24);
    }

    /**
     * Encrypts a string.
     *
     * @param pDatas text to encrypt
     * @return Base64 of the random IV followed by the ciphertext
     */
    public String encrypt(final String pDatas) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        mRandom.nextBytes(iv);

        Cipher cipher = Cipher.getInstance(STRING_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(pDatas.getBytes(StandardCharsets.UTF_8));

        byte[] result = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, result, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    /**
     * Decrypts a string made by {@link #encrypt(String)}.
     *
     * @param pDatas Base64 of the IV followed by the ciphertext
     * @return the original text
     */
    public String decrypt(final String pDatas) throws GeneralSecurityException {
        byte[] data = Base64.decode(pDatas, Base64.NO_WRAP);

        Cipher cipher = Cipher.getInstance(STRING_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    /**
     * Encrypts in place len bytes of buf from off, the chunk number chunkIndex of a file.
     */
    public void encrypt(final int chunkIndex, final byte[] buf, final int off, final int len) throws IOException {
        cryptChunk(Cipher.ENCRYPT_MODE, chunkIndex, buf, off, len);
    }

    /**
     * Decrypts in place count bytes of data from off, the chunk number blockIndex of a file.
     */
    public void decrypt(final int blockIndex, final byte[] data, final int off, final int count) throws IOException {
        cryptChunk(Cipher.DECRYPT_MODE, blockIndex, data, off, count);
    }

    private void cryptChunk(final int mode, final int chunkIndex, final byte[] data, final int off, final int len) throws IOException {
        // Counter block: 8-byte nonce, 4-byte chunk index, then a 4-byte block counter from 0.
        byte[] counter = ByteBuffer.allocate(IV_LENGTH).put(mNonce).putInt(chunkIndex).putInt(0).array();
        try {
            Cipher cipher = Cipher.getInstance(FILE_TRANSFORMATION);
            cipher.init(mode, mKey, new IvParameterSpec(counter));
            cipher.doFinal(data, off, len, data, off);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
