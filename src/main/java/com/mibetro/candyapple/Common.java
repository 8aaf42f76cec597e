/*
 * Static helpers used across the app: deleting, renaming and creating files and directories, an
 * MD5 hex digest of a file, the installed version name, a timestamp string for file names, and a
 * backup notification made through reflection. The file helpers return nothing and catch their own
 * exceptions, and they do not check the boolean results of delete, renameTo or mkdirs. Two inner
 * ArrayAdapter subclasses draw list and spinner rows in a supplied Typeface. Because they are
 * non-static inner classes, each must be constructed through an instance of Common.
 */
package com.mibetro.candyapple;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Calendar;

public class Common {
	/**
	 * File name of the ROM archive. It is static and not final, so other classes in the package
	 * can read or change it.
	 */
	protected static String romName = "apple_iie_rom.zip";
	
	// deletes an array of files, cycles through the whole thing
	protected static void deleteFiles(File[] aFile) {
		// Directories in the array are skipped. An exception ends the loop early, leaves the later
		// files in place and is not passed on. A null array throws inside the try, so nothing
		// happens.
		try {
			for(File mFile : aFile) {
				if(mFile.isDirectory() == false) {
					mFile.delete();
				}
			} // end for
		}
		catch(Exception e) {
			
		}
	} // end deleteFiles
	
	protected static void renameFile(String oldFileName, String newFileName) {
		File oldFile = new File(oldFileName);
		File newFile = new File(newFileName);
		// The rename happens only when the target name is free, so an existing file is never
		// overwritten. The result of renameTo is not checked.
		if(newFile.exists() == false) {
			oldFile.renameTo(newFile);
		}
	} // end renameFile
	
	protected static void deleteSingleFile(String singleFileName) {
		try {
			File tempFile = new File(singleFileName);
			if(tempFile.exists()) {
				tempFile.delete();
			}
		}
		catch(Exception e) {
			
		}
	} // end deleteSingleFile
	
	// grab the version number
	protected static String getVersion(Context mContext){

        // Fallback returned when the package lookup throws.
        String tempVersion = "2.01";

        try {
			// return value
			PackageManager manager = mContext.getPackageManager();
			PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
			tempVersion = info.versionName;
		}
		catch(Exception e) {
			
		}

        return tempVersion;

    } // end getVersion
	
	protected static void createSubDirectory(String thisDirPath, String thisDirToadd) {
		// The parent path is the storage prefix joined to thisDirPath by plain string
		// concatenation, and thisDirToadd is the child. mkdirs also creates any missing parents.
		File tempDirectory = new File(CandyAppleMain.sdcardPathPrefix + thisDirPath,thisDirToadd);

		if (!tempDirectory.exists()) {
			tempDirectory.mkdirs();
		}
	} // end createSubDirectory
	
	// create current date/time string for use in filenames
	protected static String dateFileString() {
		Calendar rightNow;
		String returnString;
		rightNow = Calendar.getInstance();
		String mMonth ;
		// Calendar.MONTH is zero-based, so one is added before padding: index 2 becomes "03" and
		// index 10 becomes "11".
		if((rightNow.get(Calendar.MONTH) + 1) < 10) {
			mMonth = "0" + (rightNow.get(Calendar.MONTH) + 1);
		}
		else {
			mMonth = (rightNow.get(Calendar.MONTH) + 1) + "";
		}

		String mDate;
		// Each remaining field is zero-padded to two digits in the same way, so 7 seconds gives
		// "07".
		if(rightNow.get(Calendar.DATE) < 10) {
			mDate = "0" + rightNow.get(Calendar.DATE);
		}
		else {
			mDate = rightNow.get(Calendar.DATE) + "";
		}
		
		String mHour;
		if(rightNow.get(Calendar.HOUR_OF_DAY) < 10) {
			mHour = "0" + rightNow.get(Calendar.HOUR_OF_DAY);
		}
		else {
			mHour = rightNow.get(Calendar.HOUR_OF_DAY) + "";
		}
		
		String mMinute;
		if(rightNow.get(Calendar.MINUTE) < 10) {
			mMinute = "0" + rightNow.get(Calendar.MINUTE);
		}
		else {
			mMinute = rightNow.get(Calendar.MINUTE) + "";
		}
		
		String mSecond;
		if(rightNow.get(Calendar.SECOND) < 10) {
			mSecond = "0" + rightNow.get(Calendar.SECOND);
		}
		else {
			mSecond = rightNow.get(Calendar.SECOND) + "";
		}
		// The result has the form yyyyMMdd-HHmmss, which is 15 characters for a four-digit year.
		// HOUR_OF_DAY is the 24-hour clock, so names from the same day sort by time.
		returnString = rightNow.get(Calendar.YEAR) + mMonth + mDate + "-" + mHour + mMinute + mSecond;	
		return returnString;
	} // end dateFileString
	
	// tell the BackupManager that data has changed
	public static void scheduleBackup(Context ctx) {
		// the BackupManager is looked up by reflection, so if it
		// can't be found or the call fails, the exception is
		// caught and nothing is done.
		try {
			Class<?> backupManagerClass = Class.forName("android.app.backup.BackupManager");

			Constructor<?> constructor = backupManagerClass.getConstructor(Context.class);
			Object backupManagerInstance = constructor.newInstance(ctx);

			Method method = backupManagerClass.getMethod("dataChanged");
			method.invoke(backupManagerInstance);
		}
		catch(ClassNotFoundException cnfe) {
			// BackupManager not available
		}
		catch(Throwable t) {
			// anything else
		}
	} // end scheduleBackup
	
