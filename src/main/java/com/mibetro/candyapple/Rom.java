/*
 * Checks whether the ROM file on external storage matches one expected MD5 digest; any read or
 * hashing failure gives false.
 */
package com.mibetro.candyapple;

import java.io.FileInputStream;
import java.security.MessageDigest;

public class Rom {
    /**
     * Built once when the class loads, so later changes to the prefix or ROM name are not seen.
     */
    private static final String ROM_FILE = new String(CandyAppleMain.sdcardPathPrefix + "/candyapple/roms/" + Common.romName);
	public static boolean checkMD5(){
		boolean goodRom = false;
		boolean fileReadOK = false;
		byte[] temprom = new byte[13932];
		try
		{
			FileInputStream is = new FileInputStream(ROM_FILE);
			// A short read leaves the remaining buffer bytes at zero, and the digest still covers
			// all 13932.
			is.read(temprom,0,13932);
			is.close();
			fileReadOK = true;
		}
		catch(Exception e)
		{ }
		if(fileReadOK){
			try
			{
				MessageDigest digest = MessageDigest.getInstance("MD5");
				digest.update(temprom, 0, 13932);
				byte[] messageDigest = digest.digest();
				StringBuffer hexString = new StringBuffer();
				for (int i=0;i<messageDigest.length;i++) {
					// Masking with 0xFF keeps bytes positive and padding gives two digits, so 0x0A
					// becomes "0a".
					String h = Integer.toHexString(0xFF & messageDigest[i]);
					while (h.length() < 2){
						h = "0" + h;
					}			
					hexString.append(h);
				}
				if("9f3ba76f3033a1f87c361af7284d89e0".equals(hexString.toString())){
					goodRom = true;
				}
			}
			catch(Exception e)
			{ }			
		}
		return goodRom;
	}
}
