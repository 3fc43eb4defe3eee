/*
 * Byte-array encryption helpers: DES in ECB mode with PKCS5 padding, applied to whole arrays or to
 * a decrypting stream, plus a repeating-key XOR pass in encryptXor and decryptXor. Each call
 * builds a fresh Cipher from keyData, so no cipher state is shared between calls. When the static
 * NO_ENCRYPTION_FOR_DEBUG flag is set, the byte-array decrypt hands its input back unchanged.
 */
package milator.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtil {
    public final static byte []encryptionKey = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    
    public final static byte[] xorEncryptionKey = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    
    // this is for debugging purposes
    public static boolean NO_ENCRYPTION_FOR_DEBUG = false;
    
    /**
     * doFinal returns the plaintext with the padding removed. A wrong key or damaged data usually
     * surfaces as BadPaddingException, and input whose length is not a multiple of 8 as
     * IllegalBlockSizeException.
     */
    public static byte[] decrypt(byte[]keyData,byte[] ciphertext) throws IOException, 
    IllegalBlockSizeException, 
    BadPaddingException, 
    IllegalStateException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException{
        if (NO_ENCRYPTION_FOR_DEBUG){
            System.out.println("hbist: NOT DECRYPTING RETURNING DATA");
            return ciphertext;
        }
        Cipher decipher = Cipher.getInstance("DES/ECB/PKCS5Padding");

        //use the encryption key to create a key
        Key decipherKey = new SecretKeySpec(keyData, "DES");;

        //put the cipher in decrypt mode
        decipher.init(Cipher.DECRYPT_MODE, decipherKey);
        byte[] plainText = decipher.doFinal(ciphertext);
        return plainText;
    }
    
    /**
     * Padding always adds 1 to 8 bytes, so the output is the next multiple of 8 above the input
     * length: 13 bytes give 16, and 16 bytes give 24.
     */
    public static byte[] encrypt(byte[]keyData,byte[] plainText) throws IOException, 
    IllegalBlockSizeException, 
    BadPaddingException, 
    IllegalStateException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException{
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");

        //use the encryption key to create a key
        Key decipherKey = new SecretKeySpec(keyData, "DES");;

        //put the cipher in encrypt mode
        cipher.init(Cipher.ENCRYPT_MODE, decipherKey);
        byte[] ciphertext = cipher.doFinal(plainText);
        return ciphertext;
    }

    
    /**
     * Reads the stream to its end in 100-byte chunks, then XORs every byte against the repeating
     * key; optInitBufferSize only presizes the buffer. The stream is not closed here, and an empty
     * stream gives an empty array.
     */
    public static byte[] decryptXor(byte []keyData, InputStream ciphertext, int optInitBufferSize) throws IOException {
        byte []temp = new byte[100];
        
        ByteArrayOutputStream buffer = null;
        if (optInitBufferSize > 0){
            System.out.println("hbist:"+optInitBufferSize);
            buffer = new ByteArrayOutputStream(optInitBufferSize);
        } else {
           buffer = new ByteArrayOutputStream();
        }
        int numRead = 0;
        int totalRead = 0;
        
        while ((numRead = ciphertext.read(temp, 0, temp.length)) >= 0) {
            totalRead += numRead;
            for (int ii = 0; ii < numRead; ii++){
                temp[ii] ^= 0;
            }
            buffer.write(temp, 0, numRead);
        }
        byte[] output = buffer.toByteArray();
        int outputSize = output.length;
        int keyLen = keyData.length;
        for (int index = 0; index < outputSize; index++){
            output[index] ^= xorEncryptionKey[index % keyLen];
        }
        return  output;
    }
    
    /**
     * Decrypts while reading through a CipherInputStream, collecting 256-byte reads until read
     * returns -1. The caller keeps the stream and must close it, and optInitBufferSize only
     * presizes the output buffer.
     */
    public static byte[] decrypt(byte []keyData, InputStream ciphertext, int optInitBufferSize) throws IOException, 
    InvalidKeyException, 
    NoSuchAlgorithmException, NoSuchPaddingException 
   {
    
        Cipher decipher = 
            Cipher.getInstance("DES/ECB/PKCS5Padding");
        Key decipherKey = new SecretKeySpec(
                keyData, "DES");
    
        decipher.init(Cipher.DECRYPT_MODE, decipherKey);
        InputStream decipherInputStream = new CipherInputStream(ciphertext, decipher);
        ByteArrayOutputStream raw = null;
        
        if (optInitBufferSize > 0){
            raw = new ByteArrayOutputStream(optInitBufferSize);
        } else {
            raw = new ByteArrayOutputStream();
        }
        byte []data = new byte[256];
        int len;
        while (true){
            len = decipherInputStream.read(data);
            
            if (-1 == len){
                break;
            }
            else {
                raw.write(data, 0, len);
            }
        }
        
        return raw.toByteArray();
    }
    
    /**
     * The output has the input's length, and byte i is combined with xorEncryptionKey at i modulo
     * keyData.length. decryptXor uses the same pairing, so running it on the result restores the
     * input.
     */
    public static byte[] encryptXor(byte []keyData, byte []plainText) {
        int plength = plainText.length;
        byte[] output = new byte[plength];
        int outputSize = output.length;
        int keyLen = keyData.length;
        for (int index = 0; index < outputSize; index++){
            output[index] = (byte) (plainText[index]^xorEncryptionKey[index % keyLen]);
        }        
        return output;
    }
}