	// MD5 a file and return as a string
	public static String generateMD5(String fileToGenerate) {
		File mFile;
		String returnMD5String;
		byte[] tempFileContents;
		boolean goodFile;
		int tempFileLength;
		MessageDigest tempMessageDigest;
		StringBuffer sb;
		
		goodFile = false;
		tempFileLength = 0;
		sb = new StringBuffer();
		mFile = new File(fileToGenerate);
		// A missing file leaves goodFile false and a zero-length buffer, which ends in
		// "md5Failed".
		if(mFile.exists()) {
			goodFile = true;
			tempFileLength = (int) mFile.length();
		}
		
		tempFileContents = new byte[tempFileLength];
		
		if(goodFile) {
			try {
				FileInputStream fis = new FileInputStream(fileToGenerate);
				// A read error gives "md5Failed", as a missing file does.
				fis.read(tempFileContents, 0, tempFileLength);
				fis.close();
			} // end try
			catch (Exception e) {
				goodFile = false;
			} // end catch
		} // end if
		
		if(goodFile) {
			// Preset so that, if the MD5 algorithm cannot be obtained, the catch returns this
			// marker instead of a digest.
			returnMD5String = "md5bombedOut";
			try {
				// Create MD5 Hash
				tempMessageDigest = MessageDigest.getInstance("MD5");
				tempMessageDigest.update(tempFileContents, 0, tempFileLength);
				byte[] messageDigest = tempMessageDigest.digest();
				 
				// Create Hex String
				 
				for (int i=0; i<messageDigest.length; i++) {
					// Masking with 0xFF turns the signed byte into 0..255. A byte of -1 gives "ff"
					// rather than the sign-extended "ffffffff".
					String h = Integer.toHexString(0xFF & messageDigest[i]);
					// Pads single hex digits, so 0x0A gives "0a". The 16-byte digest therefore
					// always yields 32 characters.
					while (h.length() < 2) {
						h = "0" + h;
					}
					sb.append(h);
				}
				returnMD5String = sb.toString();
			}
			catch(Exception e) { 
				return returnMD5String;
			}
		}
		else {
			returnMD5String = "md5Failed";
		}
		
		return returnMD5String;
	} // end generateMD5

	/**
	 * Starts empty, and items are added later through the ArrayAdapter methods. getView reuses a
	 * recycled view when it gets one and otherwise inflates the row layout. It then sets the text,
	 * the typeface and a size chosen from CandyAppleMain.goBig on every call, so a change to that
	 * flag applies to rows drawn afterwards.
	 */
	public class a2ListAdapter extends ArrayAdapter<String> {
		/**
		 * Holds the last row view handed out; every getView call overwrites it.
		 */
		public View v;
		public Context c;
		public Typeface a2typeface;

		public a2ListAdapter(Context context, Typeface a2font) {
            super(context, R.layout.a2listadaptertextview);
			a2typeface = a2font;
			c = context;
        }
        public View getView(int pos, View v, ViewGroup parent) {
        	this.v = v;
        	if (this.v == null) {
        		LayoutInflater vi = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        		this.v = vi.inflate(R.layout.a2listadaptertextview, null);
        	}
        	TextView tempThisView = (TextView)this.v.findViewById(R.id.list_content);
        	// Set listview contents
        	tempThisView.setText(getItem(pos));
			tempThisView.setTypeface(a2typeface);
			// choose big or small text
			// set the view properties
			if(CandyAppleMain.goBig) {
				// 18dip when goBig is set, otherwise 12dip.
				tempThisView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			}
			else {
				tempThisView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			}

			return this.v;
        }
    } // end a2ListAdapter

	/**
	 * Spinner adapter that draws white 15dip text in the given typeface. Only the four-argument
	 * constructor sets the typeface; the two-argument one leaves it null.
	 */
	public class SuperTurboArrayAdapter extends ArrayAdapter<Object>
	{
		Typeface typeface;

		public SuperTurboArrayAdapter(Context context, int textViewResourceId)
		{
			super(context, textViewResourceId);
		}

		public SuperTurboArrayAdapter(Context context,
				int textViewResourceId, String[] items, Typeface tempTypeface)
		{
			super(context, textViewResourceId, items);
			typeface = tempTypeface;
		}

		@Override
		public TextView getView(int position, View convertView, ViewGroup parent)
		{
			// The base adapter builds the row from the resource id passed to the constructor, so
			// that layout must be a TextView for this cast to hold.
			TextView v = (TextView) super.getView(position, convertView, parent);
			v.setTypeface(typeface);
			v.setTextColor(Color.WHITE);
			v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);       	
			return v;
		} // end getView

		@Override
		public TextView getDropDownView(int position, View convertView, ViewGroup parent)
		{
			// Drop-down rows also get a dark grey background, a fixed height of 80 pixels and
			// padding in pixels: left 10, top 17, right 5, bottom 13.
			TextView v = (TextView) super.getView(position, convertView, parent);
			v.setTypeface(typeface);
			v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			v.setTextColor(Color.WHITE);
			v.setBackgroundColor(0xFF3C3C3C);
			v.setHeight(80);
			v.setPadding(10, 17, 5, 13);
			return v;
		} // end getDropDownView

	} // end SuperTurboArrayAdapter

} // end class definition
