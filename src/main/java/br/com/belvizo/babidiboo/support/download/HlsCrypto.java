/*
 * Decrypts AES-encrypted HLS segments. parseKeyLine reads a key tag's URI and IV, then either
 * reuses the inline or last fetched key or fetches a new one from the URI, and in each case builds
 * an AES/CBC cipher through the Bouncy Castle provider. decryptStream wraps a segment stream with
 * the current cipher, so a key line must be parsed before any stream is decrypted. key, iv, keyUrl
 * and cipher are shared state that later key lines replace.
 */
package br.com.belvizo.babidiboo.support.download;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class HlsCrypto {
    private Cipher cipher;
    private byte[] iv;
    private byte[] key;
    private String keyUrl;
    private String baseUrl;
    /**
     * This is set only by the constructor. When it is true, every key line reuses the inline key.
     */
    boolean hasInlineKey = false;

    /**
     * A non-null inlineKey is read as hex and becomes the key, and parseKeyLine then never fetches
     * one.
     */
    public HlsCrypto(String baseUrl, String inlineKey) {
        this.baseUrl = baseUrl;

        if (inlineKey != null) {
            key = hexToBytes(inlineKey);
            hasInlineKey = true;
        }
    }

    @Override
    public String toString() {
        return "net.chrislongo.hls.Crypto{" +
                "cipher=" + cipher +
                ", keyUrl='" + keyUrl + '\'' +
                ", key=" + bytesToHex(key) +
                ", iv=" + bytesToHex(iv) +
                '}';
    }

    @SuppressLint("StaticFieldLeak")
    private class KeyFetchTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... keys) {

            try {
                URL url = new URL(keyUrl);
                URLConnection urlConnection = url.openConnection();

                String userPassword = "CDN_USERNAME:CDN_PASSWORD";
                String encoding = Base64.encodeToString(userPassword.getBytes(), Base64.NO_WRAP);
                urlConnection .setRequestProperty("Authorization", "Basic " + encoding);
                InputStream stream = new BufferedInputStream(urlConnection.getInputStream());
                int bytesRead = -1;
                int totalRead = 0;
                while ((bytesRead = stream.read(key, totalRead, key.length - totalRead)) != -1) {
                    totalRead += bytesRead;
                    if (totalRead >= 16) {
                        break;
                    }
                }
                stream.close();
                // The cipher is built only once the key bytes are in, using the iv that
                // parseKeyLine set before the fetch.
                initCipher();
            } catch (Exception e) {
                throw new CryptoException(e);
            }
            return null;
        }
    }

    /**
     * Fetches on the calling thread; a failed fetch throws CryptoException. key is non-null from
     * here on, so hasKey() is true as soon as a fetch begins, before its bytes arrive.
     */
    private void fetchKey() {
        key = new byte[16];
        new KeyFetchTask().doInBackground();
    }

    /**
     * The provider is registered on each call, and Security.addProvider ignores a provider that is
     * already installed. This needs key and iv to be set, and an invalid key or IV surfaces as
     * CryptoException.
     */
    private void initCipher() {
        Security.addProvider(new BouncyCastleProvider());
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    /**
     * This needs a cipher from parseKeyLine, and bytes are decrypted as the returned stream is
     * read.
     */
    public CipherInputStream decryptStream(InputStream inputStream) {
        return new CipherInputStream(inputStream, cipher);
    }

    /**
     * This only says that a key array exists, not that a cipher is ready.
     */
    public boolean hasKey() {
        return key != null;
    }

    /**
     * The hex is read as a number and its lowest 16 bytes are written big-endian. Shorter hex is
     * padded with leading zero bytes, so "1f" gives fifteen zero bytes and then 0x1f. Longer hex
     * keeps only its last 32 digits.
     */
    private byte[] hexToBytes(String hex) {
        BigInteger bigInteger = new BigInteger(hex, 16);
        BigInteger clearer = new BigInteger("ff", 16);
        byte[] bytes = new byte[16];
        for (int i = 0; i < 16; i++) {
            bytes[15 - i] = bigInteger.shiftRight(i * 8).and(clearer).byteValue();
        }
        return bytes;
    }

    /**
     * The line must have its URI as the second comma-separated attribute and any IV third, after
     * "0x". For example, METHOD=AES-128,URI="k.key" gives uri k.key and an IV of zero bytes. A URI
     * equal to the last fetched one reuses the key without fetching again.
     */
    public void parseKeyLine(String line) {
        String[] parts = line.split(",");
        String uri = parts[1].split("\"")[1];
        if (parts.length > 2) {
            iv = hexToBytes(parts[2].split("0x")[1]);
        } else {
            iv = new byte[16];
        }
        if (hasInlineKey || uri.equals(keyUrl)) {
            initCipher();
        } else {
            if (uri.startsWith("http")) {
                keyUrl = uri;
            } else {
                keyUrl = baseUrl + uri;
            }
            fetchKey();
        }
    }

    /**
     * A null array gives an empty string. toString is the only caller.
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                result.append(String.format("%02x", b));
            }

        }
        return result.toString();
    }

    /**
     * Because this exception is unchecked, key and cipher failures pass out of parseKeyLine
     * without a throws clause.
     */
    public class CryptoException extends RuntimeException {
        public CryptoException(Throwable cause) {
            super(cause);
        }
    }
}
