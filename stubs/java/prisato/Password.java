// Stand-in for the host workflow engine, which is not here: a password kept AES-encrypted.
package prisato;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Password implements Serializable
{
  private static final byte[] KEY = "prisato-password".getBytes(StandardCharsets.UTF_8);

  /**
   * Base64 of a random IV followed by the cipher text.
   */
  private final String encryptedPassword;

  private Password(String encryptedPassword)
  {
    this.encryptedPassword = encryptedPassword;
  }

  public static Password makePassword(String clearText)
  {
    byte[] iv = new byte[16];
    new SecureRandom().nextBytes(iv);
    byte[] sealed = crypt(Cipher.ENCRYPT_MODE, iv, clearText.getBytes(StandardCharsets.UTF_8));
    byte[] stored = Arrays.copyOf(iv, iv.length + sealed.length);
    System.arraycopy(sealed, 0, stored, iv.length, sealed.length);
    return new Password(Base64.getEncoder().encodeToString(stored));
  }

  public String getEncryptedPassword()
  {
    return encryptedPassword;
  }

  public String getClearTextPassword()
  {
    byte[] stored = Base64.getDecoder().decode(encryptedPassword);
    byte[] clear = crypt(Cipher.DECRYPT_MODE, Arrays.copyOf(stored, 16), Arrays.copyOfRange(stored, 16, stored.length));
    return new String(clear, StandardCharsets.UTF_8);
  }

  private static byte[] crypt(int mode, byte[] iv, byte[] input)
  {
    try
    {
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
      return cipher.doFinal(input);
    }
    catch(GeneralSecurityException e)
    {
      throw new IllegalStateException("Password cannot be processed.", e);
    }
  }
}
