/*
 * Sets up a DatabaseHelper whose base name holds the version and whose tables come from
 * SynevelNotificationAccess unless a list is passed; e.g. version 17 opens a file named
 * data_V17MN, apart from data_V16MN of the default constructor.
 */
package app.masterdata.db;

import android.content.Context;

import app.db.ImportEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper for the synevel notification database; the database name carries its version.
 */
public class SynevelDatabaseHelper extends DatabaseHelper{

    public SynevelDatabaseHelper(Context context) {
    	super(context,"data_V16","MN",defaultTables(),16);
    }
    
    private static ArrayList<ImportEntry> defaultTables() {
        ArrayList<ImportEntry> tables=new ArrayList<ImportEntry>();
        SynevelNotificationAccess.defineTable( tables );
        return tables;
    }

    public SynevelDatabaseHelper( Context context, List<ImportEntry> tables, int version ) {
        super( context,"data_V" + version, "MN", tables, version);

    }

}
