/*
 * Saves and restores an emulator session in a state file under the sdcard's candyapple/savedstate
 * folder. saveState appends these sections in order: text lines for button labels, input profile
 * strings and diskette names, then a block of ints, then the raw bytes of each loaded diskette,
 * then the screen pixels. loadState jumps to a fixed offset and reads the same sections in the
 * same order, passing diskette bytes back through the native calls, then copies the restored disk
 * paths and button layout into shared preferences. Saves aimed at the autoSave0 name first move
 * the existing auto-save files up one slot through shiftAutoSaveFiles.
 */
package com.mibetro.candyapple;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class State {
	/**
	 * Moves the auto-save files up one slot (0 to 1, and so on up to 4 to 5) and deletes the file
	 * in slot 5. It returns the path the new save should use, which is the default autoSave1.state
	 * path when no autoSave0 file is found.
	 */
	public static String shiftAutoSaveFiles( ){
		String filename;		
		List<String> directoryEntries = new ArrayList<String>( );
		// Collects every regular file whose path contains "autoSave" so the slots can each move up
		// by one. listFiles() returns null if the directory is missing or unreadable; that counts
		// as no files.
		File stateDirectory = new File( CandyAppleMain.sdcardPathPrefix + "/candyapple/savedstate" );
		File[] files = stateDirectory.listFiles( );
		if( files == null ) { files = new File[ 0 ]; }
		directoryEntries.clear( );
		for( File file : files ){
        	if( file.isDirectory( ) ){
		        continue;
		    }
        	// Only paths containing autoSave are taken, so other state files in the folder are
        	// never renamed.
        	if( file.getAbsolutePath( ).contains( "autoSave" ) ) {
        		directoryEntries.add( file.getAbsolutePath( ) );
        	}
		}
		// Reverse order handles the highest slot first. autoSave5 is deleted before 4 is renamed
		// onto it, and 4 moves before 3 lands on its name. In ascending order, a file would be
		// moved onto a slot whose own file had not yet moved on.
		Collections.sort( directoryEntries, Collections.reverseOrder( ) );
		filename = CandyAppleMain.sdcardPathPrefix + "/candyapple/savedstate/autoSave1.state";
		for( int entry = 0; entry < directoryEntries.size( ); entry++ ){
			File tempfile = new File( directoryEntries.get( entry ) );			
			// This test uses contains rather than the full-prefix test of the branches below, so
			// any listed path holding autoSave5 is deleted.
			if( directoryEntries.get( entry ).contains( "autoSave5" ) ) {
				tempfile.delete( );
		    }
			if( directoryEntries.get( entry ).startsWith( CandyAppleMain.sdcardPathPrefix + "/candyapple/savedstate/autoSave4" ) ){
				// The 9-character slot name is cut out and the rest of the path is kept, so
				// ".../autoSave4.state" keeps ".state" and becomes ".../autoSave5.state".
				int index = directoryEntries.get( entry ).indexOf( "autoSave4" );
				File tempfileNew = new File( CandyAppleMain.sdcardPathPrefix + "/candyapple/savedstate/autoSave5" + directoryEntries.get( entry ).substring( index + 9 ) );
				tempfile.renameTo( tempfileNew );				
			}
			if( directoryEntries.get( entry ).startsWith( CandyAppleMain.sdcardPathPrefix + "/candyapple/savedstate/autoSave3" ) ){
				int index = directoryEntries.get( entry ).indexOf( "autoSave3" );
				File tempfileNew = new File( CandyAppleMain.sdcardPathPrefix + "/candyapple/savedstate/autoSave4" + directoryEntries.get( entry ).substring( index + 9 ) );
				tempfile.renameTo( tempfileNew );				
			}
			if( directoryEntries.get( entry ).startsWith( CandyAppleMain.sdcardPathPrefix + "/candyapple/savedstate/autoSave2" ) ){
				int index = directoryEntries.get( entry ).indexOf( "autoSave2" );
				File tempfileNew = new File( CandyAppleMain.sdcardPathPrefix + "/candyapple/savedstate/autoSave3" + directoryEntries.get( entry ).substring( index + 9 ) );
				tempfile.renameTo( tempfileNew );				
			}
			if( directoryEntries.get( entry ).startsWith( CandyAppleMain.sdcardPathPrefix + "/candyapple/savedstate/autoSave1" ) ){
				int index = directoryEntries.get( entry ).indexOf( "autoSave1" );
				File tempfileNew = new File( CandyAppleMain.sdcardPathPrefix + "/candyapple/savedstate/autoSave2" + directoryEntries.get( entry ).substring( index + 9 ) );
				tempfile.renameTo( tempfileNew );				
			}
			if( directoryEntries.get( entry ).startsWith( CandyAppleMain.sdcardPathPrefix + "/candyapple/savedstate/autoSave0" ) ){
				int index = directoryEntries.get( entry ).indexOf( "autoSave0" );
				File tempfileNew = new File( CandyAppleMain.sdcardPathPrefix + "/candyapple/savedstate/autoSave1" + directoryEntries.get( entry ).substring( index + 9 ) );
				tempfile.renameTo( tempfileNew );
				// Only the autoSave0 branch changes the result. For example, autoSave0.state gives
				// ".../autoSave1.state", the name of the file just moved out of slot 0.
				filename = CandyAppleMain.sdcardPathPrefix + "/candyapple/savedstate/autoSave1" + directoryEntries.get( entry ).substring( index + 9 );
			}
		}
		return filename;
	}
	
	/**
	 * Each failed step sets savedOK to false, and the method carries on with the remaining steps.
	 * When wantToast is set, a toast then reports success or failure. The text, channel and byte
	 * writes all go through one file position, so the sections land in the order loadState reads
	 * them.
	 */
	public static void saveState( String filename, Activity mainActivity, CandyAppleMain cam, CAView cav, boolean wantToast ){
		boolean savedOK = true;
		// A request for slot 0 is redirected to the name shiftAutoSaveFiles returns after rotating
		// the older saves.
		if( filename.startsWith( CandyAppleMain.sdcardPathPrefix + "/candyapple/savedstate/autoSave0" ) ){
			filename = shiftAutoSaveFiles( );
		}
		FileOutputStream file = null;
		PrintStream p = null;
		FileChannel fileChannel = null;
		try {
			// The true argument opens in append mode, so this save follows the core's part that
			// jniSaveState has just written to the file.
			file = new FileOutputStream( filename, true );
			// PrintStream writes the text lines and fileChannel writes the binary blocks; both
			// share the one FileOutputStream and its position.
			p = new PrintStream( file );
			fileChannel = file.getChannel();
		} catch ( Exception e ){
			// A file that cannot be opened leaves the streams null; each write below then fails
			// in its try, and the failure toast is shown.
			savedOK = false;
		}
		// 340 bytes hold 85 ints: 2 drives × (read-write flag, size) = 4, plus 72 button values,
		// plus 5 d-pad mappings and 4 joystick values.
		ByteBuffer buf = ByteBuffer.allocate( 340 );
		int foo;
		try {
			for ( foo = 0; foo < 72; foo++ ) {
				// Arrow labels are written as ASCII tokens such as &%up, and loadState turns them
				// back into the arrow characters. A label containing a newline comes out as two
				// lines, which loadState rejoins by its prefix.
				if( cam.buttonDisplay[ foo ].equals( "\u2191" ) ) { p.println( "&%up"); }
				else if( cam.buttonDisplay[ foo ].equals( "\u2193" ) ) { p.println( "&%down"); }
				else if( cam.buttonDisplay[ foo ].equals( "\u2190" ) ) { p.println( "&%left"); }
				else if( cam.buttonDisplay[ foo ].equals( "\u2192" ) ) { p.println( "&%right"); }
				else { p.println( cam.buttonDisplay[ foo ] ); }
			}
			// The profile text containing arrow characters is stored as the token &%AZLR, which
			// loadState maps back.
			if( cam.mCAThread.inputProfileStringL1.equals( "A, Z, \u2190, \u2192" ) ){
				p.println( "&%AZLR" );
			} else {
				p.println( cam.mCAThread.inputProfileStringL1 );
			}
			p.println( cam.mCAThread.inputProfileStringL2 );
			if( cav.inputProfileStringLong.equals( "A, Z, \u2190, \u2192 and Space" ) ){
				p.println( "&%AZLRLong" );
			} else {
				p.println( cav.inputProfileStringLong );
			}
			// Each drive gets three lines: display name, full path and compressed filename. A
			// display name of "no diskette" marks an empty drive on both save and load.
			for ( foo = 0; foo < 2; foo++ ) {
				p.println( cav.diskette[ foo ] );
				p.println( cav.disketteFullPath[ foo ] );
				p.println( cav.disketteCompressedFilename[ foo ] );
			}
		} catch ( Exception e ){
			savedOK = false;
		}
		for ( foo = 0; foo < 2; foo++ ) {
			// Read-write is stored as 1 or 0, and loadState treats only 1 as true.
			if( cav.disketteReadWrite[ foo ] ) { buf.putInt( 1 ); }
			else { buf.putInt( 0 ); }
			buf.putInt( cav.disketteSize[ foo ] );
		}		
		for ( foo = 0; foo < 72; foo++ ) {
			buf.putInt( cam.buttonAppleValue[ foo ] );
		}
		buf.putInt( cam.mCAThread.dpadUpMapped );
		buf.putInt( cam.mCAThread.dpadDownMapped );
		buf.putInt( cam.mCAThread.dpadLeftMapped );
		buf.putInt( cam.mCAThread.dpadRightMapped );
		buf.putInt( cam.mCAThread.dpadCentreMapped );
		buf.putInt( cav.joy0Button );
		buf.putInt( cav.joy1Button );
		buf.putInt( cav.joy0Pos );
		buf.putInt( cav.joy1Pos );
		// flip sets the limit to the 340 bytes just put, so the channel write sends exactly the
		// block.
		buf.flip();
		try {
			fileChannel.write( buf );
		} catch ( Exception e ) {
			savedOK = false;
		}		
		// For each drive whose name is not "no diskette", jnisavediskette gets this direct buffer,
		// the drive number 1 or 2 and the size. The first disketteSize bytes are then copied out
		// to the file. An empty drive writes nothing, and loadState skips it the same way.
		ByteBuffer diskette = ByteBuffer.allocateDirect( 232960 );
		byte[] tempdiskette = new byte[ 232960 ];
		for( int drive = 1; drive < 3; drive++ ){
			if( !cav.diskette[ drive - 1 ].equals( "no diskette" ) ) {
				// clear resets the buffer position to 0, so get reads from the start for the
				// second drive as well.
				diskette.clear();
				jnisavediskette( diskette, drive, cav.disketteSize[ drive - 1 ] );
				diskette.get( tempdiskette, 0, cav.disketteSize[ drive - 1 ] );
				try {
					// file.write and the channel share one position, so these bytes follow the int
					// block.
					file.write( tempdiskette, 0, cav.disketteSize[ drive - 1 ] );
				} catch( Exception e ){
					savedOK = false;
				}
			}
		}
		// 280 × 384 = 107520 pixels at one int each, 430080 bytes; loadState reads this section
		// only when the version is 3 or more.
		ByteBuffer screenBuffer = ByteBuffer.allocateDirect( 280 * 384 * 4 );
		for( foo = 0; foo < 280 * 384; foo++ ){
			screenBuffer.putInt( cav.displayImageBuffer[ foo ] );
		}
		screenBuffer.flip();
		try {
			fileChannel.write( screenBuffer );
		} catch ( Exception e ) {
			savedOK = false;
		}
		try {
			p.close( );
			file.close( );
		} catch ( Exception e ) {
			savedOK = false;
		}
		// The two branches differ only in the message text. Both use the large layout when goBig
		// is set.
		if( wantToast ){
			if( savedOK ) {
				LayoutInflater inflater = mainActivity.getLayoutInflater();
				View layout;
				if( CandyAppleMain.goBig ){
					layout = inflater.inflate(R.layout.custom_toastlarge,
						(ViewGroup) mainActivity.findViewById(R.id.toast_root));
				} else {
					layout = inflater.inflate(R.layout.custom_toast,
						(ViewGroup) mainActivity.findViewById(R.id.toast_root));
				}
				ImageView image = (ImageView) layout.findViewById(R.id.toast_image);
				image.setImageResource(R.drawable.texas100);
				TextView text = (TextView) layout.findViewById(R.id.toast_text);
				text.setText("The Apple state was saved successfully.");
				text.setTypeface( cam.a2Typeface ); 

				Toast toast = new Toast(mainActivity.getApplicationContext());
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.setView(layout);
				toast.show();
			} else {
				LayoutInflater inflater = mainActivity.getLayoutInflater();
				View layout;
				if( CandyAppleMain.goBig ){
					layout = inflater.inflate(R.layout.custom_toastlarge,
						(ViewGroup) mainActivity.findViewById(R.id.toast_root));
				} else {
					layout = inflater.inflate(R.layout.custom_toast,
						(ViewGroup) mainActivity.findViewById(R.id.toast_root));
				}
				ImageView image = (ImageView) layout.findViewById(R.id.toast_image);
				image.setImageResource(R.drawable.texas100);
				TextView text = (TextView) layout.findViewById(R.id.toast_text);
				text.setText("There was a problem saving the Apple state.");
				text.setTypeface( cam.a2Typeface ); 

				Toast toast = new Toast(mainActivity.getApplicationContext());
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.setView(layout);
				toast.show();
			}
		}
	}
	
	/**
	 * Restores state from filename and returns at once if the file cannot be opened. Most read
	 * failures are caught and ignored, so the fields keep whatever was read before the failure.
	 */
	public static void loadState( String filename, CandyAppleMain cam, CAView cav ){
		FileInputStream file = null;
		DataInputStream in = null;
		try{
			file = new FileInputStream( filename );
			in = new DataInputStream( file );
		} catch ( Exception e ) {
			return;
		}		
		FileChannel fileChannel = file.getChannel();
		ByteBuffer versionbuf = ByteBuffer.allocate( 4 );
		// the format version is stored at byte offset 4
		try{
			// The channel and the DataInputStream share the file's position, so moving the channel
			// to 161968 makes the readLine calls below start there.
			fileChannel.position( 4 );
			fileChannel.read( versionbuf );
			fileChannel.position ( 161968 );
		} catch ( Exception e ) {
		}
		versionbuf.flip();
		int version = versionbuf.getInt();
		int foo;
		// Version 1 files use a layout that holds only 24 button slots. Any other version uses the
		// full 72-slot layout, and version 3 or more also carries a screen section.
		if( version == 1 ) {
			// 148 bytes = 37 ints: 4 drive values, 24 button values, and 9 d-pad and joystick
			// values.
			ByteBuffer buf = ByteBuffer.allocate( 148 );
			try {
				// Version 1 stores only slots 0–11 and 36–47, so every slot is blanked first and
				// the rest stay empty.
				for ( foo = 0; foo < 72; foo++ ) {
					cam.buttonDisplay[ foo ] = "";
				}
				for ( foo = 0; foo < 12; foo++ ) {
					cam.buttonDisplay[ foo ] = in.readLine();
					if( cam.buttonDisplay[ foo ].equals( "&%up" ) ) { cam.buttonDisplay[ foo ] = "\u2191"; }
					if( cam.buttonDisplay[ foo ].equals( "&%down" ) ) { cam.buttonDisplay[ foo ] = "\u2193"; }
					if( cam.buttonDisplay[ foo ].equals( "&%left" ) ) { cam.buttonDisplay[ foo ] = "\u2190"; }
					if( cam.buttonDisplay[ foo ].equals( "&%right" ) ) { cam.buttonDisplay[ foo ] = "\u2192"; }
					// A label with one of these prefixes was written with an embedded newline and
					// spans two lines, so the next line is read and joined back with "\n".
					if( ( cam.buttonDisplay[ foo ].startsWith( "Both" ) ) || ( cam.buttonDisplay[ foo ].startsWith( "Ctrl" ) )
							|| ( cam.buttonDisplay[ foo ].startsWith( "Full" ) ) || ( cam.buttonDisplay[ foo ].startsWith( "Rel" ) ) ||
							( cam.buttonDisplay[ foo ].startsWith( "Btn" ) ) || ( cam.buttonDisplay[ foo ].startsWith( "JS" ) )
							|| ( cam.buttonDisplay[ foo ].startsWith( "Half" ) ) ) {
						cam.buttonDisplay[ foo ] = cam.buttonDisplay[ foo ] + "\n" + in.readLine();
					} 
				}
				for ( foo = 36; foo < 48; foo++ ) {
					cam.buttonDisplay[ foo ] = in.readLine();
					if( cam.buttonDisplay[ foo ].equals( "&%up" ) ) { cam.buttonDisplay[ foo ] = "\u2191"; }
					if( cam.buttonDisplay[ foo ].equals( "&%down" ) ) { cam.buttonDisplay[ foo ] = "\u2193"; }
					if( cam.buttonDisplay[ foo ].equals( "&%left" ) ) { cam.buttonDisplay[ foo ] = "\u2190"; }
					if( cam.buttonDisplay[ foo ].equals( "&%right" ) ) { cam.buttonDisplay[ foo ] = "\u2192"; }
					if( ( cam.buttonDisplay[ foo ].startsWith( "Both" ) ) || ( cam.buttonDisplay[ foo ].startsWith( "Ctrl" ) )
							|| ( cam.buttonDisplay[ foo ].startsWith( "Full" ) ) || ( cam.buttonDisplay[ foo ].startsWith( "Rel" ) ) ||
							( cam.buttonDisplay[ foo ].startsWith( "Btn" ) ) || ( cam.buttonDisplay[ foo ].startsWith( "JS" ) )
							|| ( cam.buttonDisplay[ foo ].startsWith( "Half" ) ) ) {
						cam.buttonDisplay[ foo ] = cam.buttonDisplay[ foo ] + "\n" + in.readLine();
					} 
				}	
				cam.mCAThread.inputProfileStringL1 = in.readLine();
				if( cam.mCAThread.inputProfileStringL1.equals( "&%AZLR" ) ){
					cam.mCAThread.inputProfileStringL1 = "A, Z, \u2190, \u2192";
				}
				cam.mCAThread.inputProfileStringL2 = in.readLine();
				cav.inputProfileStringLong = in.readLine();
				if( cav.inputProfileStringLong.equals( "&%AZLRLong" ) ){
					cav.inputProfileStringLong = "A, Z, \u2190, \u2192 and Space";
				}
				for ( foo = 0; foo < 2; foo++ ) {
					cav.diskette[ foo ] = in.readLine();
					cav.disketteFullPath[ foo ] = in.readLine();
					cav.disketteCompressedFilename[ foo ] = in.readLine();
				}
			} catch ( Exception e ) {
			}
			try {
				// DataInputStream keeps no buffer of its own and readLine takes bytes one at a
				// time. The shared position therefore sits just past the text, and this read picks
				// up the int block.
				fileChannel.read( buf );
			} catch ( Exception e ) {
			}
			buf.flip();
			int tempInt = 0;
			for ( foo = 0; foo < 2; foo++ ) {
				tempInt = buf.getInt();
				if( tempInt == 1 ) { cav.disketteReadWrite[ foo ] = true; }
				else { cav.disketteReadWrite[ foo ] = false; }
				cav.disketteSize[ foo ] = buf.getInt();
			}
			for ( foo = 0; foo < 72; foo++ ) {
				// -1 marks an unused slot; the visibility code below hides the button for any such
				// slot.
				cam.buttonAppleValue[ foo ] = -1;
			}		
			for ( foo = 0; foo < 12; foo++ ) {
				cam.buttonAppleValue[ foo ] = buf.getInt();
			}
			for ( foo = 36; foo < 48; foo++ ) {
				cam.buttonAppleValue[ foo ] = buf.getInt();
			}		

			cam.mCAThread.dpadUpMapped = buf.getInt();
			cam.mCAThread.dpadDownMapped = buf.getInt();
			cam.mCAThread.dpadLeftMapped = buf.getInt();
			cam.mCAThread.dpadRightMapped = buf.getInt();
			cam.mCAThread.dpadCentreMapped = buf.getInt();
			cav.joy0Button = buf.getInt();
			cav.joy1Button = buf.getInt();
			cav.joy0Pos = buf.getInt();
			cav.joy1Pos = buf.getInt();
		} else {
			// This is the same 340-byte block of 85 ints that saveState writes.
			ByteBuffer buf = ByteBuffer.allocate( 340 );
			try {
				for ( foo = 0; foo < 72; foo++ ) {
					cam.buttonDisplay[ foo ] = in.readLine();
					if( cam.buttonDisplay[ foo ].equals( "&%up" ) ) { cam.buttonDisplay[ foo ] = "\u2191"; }
					if( cam.buttonDisplay[ foo ].equals( "&%down" ) ) { cam.buttonDisplay[ foo ] = "\u2193"; }
					if( cam.buttonDisplay[ foo ].equals( "&%left" ) ) { cam.buttonDisplay[ foo ] = "\u2190"; }
					if( cam.buttonDisplay[ foo ].equals( "&%right" ) ) { cam.buttonDisplay[ foo ] = "\u2192"; }
					if( ( cam.buttonDisplay[ foo ].startsWith( "Both" ) ) || ( cam.buttonDisplay[ foo ].startsWith( "Ctrl" ) )
							|| ( cam.buttonDisplay[ foo ].startsWith( "Full" ) ) || ( cam.buttonDisplay[ foo ].startsWith( "Rel" ) ) ||
							( cam.buttonDisplay[ foo ].startsWith( "Btn" ) ) || ( cam.buttonDisplay[ foo ].startsWith( "JS" ) )
							|| ( cam.buttonDisplay[ foo ].startsWith( "Half" ) ) ) {
						cam.buttonDisplay[ foo ] = cam.buttonDisplay[ foo ] + "\n" + in.readLine();
					} 
				}	
				cam.mCAThread.inputProfileStringL1 = in.readLine();
				if( cam.mCAThread.inputProfileStringL1.equals( "&%AZLR" ) ){
					cam.mCAThread.inputProfileStringL1 = "A, Z, \u2190, \u2192";
				}
				cam.mCAThread.inputProfileStringL2 = in.readLine();
				cav.inputProfileStringLong = in.readLine();
				if( cav.inputProfileStringLong.equals( "&%AZLRLong" ) ){
					cav.inputProfileStringLong = "A, Z, \u2190, \u2192 and Space";
				}
				for ( foo = 0; foo < 2; foo++ ) {
					cav.diskette[ foo ] = in.readLine();
					cav.disketteFullPath[ foo ] = in.readLine();
					cav.disketteCompressedFilename[ foo ] = in.readLine();
				}
			} catch ( Exception e ) {
			}
			try {
				fileChannel.read( buf );
			} catch ( Exception e ) {
			}
			buf.flip();
			int tempInt = 0;
			for ( foo = 0; foo < 2; foo++ ) {
				tempInt = buf.getInt();
				if( tempInt == 1 ) { cav.disketteReadWrite[ foo ] = true; }
				else { cav.disketteReadWrite[ foo ] = false; }
				cav.disketteSize[ foo ] = buf.getInt();
			}
			for ( foo = 0; foo < 72; foo++ ) {
				cam.buttonAppleValue[ foo ] = buf.getInt();
			}
		
			cam.mCAThread.dpadUpMapped = buf.getInt();
			cam.mCAThread.dpadDownMapped = buf.getInt();
			cam.mCAThread.dpadLeftMapped = buf.getInt();
			cam.mCAThread.dpadRightMapped = buf.getInt();
			cam.mCAThread.dpadCentreMapped = buf.getInt();
			cav.joy0Button = buf.getInt();
			cav.joy1Button = buf.getInt();
			cav.joy0Pos = buf.getInt();
			cav.joy1Pos = buf.getInt();
		}
		// In portrait the 36 on-screen buttons show slots 0–35. In landscape they show slots
		// 36–71.
		if( CandyAppleMain.runningOrientation == CandyAppleMain.portrait ) {
			for( int i = 0; i < 36; i++ ){
				cam.button[ i ].setText( cam.buttonDisplay[ i ] );
				// A slot value of -1 makes the button invisible; any other value shows it.
				if( cam.buttonAppleValue[ i ] == -1 ) { cam.button[ i ].setVisibility( View.INVISIBLE ); }
				else { cam.button[ i ].setVisibility( View.VISIBLE ); }
			}
		} else {
			for( int i = 0; i < 36; i++ ){
				cam.button[ i ].setText( cam.buttonDisplay[ i + 36 ] );
				if( cam.buttonAppleValue[ i + 36 ] == -1 ) { cam.button[ i ].setVisibility( View.INVISIBLE ); }
				else { cam.button[ i ].setVisibility( View.VISIBLE ); }
			}
		}
		ByteBuffer diskette = ByteBuffer.allocateDirect( 232960 );
		byte[] tempdiskette = new byte[ 232960 ];
		for( int drive = 1; drive < 3; drive++ ){
			if( !cav.diskette[ drive - 1 ].equals( "no diskette" ) ) {
				// The size must lie between 0 and 232960, the array's length, to be copied. Any
				// other size is reset to 0, and that drive's bytes are not read.
				if( cav.disketteSize[ drive - 1 ] < 0 || cav.disketteSize[ drive - 1 ] > tempdiskette.length ){
					cav.disketteSize[ drive - 1 ] = 0;
					continue;
				}
				diskette.clear();
				try {
					// Reading continues from the shared position after the int block, in the drive
					// order saveState used.
					file.read( tempdiskette, 0, cav.disketteSize[ drive - 1 ] );
				} catch( Exception e ){
				}
				diskette.put( tempdiskette, 0, cav.disketteSize[ drive - 1 ] );
				// The direct buffer goes to the native call with drive number 1 or 2 and the byte
				// count.
				jniloaddiskettebytes( diskette, drive, cav.disketteSize[ drive - 1 ] );
			}
		}
		
		// The restored disk paths, friendly names, read-write flags and all 72 button slots are
		// written to preferences. Button keys end in the slot number, such as buttonapplevalue_5.
		SharedPreferences.Editor prefs = cam.getActivity().getSharedPreferences( "com.mibetro.cAndyApple", Context.MODE_PRIVATE ).edit();
		String returnFriendly = DataBase.readFriendlyDisketteNameFromDB( cav.disketteFullPath[0] );
		// "marlowquin" is what the lookup returns when there is no friendly name. In that case the
		// full path is used as the display name.
		if( returnFriendly.equals( "marlowquin" ) ){
			returnFriendly = cav.disketteFullPath[0];
		}
		prefs.putString( "diskette1_", cav.disketteFullPath[0] );
		prefs.putString( "friendlydiskette1_", returnFriendly );
		prefs.putBoolean( "d1rw_", cav.disketteReadWrite[0] );
		returnFriendly = DataBase.readFriendlyDisketteNameFromDB( cav.disketteFullPath[1] );
		if( returnFriendly.equals( "marlowquin" ) ){
			returnFriendly = cav.disketteFullPath[1];
		}
		prefs.putString( "diskette2_", cav.disketteFullPath[1] );
		prefs.putString( "friendlydiskette2_", returnFriendly );
		prefs.putBoolean( "d2rw_", cav.disketteReadWrite[1] );
		for( int button = 0; button < 72; button++ ) {
			prefs.putInt( "buttonapplevalue_" + button, cam.buttonAppleValue[ button ] );
		}
		for( int button = 0; button < 72; button++ ) {
			prefs.putString( "buttondisplay_" + button, cam.buttonDisplay[ button ] );
		}
		Prefs.SPCommit( prefs, cam.getActivity() );
		
		// The screen section follows the diskette bytes and is read only when the version is 3 or
		// more.
		if( version >= 3 ){
			ByteBuffer screenBuffer = ByteBuffer.allocateDirect( 280 * 384 * 4 );
			byte[] tempScreen = new byte[ 280 * 384 * 4 ];
			try {
				file.read( tempScreen, 0, 280 * 384 * 4 );
			} catch( Exception e ){
			}
			// The whole 430080-byte array is copied in even if read returned fewer bytes. Any
			// pixels not read come out as zero from the freshly allocated array.
			screenBuffer.put( tempScreen, 0, 280 * 384 * 4 );
			screenBuffer.flip();
			for ( foo = 0; foo < 280 * 384; foo++ ){
				try {
					cav.displayImageBuffer[ foo ] = screenBuffer.getInt();
				} catch( Exception e ){
					break;
				}
			}
		}
		try {
			file.close( );
		} catch ( Exception e ) {
		}
	}
	
	/**
	 * Native entry points. The loops above pass drive as 1 or 2, and size as the number of bytes
	 * to transfer.
	 */
	public static native void jniloaddiskettebytes( ByteBuffer diskette, int drive, int size );
	public static native void jnisavediskette( ByteBuffer diskette, int drive, int size );
	
	static {
		// The library is loaded when the class is first initialised, so the native methods are
		// bound before either is called.
		System.loadLibrary( "candyapple-main" );
	}

}
