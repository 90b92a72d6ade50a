/*
 * Keeps synevels and their questions in SQLite as a ChainStore. Static methods act on a given
 * database: they add the two tables' schema, find or insert a synevel row and return an instance
 * bound to that database, list acknowledgement timestamps, match UIDs by filter bytes, or delete
 * rows. Instance methods work on the questions of the one synevel the instance holds, keyed by its
 * UID. A question is serialized through ChunkList, split into numbered chunk rows on write and
 * joined in chunk order on read.
 */
package app.masterdata.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.db.ImportEntry;
import app.files2.ByteChunker;
import app.synevel.Synevel;
import app.synevel.Question;
import app.store4.ChainStore;
import app.wire.ChunkList;
import app.wire.Frame;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SynevelDataAccess implements ChainStore {
	private final SQLiteDatabase database;
	private final Frame synevel;
	
	
	public SynevelDataAccess( SQLiteDatabase database, Synevel synevel ) {
		this.database=database;
		// The given Synevel is wrapped in a new Frame, so getSynevel returns that Frame rather
		// than the object passed in.
		this.synevel=new Frame( synevel );
	}
	
	
	@Override
	public Synevel getSynevel() throws Exception {
		return this.synevel;
	}
	
	
	public static void deleteSynevel( SQLiteDatabase db, int synevelUID ) throws Exception {
		// Removes the synevel row and all question chunk rows for the UID.
		String synevelUIDstring=String.valueOf( synevelUID );
		db.delete( "Synevel", "synevelUID = ?", new String[]{ synevelUIDstring } );
		db.delete( "Question", "synevelUID = ?", new String[]{ synevelUIDstring } );
	}
	
	
	public static void deleteAllMovelets( SQLiteDatabase db ) throws SQLException {
		// Clears both tables, so the questions of every synevel go with them.
		db.execSQL( "DELETE FROM Synevel" );
		db.execSQL( "DELETE FROM Question" );
	}
	
	
	public static SynevelDataAccess findSynevel( SQLiteDatabase db, int synevelUID ) throws Exception {
		// Returns null when no row has the UID. Column positions follow the Synevel schema: 1
		// synevelCount, 2 filterValue, 3 flag, 4 compressedData, 5 ackTimestamp.
		Cursor curRow=db.rawQuery( "SELECT * FROM Synevel WHERE synevelUID = ?", new String[]{ String.valueOf( synevelUID ) } );
		try {
			if( !curRow.moveToFirst() ) {
				return null;
			}
			
			short synevelCount=curRow.getShort( 1 );
			byte[] nameBytes=curRow.getBlob( 2 );
			// flag is read as a short and narrowed to a byte, matching the byte Frame takes.
			byte flag=(byte)curRow.getShort( 3 );
			byte[] testProcess=curRow.getBlob( 4 );
			long ackTimestamp=curRow.getLong( 5 );
			
			Frame synevel=new Frame( synevelUID, synevelCount, nameBytes, flag, testProcess, ackTimestamp );
			return new SynevelDataAccess( db, synevel );
		} finally {
			curRow.close();
		}
	}
	
	
	public static SynevelDataAccess insertSynevel( SQLiteDatabase db, Synevel synevel ) throws Exception {
		// Throws when the UID already exists, as synevelUID is the primary key. getKey is stored
		// as ackTimestamp.
		ContentValues values=new ContentValues();
		try {
			values.put( "synevelUID", synevel.getMuid() );
			values.put( "synevelCount", synevel.getMoveCount() );
			values.put( "filterValue", synevel.getNameBytes() );
			values.put( "flag", synevel.getFlag() );
			values.put( "compressedData", synevel.getData() );
			values.put( "ackTimestamp", synevel.getKey() );
			db.insertOrThrow( "Synevel", null, values );
			
			return new SynevelDataAccess( db, synevel );
		} finally {
			values.clear();
		}
	}
	
	
	@Override
	public void replaceQuestion( Question question ) throws Exception {
		// addQuestion already deletes all rows of the question number before writing, so replacing
		// and adding have the same effect.
		addQuestion( question );
	}
	
	
	/**
	 * Maps each synevel UID, as Integer, to its ackTimestamp, as Long; an empty table gives an
	 * empty map.
	 */
	public static Hashtable getAckTimestamps( SQLiteDatabase db ) throws Exception {
		Cursor c=db.rawQuery( "SELECT synevelUID, ackTimestamp FROM Synevel", null );
		
		Hashtable ackTimestamps=new Hashtable();
		
		try {
			while( c.moveToNext() ) {
				ackTimestamps.put( new Integer( c.getInt( 0 ) ), new Long( c.getLong( 1 ) ) );
			}
		} finally {
			c.close();
		}
		
		return ackTimestamps;
	}
	
	
	@Override
	public void updateAckTimestamp( int synevelUID, long timestamp ) throws Exception {
		ContentValues vals=new ContentValues();
		try {
			vals.put( "ackTimestamp", timestamp );
			String whereID=String.valueOf( synevelUID );
			// When no row has the UID the update changes nothing and no exception is raised.
			database.update( "Synevel", vals, "synevelUID = ?", new String[]{ whereID } );
		} finally {
			vals.clear();
		}
	}
	
	
	public static int[] findMatchingUids( SQLiteDatabase db, byte[] filter ) throws Exception {
		
		Cursor c=db.rawQuery( "SELECT synevelUID, filterValue FROM Synevel", null );
		
		List filteredUIDs=new ArrayList();
		
		// An empty filter matches every synevel. Otherwise a synevel matches when its stored
		// filterValue is empty or equal byte for byte.
		boolean isEmptyFilter=app.util.DataUtils.isEmptyBytes( filter );
		try {
			while( c.moveToNext() ) {
				if( isEmptyFilter ) {
					filteredUIDs.add( new Integer( c.getInt( 0 ) ) );
				} else {
					byte[] storedFilter=c.getBlob( 1 );
					if( app.util.DataUtils.isEmptyBytes( storedFilter ) || app.util.DataUtils.bytesEqual( storedFilter, filter ) ) {
						filteredUIDs.add( new Integer( c.getInt( 0 ) ) );
					}
				}
			}
			// UIDs are copied into the array in cursor order; no match gives an empty array.
			int[] synevelUIDs=new int[filteredUIDs.size()];
			for( int i=0; i < filteredUIDs.size(); i++ ) {
				synevelUIDs[i]=((Integer)filteredUIDs.get( i )).intValue();
			}
			return synevelUIDs;
		} finally {
			c.close();
		}
	}
	
	
	@Override
	public void modifySynevel( Synevel synevel ) throws Exception {
		// Only a Frame is accepted; getSynevel of any instance returns one.
		if( !(synevel instanceof Frame) ) {
			throw new RuntimeException( "SynevelDataaccessFileIO modifySynevel, synevel is not an instance of SynevelFileIO" );
		}
		
		ContentValues values=new ContentValues();
		try {
			// synevelUID and ackTimestamp are not written here, so the acknowledgement time set by
			// insertSynevel or updateAckTimestamp is kept.
			values.put( "synevelCount", synevel.getMoveCount() );
			values.put( "filterValue", synevel.getNameBytes() );
			values.put( "flag", synevel.getFlag() );
			values.put( "compressedData", synevel.getData() );
			String whereID=String.valueOf( synevel.getMuid() );
			database.update( "Synevel", values, "synevelUID = ?", new String[]{ whereID } );
		} finally {
			values.clear();
		}
	}
	
	
	@Override
	public void addQuestion( Question question ) throws Exception {
		String whereId=String.valueOf( synevel.getMuid() );
		short questionNumber=question.getQuestionNumber();
		// Removing every chunk row of this question first keeps insertOrThrow from hitting the key
		// of synevelUID, questionNum and dataChunkNum. It also drops extra chunk rows when the new
		// data needs fewer chunks than the old.
		database.delete( "Question", "synevelUID = ? AND " + "questionNum = ?", new String[]{ whereId, String.valueOf( questionNumber ) } );
		ChunkList chunkList=new ChunkList( question );
		ContentValues values=new ContentValues();
		// Stores the serialized bytes in rows numbered by dataChunkNum from 0. Only row 0 keeps
		// numAnswers and compressedData, which getQuestion reads from its first row.
		try {
			values.put( "synevelUID", synevel.getMuid() );
			values.put( "questionNum", chunkList.getQuestionNumber() );
			values.put( "numAnswers", chunkList.getCount() );
			values.put( "compressedData", chunkList.getCompressedData() );
			// Empty serialized bytes still produce one row, chunk 0, so getQuestion finds the
			// question.
			if( app.util.DataUtils.isEmptyBytes( chunkList.toBytes() ) ) {
				values.put( "data", chunkList.toBytes() );
				values.put( "dataChunkNum", (short)0 );
				database.insertOrThrow( "Question", null, values );
			} else {
				byte[][] chunks=ByteChunker.splitIntoChunks( chunkList.toBytes() );
				
				for( int i=0; i < chunks.length; i++ ) {
					// The removals hold for all later rows: with three chunks, row 0 has
					// numAnswers and compressedData, while rows 1 and 2 leave both columns null.
					if( i == 1 ) {
						values.remove( "numAnswers" );
						values.remove( "compressedData" ); // only the first chunk row carries
															// numAnswers and compressedData
					}
					byte[] chunk=chunks[i];
					// data and dataChunkNum are overwritten on each pass while synevelUID and
					// questionNum stay.
					values.put( "data", chunk );
					values.put( "dataChunkNum", (short)i );
					database.insertOrThrow( "Question", null, values );
				}
			}
		} finally {
			values.clear();
		}
	}
	
	
	@Override
	public Question getQuestion( short questionNumber ) throws Exception {
		// Ordering by dataChunkNum makes the joined bytes follow the order the chunks were written
		// in; no rows gives null.
		Cursor c=database.rawQuery( "SELECT * FROM Question where synevelUID = ? AND questionNum = ? ORDER BY dataChunkNum", new String[]{ String.valueOf( synevel.getMuid() ), String.valueOf( questionNumber ) } );
		ByteArrayOutputStream os=new ByteArrayOutputStream();
		byte[] compressedData;
		try {
			if( !c.moveToFirst() ) {
				return null;
			}

			// In the Question schema, column 2 is numAnswers and column 5 is compressedData. Both
			// are taken from the first row, chunk 0, the only one holding them.
			int numAnswers=c.getInt( 2 );
			compressedData=c.getBlob( 5 );

			// Appends column 3, data, of every row, e.g. chunks of 3, 3 and 1 bytes give 7 bytes.
			while( !c.isAfterLast() ) {
				byte[] chunk=c.getBlob( 3 );
				os.write( chunk );
				c.moveToNext();
			}
			return new ChunkList( questionNumber, numAnswers, os.toByteArray(), compressedData );
		} finally {
			c.close();
			os.close();
		}
	}
	
	
	public static void defineTables( List<ImportEntry> tables ) {
		tables.add( new ImportEntry( "Synevel", "CREATE TABLE IF NOT EXISTS Synevel (synevelUID INTEGER PRIMARY KEY, synevelCount INTEGER, filterValue BLOB, flag INTEGER, compressedData BLOB, ackTimestamp INTEGER)" ) );
		// The three-column primary key lets one question span several rows, one per chunk.
		tables.add( new ImportEntry( "Question", "CREATE TABLE IF NOT EXISTS Question (synevelUID INTEGER, questionNum INTEGER, numAnswers INTEGER, data BLOB, dataChunkNum INTEGER, compressedData BLOB, PRIMARY KEY(synevelUID, questionNum, dataChunkNum))" ) );
		
	}
	
	/**
	 * Does nothing, so the database passed in stays open for its owner to close.
	 */
	@Override
	public void close() throws Exception {
	}
}
