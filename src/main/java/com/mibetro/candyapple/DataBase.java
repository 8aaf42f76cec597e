/*
 * Stores per-diskette button layouts in one SQLite file, split across two tables. Profiles holds
 * the friendly name, the d-pad settings and buttons 1–24. ExtraButtons holds buttons 25–72.
 * Callers pass and get back 72-slot arrays: slots 0–11 and 36–47 map to Profiles columns 1–24, and
 * slots 12–35 and 48–71 map to ExtraButtons columns 25–72. Most methods open their own connection,
 * create any missing table, run their statements and close the connection, so calls share only the
 * database file. Writes first read the row to choose between insert and update, and reads return
 * sentinel values when no row matches.
 */
package com.mibetro.candyapple;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class DataBase
{
	/**
	 * Both arrays must hold at least 72 entries, because indices up to 71 are read. The profile
	 * row and the extra-buttons row are each inserted or updated on their own, so a diskette can
	 * have a row in one table and not yet in the other.
	 */
	public static boolean writeProfileToDB(String friendlyDisketteName, String diskette, int buttonAppleValue[], String[] buttonDisplay, int dpadValue, String dpadProfileString)
	{
		String profilesTableName = "Profiles";
		// Every method in this class builds this same path, so all of them read and write one
		// shared database file.
		File dbfile = new File(CandyAppleMain.sdcardPathPrefix + "/candyapple/db/candyapple.sqlite");
		SQLiteDatabase candyappleDB = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
		makeSureDBExists(candyappleDB);
		
		String extraButtonsTableName = "ExtraButtons";
		makeSureExtraButtonTableExists(candyappleDB);
		
		// The friendly name is kept in the row, so its quotes are doubled to survive the SQL
		// literal. The diskette key instead has each quote turned into a dot, the same change
		// every reader makes, so WHERE DISKETTE matches.
		String friendlyDisketteNameFixed = friendlyDisketteName.replace("'", "''");
		String disketteFixed = diskette.replace("'", "."); 
		
		// Escape quotes in the labels so they can be embedded in SQL literals
		buttonDisplay = escapeQuotes(buttonDisplay);
		if (dpadProfileString != null)
			dpadProfileString = dpadProfileString.replace("'", "''");
		
		// readProfileStringsFromDB puts the sentinel in slot 0 only when no Profiles row exists.
		// It opens and closes a second connection to the same file while this one stays open.
		if(readProfileStringsFromDB(diskette)[0].equals("marlowquin"))
		{
			// INSERT A NEW PROFILE
			String valueString = "VALUES ('" + disketteFixed + "', '" + friendlyDisketteNameFixed + "', " + dpadValue + ", '" + dpadProfileString + "'";
			
			for(int i = 0; i < 12; i++)
				valueString += ", '" + buttonDisplay[i] + "', " + buttonAppleValue[i];

			// Slots 36–47 fill BD13–BV24. For example, slot 40 becomes BD17/BV17.
			for(int i = 36; i < 48; i++)
				valueString += ", '" + buttonDisplay[i] + "', " + buttonAppleValue[i];

			// The four FT columns get fixed placeholder values, because nothing in this class
			// supplies or reads them.
			valueString += ", 999, 999, 'filler', 'filler');";
			
			// The values must follow this column order exactly: key, name, d-pad, d-pad string,
			// then pairs 1–24, then FT1–FT4. Reordering either list would shift every value into
			// the wrong column.
			candyappleDB.execSQL("INSERT INTO " + profilesTableName + " (DISKETTE, FRIENDLY, DPAD, DPADSTRING, " +
					"BD1, BV1, BD2, BV2, BD3, BV3, BD4, BV4, BD5, BV5, BD6, BV6, BD7, BV7, BD8, BV8, " +
					"BD9, BV9, BD10, BV10, BD11, BV11, BD12, BV12, BD13, BV13, BD14, BV14, BD15, BV15, " +
					"BD16, BV16, BD17, BV17, BD18, BV18, BD19, BV19, BD20, BV20, BD21, BV21, BD22, BV22, " +
					"BD23, BV23, BD24, BV24, FT1, FT2, FT3, FT4) " + valueString);
		}
		else
		{
			// Uses the same slot-to-column mapping as the insert, for example BD13 ← slot 36 and
			// BV24 ← slot 47. The FT columns are left untouched on update.
			candyappleDB.execSQL("UPDATE " + profilesTableName + " SET BD1 = '" + buttonDisplay[0] +
					"' ,BD2 = '" + buttonDisplay[1] + "' ,BD3 = '" + buttonDisplay[2] +
					"' ,BD4 = '" + buttonDisplay[3] + "' ,BD5 = '" + buttonDisplay[4] +
					"' ,BD6 = '" + buttonDisplay[5] + "' ,BD7 = '" + buttonDisplay[6] +
					"' ,BD8 = '" + buttonDisplay[7] + "' ,BD9 = '" + buttonDisplay[8] +
					"' ,BD10 = '" + buttonDisplay[9] + "' ,BD11 = '" + buttonDisplay[10] +
					"' ,BD12 = '" + buttonDisplay[11] + "' ,BD13 = '" + buttonDisplay[36] +
					"' ,BD14 = '" + buttonDisplay[37] + "' ,BD15 = '" + buttonDisplay[38] +
					"' ,BD16 = '" + buttonDisplay[39] + "' ,BD17 = '" + buttonDisplay[40] +
					"' ,BD18 = '" + buttonDisplay[41] + "' ,BD19 = '" + buttonDisplay[42] +
					"' ,BD20 = '" + buttonDisplay[43] + "' ,BD21 = '" + buttonDisplay[44] +
					"' ,BD22 = '" + buttonDisplay[45] + "' ,BD23 = '" + buttonDisplay[46] +
					"' ,BD24 = '" + buttonDisplay[47] + "' ,BV1 = " + buttonAppleValue[0] +
					" ,BV2 = " + buttonAppleValue[1] + " ,BV3 = " + buttonAppleValue[2] +
					" ,BV4 = " + buttonAppleValue[3] + " ,BV5 = " + buttonAppleValue[4] +
					" ,BV6 = " + buttonAppleValue[5] + " ,BV7 = " + buttonAppleValue[6] +
					" ,BV8 = " + buttonAppleValue[7] + " ,BV9 = " + buttonAppleValue[8] +
					" ,BV10 = " + buttonAppleValue[9] + " ,BV11 = " + buttonAppleValue[10] +
					" ,BV12 = " + buttonAppleValue[11] + " ,BV13 = " + buttonAppleValue[36] +
					" ,BV14 = " + buttonAppleValue[37] + " ,BV15 = " + buttonAppleValue[38] +
					" ,BV16 = " + buttonAppleValue[39] + " ,BV17 = " + buttonAppleValue[40] +
					" ,BV18 = " + buttonAppleValue[41] + " ,BV19 = " + buttonAppleValue[42] +
					" ,BV20 = " + buttonAppleValue[43] + " ,BV21 = " + buttonAppleValue[44] +
					" ,BV22 = " + buttonAppleValue[45] + " ,BV23 = " + buttonAppleValue[46] +
					" ,BV24 = " + buttonAppleValue[47] + " ,FRIENDLY = '" + friendlyDisketteNameFixed + "'" + 
					" ,DPAD = " + dpadValue + " ,DPADSTRING = '" + dpadProfileString + "'" +
					" WHERE DISKETTE='" + disketteFixed + "'");
		}  //end of else (update existing profile)
		
		// =====
		// Now check if the profile exists in ExtraButtons table and update if it does, insert a new one if not!
		// =====
		if(!checkForDisketteInExtraButtons(diskette))
		{
			// If we got here then we need to insert a new Extra Buttons set for the diskette
			String extValueString = "VALUES ('" + disketteFixed + "'";
			// Slots 12–35 become BD25–BV48. For example, slot 20 becomes BD33.
			for(int i = 12; i < 36; i++)
				extValueString += ", '" + buttonDisplay[i] + "', " + buttonAppleValue[i];
			// Slots 48–71 map one-to-one to columns 49–72 (slot i becomes BD(i+1)).
			for(int i = 48; i < 72; i++)
				extValueString += ", '" + buttonDisplay[i] + "', " + buttonAppleValue[i];
			extValueString += ");";
			candyappleDB.execSQL("INSERT INTO " + extraButtonsTableName + " (DISKETTE, " +
					"BD25, BV25, BD26, BV26, BD27, BV27, BD28, BV28, BD29, BV29, BD30, BV30, " +
					"BD31, BV31, BD32, BV32, BD33, BV33, BD34, BV34, BD35, BV35, BD36, BV36, " +
					"BD37, BV37, BD38, BV38, BD39, BV39, BD40, BV40, BD41, BV41, BD42, BV42, " +
					"BD43, BV43, BD44, BV44, BD45, BV45, BD46, BV46, BD47, BV47, BD48, BV48, " +
					"BD49, BV49, BD50, BV50, BD51, BV51, BD52, BV52, BD53, BV53, BD54, BV54, " +
					"BD55, BV55, BD56, BV56, BD57, BV57, BD58, BV58, BD59, BV59, BD60, BV60, " +
					"BD61, BV61, BD62, BV62, BD63, BV63, BD64, BV64, BD65, BV65, BD66, BV66, " +
					"BD67, BV67, BD68, BV68, BD69, BV69, BD70, BV70, BD71, BV71, BD72, BV72) " + extValueString);
		}
		else
		{
			// We have an existing row so just update it
			candyappleDB.execSQL("UPDATE " + extraButtonsTableName + " SET " +
					"BD25 = '" + buttonDisplay[12] + "' ,BD26 = '" + buttonDisplay[13] + "' ,BD27 = '" + buttonDisplay[14] +
					"' ,BD28 = '" + buttonDisplay[15] + "' ,BD29 = '" + buttonDisplay[16] + "' ,BD30 = '" + buttonDisplay[17] +
					"' ,BD31 = '" + buttonDisplay[18] + "' ,BD32 = '" + buttonDisplay[19] + "' ,BD33 = '" + buttonDisplay[20] +
					"' ,BD34 = '" + buttonDisplay[21] + "' ,BD35 = '" + buttonDisplay[22] + "' ,BD36 = '" + buttonDisplay[23] +
					"' ,BD37 = '" + buttonDisplay[24] + "' ,BD38 = '" + buttonDisplay[25] + "' ,BD39 = '" + buttonDisplay[26] +
					"' ,BD40 = '" + buttonDisplay[27] + "' ,BD41 = '" + buttonDisplay[28] + "' ,BD42 = '" + buttonDisplay[29] +
					"' ,BD43 = '" + buttonDisplay[30] + "' ,BD44 = '" + buttonDisplay[31] + "' ,BD45 = '" + buttonDisplay[32] +
					"' ,BD46 = '" + buttonDisplay[33] + "' ,BD47 = '" + buttonDisplay[34] + "' ,BD48 = '" + buttonDisplay[35] +
					"' ,BD49 = '" + buttonDisplay[48] + "' ,BD50 = '" + buttonDisplay[49] + "' ,BD51 = '" + buttonDisplay[50] +
					"' ,BD52 = '" + buttonDisplay[51] + "' ,BD53 = '" + buttonDisplay[52] + "' ,BD54 = '" + buttonDisplay[53] +
					"' ,BD55 = '" + buttonDisplay[54] + "' ,BD56 = '" + buttonDisplay[55] + "' ,BD57 = '" + buttonDisplay[56] +
					"' ,BD58 = '" + buttonDisplay[57] + "' ,BD59 = '" + buttonDisplay[58] + "' ,BD60 = '" + buttonDisplay[59] +
					"' ,BD61 = '" + buttonDisplay[60] + "' ,BD62 = '" + buttonDisplay[61] + "' ,BD63 = '" + buttonDisplay[62] +
					"' ,BD64 = '" + buttonDisplay[63] + "' ,BD65 = '" + buttonDisplay[64] + "' ,BD66 = '" + buttonDisplay[65] +
					"' ,BD67 = '" + buttonDisplay[66] + "' ,BD68 = '" + buttonDisplay[67] + "' ,BD69 = '" + buttonDisplay[68] +
					"' ,BD70 = '" + buttonDisplay[69] + "' ,BD71 = '" + buttonDisplay[70] + "' ,BD72 = '" + buttonDisplay[71] +
					"' ,BV25 = " + buttonAppleValue[12] + " ,BV26 = " + buttonAppleValue[13] + " ,BV27 = " + buttonAppleValue[14] +
					" ,BV28 = " + buttonAppleValue[15] + " ,BV29 = " + buttonAppleValue[16] + " ,BV30 = " + buttonAppleValue[17] +
					" ,BV31 = " + buttonAppleValue[18] + " ,BV32 = " + buttonAppleValue[19] + " ,BV33 = " + buttonAppleValue[20] +
					" ,BV34 = " + buttonAppleValue[21] + " ,BV35 = " + buttonAppleValue[22] + " ,BV36 = " + buttonAppleValue[23] +
					" ,BV37 = " + buttonAppleValue[24] + " ,BV38 = " + buttonAppleValue[25] + " ,BV39 = " + buttonAppleValue[26] +
					" ,BV40 = " + buttonAppleValue[27] + " ,BV41 = " + buttonAppleValue[28] + " ,BV42 = " + buttonAppleValue[29] +
					" ,BV43 = " + buttonAppleValue[30] + " ,BV44 = " + buttonAppleValue[31] + " ,BV45 = " + buttonAppleValue[32] +
					" ,BV46 = " + buttonAppleValue[33] + " ,BV47 = " + buttonAppleValue[34] + " ,BV48 = " + buttonAppleValue[35] +
					" ,BV49 = " + buttonAppleValue[48] + " ,BV50 = " + buttonAppleValue[49] + " ,BV51 = " + buttonAppleValue[50] +
					" ,BV52 = " + buttonAppleValue[51] + " ,BV53 = " + buttonAppleValue[52] + " ,BV54 = " + buttonAppleValue[53] +
					" ,BV55 = " + buttonAppleValue[54] + " ,BV56 = " + buttonAppleValue[55] + " ,BV57 = " + buttonAppleValue[56] +
					" ,BV58 = " + buttonAppleValue[57] + " ,BV59 = " + buttonAppleValue[58] + " ,BV60 = " + buttonAppleValue[59] +
					" ,BV61 = " + buttonAppleValue[60] + " ,BV62 = " + buttonAppleValue[61] + " ,BV63 = " + buttonAppleValue[62] +
					" ,BV64 = " + buttonAppleValue[63] + " ,BV65 = " + buttonAppleValue[64] + " ,BV66 = " + buttonAppleValue[65] +
					" ,BV67 = " + buttonAppleValue[66] + " ,BV68 = " + buttonAppleValue[67] + " ,BV69 = " + buttonAppleValue[68] +
					" ,BV70 = " + buttonAppleValue[69] + " ,BV71 = " + buttonAppleValue[70] + " ,BV72 = " + buttonAppleValue[71] 
					+ " WHERE DISKETTE='" + disketteFixed + "'");
		}
					
		// The connection is closed before returning. Any SQL error comes out of execSQL as an
		// exception instead of a false result.
		candyappleDB.close();
		// Every path that finishes without an exception returns true.
		return true;												
	}
	
	// Returns a copy with single quotes doubled; null entries stay null
	private static String[] escapeQuotes(String[] values)
	{
		// Building a new array leaves the caller's array unchanged.
		if (values == null)
			return null;
		String[] escaped = new String[values.length];
		for (int i = 0; i < values.length; i++)
			escaped[i] = values[i] == null ? null : values[i].replace("'", "''");
		return escaped;
	}
	
	/**
	 * Returns the 72 button labels in slot order. Slots that no row covers get a filler value,
	 * described below.
	 */
	public static String[] readProfileStringsFromDB(String diskette)
	{
		String profilesTableName = "Profiles";
		String extraButtonsTableName = "ExtraButtons";
		// Slots are sized to the full 72 buttons, even though each table covers only part of them.
		String[] returnStrings = new String[72];
		String disketteFixed = diskette.replace("'", ".");
		File dbfile = new File(CandyAppleMain.sdcardPathPrefix + "/candyapple/db/candyapple.sqlite");
		SQLiteDatabase candyappleDB = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
		makeSureDBExists(candyappleDB);
		makeSureExtraButtonTableExists(candyappleDB); 
		
		// First we read Profiles
		Cursor profiles = candyappleDB.rawQuery("SELECT * FROM " + profilesTableName + " WHERE DISKETTE='" + disketteFixed + "'", null);
		// moveToFirst is false when there is no match. Only the first matching row is read,
		// because DISKETTE has no unique constraint.
		if (profiles.moveToFirst()) 
		{
			for(int i = 0; i < 12; i++)
				returnStrings[i] = profiles.getString(profiles.getColumnIndex("BD" + (i+1)));
			// With i = 16, column BD17 is stored in slot 40. The +24 skips slots 12–35, which
			// ExtraButtons fills.
			for(int i = 12; i < 24; i++)
				returnStrings[i + 24] = profiles.getString(profiles.getColumnIndex("BD" + (i+1)));
		}
		else
			returnStrings[0] = "marlowquin";
		
		profiles.close();
		
		// Then we read ExtraButtons
		Cursor extraButtons = candyappleDB.rawQuery("SELECT * FROM " + extraButtonsTableName + " WHERE DISKETTE='" + disketteFixed + "'", null);
		if(extraButtons.moveToFirst())
		{
			for(int i = 24; i < 48; i++)
				returnStrings[i - 12] = extraButtons.getString(extraButtons.getColumnIndex("BD" + (i+1)));
			for(int i = 48; i < 72; i++)
				returnStrings[i] = extraButtons.getString(extraButtons.getColumnIndex("BD" + (i+1)));
		}
		else
		{
			// A missing ExtraButtons row gives empty labels, so callers get blank strings instead
			// of nulls for those slots.
			for(int i = 12; i < 36; i++)
				returnStrings[i] = "";
			for(int i = 48; i < 72; i++)
				returnStrings[i] = "";
		}
		
		extraButtons.close();
		
		candyappleDB.close();
		return returnStrings;
	}
	
	/**
	 * Creates only the ExtraButtons table before querying, because it never touches Profiles.
	 */
	public static boolean checkForDisketteInExtraButtons(String diskette)
	{
		String extraButtonsTableName = "ExtraButtons";
		String disketteFixed = diskette.replace("'", ".");
		File dbfile = new File(CandyAppleMain.sdcardPathPrefix + "/candyapple/db/candyapple.sqlite");
		SQLiteDatabase candyappleDB = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
		makeSureExtraButtonTableExists(candyappleDB);
		Cursor extraButtons = candyappleDB.rawQuery("SELECT * FROM " + extraButtonsTableName + " WHERE DISKETTE='" + disketteFixed + "'", null);
		// Returns as soon as any row matches, after closing both the cursor and the connection on
		// each path.
		if(extraButtons.moveToFirst())
		{
			extraButtons.close(); 
			candyappleDB.close();
			return true;
		}
		else
		{
			extraButtons.close();
			candyappleDB.close();
			return false;
		}
	}

	/**
	 * Mirrors readProfileStringsFromDB for the BV columns, using the same slot mapping and the
	 * same per-table fallbacks.
	 */
	public static int[] readProfileValuesFromDB(String diskette)
	{
		String profilesTableName = "Profiles";
		String extraButtonsTableName = "ExtraButtons";
		int[] returnInts = new int[72];
		String disketteFixed = diskette.replace("'", ".");
		File dbfile = new File(CandyAppleMain.sdcardPathPrefix + "/candyapple/db/candyapple.sqlite");
		SQLiteDatabase candyappleDB = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
		makeSureDBExists(candyappleDB);
		makeSureExtraButtonTableExists(candyappleDB);  
		Cursor profiles = candyappleDB.rawQuery("SELECT * FROM " + profilesTableName + " WHERE DISKETTE='" + disketteFixed + "'", null);
		if (profiles.moveToFirst()) 
		{
			for(int i = 0; i < 12; i++)
				returnInts[i] = profiles.getInt(profiles.getColumnIndex("BV" + (i+1)));
			// With i = 16, column BV17 goes to slot 40.
			for(int i = 12; i < 24; i++)
				returnInts[i + 24] = profiles.getInt(profiles.getColumnIndex("BV" + (i+1)));
		}
		else
			returnInts[0] = -666;
		
		profiles.close();
		
		// Then we read ExtraButtons
		Cursor extraButtons = candyappleDB.rawQuery("SELECT * FROM " + extraButtonsTableName + " WHERE DISKETTE='" + disketteFixed + "'", null);
		if(extraButtons.moveToFirst()) 
		{
			for(int i = 24; i < 48; i++)
				returnInts[i - 12] = extraButtons.getInt(extraButtons.getColumnIndex("BV" + (i + 1)));
			for(int i = 48; i < 72; i++)
				returnInts[i] = extraButtons.getInt(extraButtons.getColumnIndex("BV" + (i+1)));
		}
		else
		{
			// Slots from a missing ExtraButtons row read as -1, the same value
			// writeFriendlyDisketteNameToDB stores for new, empty buttons.
			for(int i = 12; i < 36; i++)
				returnInts[i] = -1;
			for(int i = 48; i < 72; i++)
				returnInts[i] = -1;
		}
		
		extraButtons.close();
		
		candyappleDB.close();
		return returnInts;
	}

	/**
	 * Reads only the DPAD integer, so only the Profiles table is created if missing.
	 */
	public static int readDpadFromDB(String diskette)
	{
		String profilesTableName = "Profiles";
		String disketteFixed = diskette.replace("'", ".");
		int returnInt;
		File dbfile = new File(CandyAppleMain.sdcardPathPrefix + "/candyapple/db/candyapple.sqlite");
		SQLiteDatabase candyappleDB = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
		makeSureDBExists(candyappleDB); 
		Cursor profiles = candyappleDB.rawQuery("SELECT * FROM " + profilesTableName + " WHERE DISKETTE='" + disketteFixed + "'", null);
		
		if(profiles.moveToFirst())
		{
			returnInt = profiles.getInt(profiles.getColumnIndex("DPAD"));
		}
		else
		{
			// -1 is returned when no profile row matches the diskette.
			returnInt = -1;
		}

		profiles.close();
		candyappleDB.close();
		return returnInt;
	}
                    
	public static String readDpadDisplayStringFromDB(String diskette)
	{
		String profilesTableName = "Profiles";
		String disketteFixed = diskette.replace("'", ".");
		String returnString;
		File dbfile = new File(CandyAppleMain.sdcardPathPrefix + "/candyapple/db/candyapple.sqlite");
		SQLiteDatabase candyappleDB = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
		makeSureDBExists(candyappleDB);  
		Cursor profiles = candyappleDB.rawQuery("SELECT * FROM " + profilesTableName + " WHERE DISKETTE='" + disketteFixed + "'", null);
		
		if(profiles.moveToFirst())
		{
			returnString = profiles.getString(profiles.getColumnIndex("DPADSTRING"));
		}
		else
		{
			// Returns the same sentinel string that readProfileStringsFromDB uses for a missing
			// profile.
			returnString = "marlowquin";
		}

		profiles.close();
		candyappleDB.close();
		return returnString;
	}

	public static String readFriendlyDisketteNameFromDB(String diskette)
	{
		String profilesTableName = "Profiles";
		String disketteFixed = diskette.replace("'", ".");
		String returnString;
		File dbfile = new File(CandyAppleMain.sdcardPathPrefix + "/candyapple/db/candyapple.sqlite");
		SQLiteDatabase candyappleDB = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
		makeSureDBExists(candyappleDB);  
		Cursor profiles = candyappleDB.rawQuery("SELECT * FROM " + profilesTableName + " WHERE DISKETTE='" + disketteFixed + "'", null);
		
		if(profiles.moveToFirst())
		{
			// Success
			returnString = profiles.getString(profiles.getColumnIndex("FRIENDLY"));
		}
		else
		{
			returnString = "marlowquin";
		}

		profiles.close();
		candyappleDB.close();
		// Any doubled quote in the result collapses to one. This also runs on the sentinel, which
		// contains no quotes.
		return returnString.replace("''", "'");
	}
	
	/**
	 * Used both to create a blank profile for a new diskette and to rename an existing one.
	 */
	public static void writeFriendlyDisketteNameToDB (String diskette, String friendlyDisketteName)
	{
		// Reading first also creates the Profiles table, so the UPDATE branch below can skip
		// makeSureDBExists.
		if (readFriendlyDisketteNameFromDB(diskette).equals("marlowquin"))
		{
			// This is a new entry, write to DB with empty values
			
			int[] tempButtonValue = new int[72];
			String[] tempButtonDisplay = new String[72];
			
			// Every slot gets -1 and an empty label, which matches the fallbacks the readers
			// return for a missing ExtraButtons row.
			for (int i = 0; i < 72; i++)
			{
				tempButtonValue[i] = -1;
				tempButtonDisplay[i] = "";
			}
			
			// Goes through the full write, so both tables get a row. The d-pad value 7 and its
			// display string are the defaults stored for a new diskette.
			DataBase.writeProfileToDB(friendlyDisketteName, diskette, tempButtonValue, tempButtonDisplay, 7, "A, Z, \u2190, \u2192| and Space");
		}
		else
		{
			// This is and update to an existing entry, only change friendly name
			String profilesTableName = "Profiles";
			File dbfile = new File(CandyAppleMain.sdcardPathPrefix + "/candyapple/db/candyapple.sqlite");
			SQLiteDatabase candyappleDB = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
			// The key is changed the same way as in every other method, so the WHERE clause
			// matches the stored DISKETTE.
			String disketteFixed = diskette.replace("'", ".");
			
			// Only FRIENDLY changes. Button, d-pad and ExtraButtons data stay as they are.
			candyappleDB.execSQL("UPDATE " + profilesTableName + " SET FRIENDLY = '" + friendlyDisketteName.replace("'", "''") + "' WHERE DISKETTE='" + disketteFixed + "'");
			candyappleDB.close();
		}
	}

	/**
	 * IF NOT EXISTS makes repeated calls harmless, so every reader and writer can call this before
	 * each query.
	 */
	public static void makeSureDBExists(SQLiteDatabase db)
	{
		String profilesTableName = "Profiles";
		
		// Declares no key or uniqueness on DISKETTE. Keeping one row per diskette relies on
		// callers checking for an existing row before they insert.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + profilesTableName + " (DISKETTE VARCHAR, FRIENDLY VARCHAR, " +
				"DPAD INT, DPADSTRING VARCHAR, BD1 VARCHAR, BV1 INT, BD2 VARCHAR, BV2 INT, BD3 VARCHAR, " +
				"BV3 INT, BD4 VARCHAR, BV4 INT, BD5 VARCHAR, BV5 INT, BD6 VARCHAR, BV6 INT, BD7 VARCHAR, " +
				"BV7 INT, BD8 VARCHAR, BV8 INT, BD9 VARCHAR, BV9 INT, BD10 VARCHAR, BV10 INT, " +
				"BD11 VARCHAR, BV11 INT, BD12 VARCHAR, BV12 INT, BD13 VARCHAR, BV13 INT, BD14 VARCHAR, " +
				"BV14 INT, BD15 VARCHAR, BV15 INT, BD16 VARCHAR, BV16 INT, BD17 VARCHAR, BV17 INT, " +
				"BD18 VARCHAR, BV18 INT, BD19 VARCHAR, BV19 INT, BD20 VARCHAR, BV20 INT, BD21 VARCHAR, " +
				"BV21 INT, BD22 VARCHAR, BV22 INT, BD23 VARCHAR, BV23 INT, BD24 VARCHAR, BV24 INT, " +
				"FT1 INT, FT2 INT, FT3 VARCHAR, FT4 VARCHAR);");
	}

	/**
	 * Also idempotent. It is called separately because a database may hold Profiles without this
	 * table.
	 */
	public static void makeSureExtraButtonTableExists(SQLiteDatabase db)
	{
		String extraButtonsTableName = "ExtraButtons";
		
		// Button numbering continues from Profiles at 25 and ends at 72, giving 48 label/value
		// pairs.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + extraButtonsTableName + " (DISKETTE VARCHAR, " +
				"BD25 VARCHAR, BV25 INT, BD26 VARCHAR, BV26 INT, BD27 VARCHAR, BV27 INT, BD28 VARCHAR, BV28 INT, " +
				"BD29 VARCHAR, BV29 INT, BD30 VARCHAR, BV30 INT, BD31 VARCHAR, BV31 INT, BD32 VARCHAR, BV32 INT, " +
				"BD33 VARCHAR, BV33 INT, BD34 VARCHAR, BV34 INT, BD35 VARCHAR, BV35 INT, BD36 VARCHAR, BV36 INT, " + 
				"BD37 VARCHAR, BV37 INT, BD38 VARCHAR, BV38 INT, BD39 VARCHAR, BV39 INT, BD40 VARCHAR, BV40 INT, " +
				"BD41 VARCHAR, BV41 INT, BD42 VARCHAR, BV42 INT, BD43 VARCHAR, BV43 INT, BD44 VARCHAR, BV44 INT, " +
				"BD45 VARCHAR, BV45 INT, BD46 VARCHAR, BV46 INT, BD47 VARCHAR, BV47 INT, BD48 VARCHAR, BV48 INT, " +
				"BD49 VARCHAR, BV49 INT, BD50 VARCHAR, BV50 INT, BD51 VARCHAR, BV51 INT, BD52 VARCHAR, BV52 INT, " +
				"BD53 VARCHAR, BV53 INT, BD54 VARCHAR, BV54 INT, BD55 VARCHAR, BV55 INT, BD56 VARCHAR, BV56 INT, " +
				"BD57 VARCHAR, BV57 INT, BD58 VARCHAR, BV58 INT, BD59 VARCHAR, BV59 INT, BD60 VARCHAR, BV60 INT, " +
				"BD61 VARCHAR, BV61 INT, BD62 VARCHAR, BV62 INT, BD63 VARCHAR, BV63 INT, BD64 VARCHAR, BV64 INT, " +
				"BD65 VARCHAR, BV65 INT, BD66 VARCHAR, BV66 INT, BD67 VARCHAR, BV67 INT, BD68 VARCHAR, BV68 INT, " +
				"BD69 VARCHAR, BV69 INT, BD70 VARCHAR, BV70 INT, BD71 VARCHAR, BV71 INT, " +
				"BD72 VARCHAR, BV72 INT);");

	}

}
