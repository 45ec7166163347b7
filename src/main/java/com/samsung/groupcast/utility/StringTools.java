package com.samsung.groupcast.utility;

import android.graphics.Typeface;
import android.widget.TextView;

import com.samsung.groupcast.application.Environment;
import com.samsung.groupcast.application.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StringTools
{
	private static final String INTERNAL_ENCRYPT_KEYWORD = "GroupPlay";
	private static final String INTERNAL_ENCRYPT_ALGORITHM = "AES";

	/**
	 * Gets the SHA1 digest for the given string
	 * @param[in] message to generate a digest for
	 * @return the digest string representation
	 */
	public static String getSHA1Digest(String message)
	{
		String result = null;
		try
		{
			MessageDigest crypt = MessageDigest.getInstance("SHA-1");
			crypt.update(message.getBytes());
			byte[] digest = crypt.digest();
			result = getHexString(digest);
		}
		catch(NoSuchAlgorithmException e)
		{
			Logger.wx(StringTools.class, "getSHA1Digest", "could not get instance of SHA-1 digest", "exception", e);
		}
		return result;
	}
	
	/**
	 * @param[in] byte array to get the hex code of
	 * @return the hex string representation of a byte array
	 */
	public static String getHexString(byte[] predigest)
	{
		StringBuffer result = new StringBuffer();
		char digits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		for(byte b : predigest)
		{
			result.append(digits[(b & 0xf0) >>> 4]);
			result.append(digits[b & 0xf]);
		}
		return result.toString();
	}
	
	/**
	 * Generates a string out of the provided parameters. Delimits each key value pair
	 * with ':' and follows each pair with a space.
	 * @param keys and values
	 * @return the log string
	 */
	public static String getLogString(Object... params)
	{
		if (params == null)
		{
			return null;
		}
		String result = "# StringTools.getLogString(...) exception #";
		try
		{
			StringBuilder builder = new StringBuilder();
			int count = params.length;
			for (int i = 0; i < count; i += 2)
			{
				String key = (String) params[i];
				Object value = params[i + 1];
				builder.append(key + ":" + value + " ");
			}
			result = builder.toString();
		} catch (Exception e) {}
		return result;
	}

	/**
	 * Generates a string out of the provided parameters. Surrounds it with '{' and '}', as well
	 * as delimits each key value pair with ':' and separates with a space.
	 * @param keys and values
	 * @return the log string
	 */
	public static String getDebugString(Class<?> className, Object... params)
	{
		if (params == null)
		{
			return null;
		}
		String result = "# StringTools.getDebugString(...) exception #";
		try
		{
			StringBuilder builder = new StringBuilder();
			int count = params.length;
			builder.append(className.getSimpleName() + " {");
			for (int i = 0; i < count; i += 2)
			{
				String key = (String) params[i];
				Object value = params[i + 1];
				builder.append(" " + key + ":" + value);
			}
			builder.append(" }");
			result = builder.toString();
		} catch (Exception e) {}
		return result;
	}
	
	public static int parseIntSafely(String text, int defaultValue)
	{
		int result = defaultValue;
		if(text != null)
		{
			try
			{
				int value = Integer.parseInt(text);
				result = value;
			}
			catch(NumberFormatException e)
			{
			}
		}
		return result;
	}	

	public static byte[] hexStringToByteArray(String s)
	{
		int len = s.length();
		byte[] data = new byte[len/2];
		for (int i=0; i<len; i+=2)
		{
			data[i/2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i+1), 16));
		}
		return data;
	}

	public static String byteArrayToHexString(byte[] bytes)
	{
		char[] hexChars = new char[bytes.length * 2];
		for (int i=0; i<bytes.length; i++)
		{
			hexChars[i*2] = "0123456789ABCDEF".charAt((int)(bytes[i] & 0xF0) >> 4);
			hexChars[i*2+1] = "0123456789ABCDEF".charAt((int)(bytes[i] & 0x0f));
		}
		return new String(hexChars);
	}

	/**
	 * encrypt as AES encryption algorithm
	 * @return a encrypted string of provideded AES algorithm
	 */
	public static String encryptAsAES(String inputString)
	{
		String decryptedString = inputString;
		byte encrypted[] = null;
		Cipher cipher = null;
		try
		{
			SecretKeySpec key = new SecretKeySpec(java.util.Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(INTERNAL_ENCRYPT_KEYWORD.getBytes()), 16), INTERNAL_ENCRYPT_ALGORITHM);
			cipher = Cipher.getInstance(INTERNAL_ENCRYPT_ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			encrypted = cipher.doFinal(inputString.getBytes());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		if(cipher != null && encrypted != null)
		{
			decryptedString = byteArrayToHexString(encrypted);
		}
		return decryptedString;
	}

	/**
	 * decrypt as AES encryption algorithm
	 * @return a decrypted string of the provided hex encoded AES data
	 */
	public static String decryptAsAES(String encryptString)
	{
		String decryptedString = encryptString;
		byte decrypted[] = null;
		Cipher cipher = null;
		try
		{
			SecretKeySpec key = new SecretKeySpec(java.util.Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(INTERNAL_ENCRYPT_KEYWORD.getBytes()), 16), INTERNAL_ENCRYPT_ALGORITHM);
			cipher = Cipher.getInstance(INTERNAL_ENCRYPT_ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, key);
			decrypted = cipher.doFinal(hexStringToByteArray(encryptString));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		if(cipher != null && decrypted != null)
		{
			decryptedString = new String(decrypted);
		}
		return decryptedString;
	}
	
	public static boolean isContains(String orgStr, String targetStr, String delim)
	{
		boolean result = false;
		
		if(orgStr != null && targetStr != null)
		{
			for(StringTokenizer strToken = new StringTokenizer(orgStr, delim); strToken.hasMoreElements();)
			{
				if(strToken.nextElement().toString().equals(targetStr))
				{
					result = true;
					break;
				}
			}
		}
		
		return result;
	}
	
	public static String getParticipantsString(int totalParticipants) {
		String participantsNumberStr = ((totalParticipants < 10) ? "0" : "") + (totalParticipants>0?totalParticipants:1); 
		if(Environment.isLocaleArabic())
			return convertToArabicNumber(participantsNumberStr);
		return participantsNumberStr;
	}
	
	public static String convertToArabicNumber(String originNumber) {
		StringBuilder ArabicNumber = new StringBuilder();
		char[] arabicNumberSet = { '٠', '١', '٢', '٣', '٤', '٥', '٦', '٧',
				'٨', '٩' };
		for (int i = 0; i < originNumber.length(); i++) {
			if (Character.isDigit(originNumber.charAt(i)))
				ArabicNumber
						.append(arabicNumberSet[originNumber.charAt(i) - '0']);
			else
				ArabicNumber.append(originNumber.charAt(i));
		}

		return ArabicNumber.toString();
	}

	/**
	 * Sets a font given by its name, e.g. "ROBOTO_LIGHT" for the sans-serif-light family.
	 */
	public static void setTypeFace(TextView view, String fontName)
	{
		view.setTypeface(Typeface.create(fontName.toLowerCase(Locale.US).replace("roboto", "sans-serif").replace('_', '-'), Typeface.NORMAL));
	}
}
