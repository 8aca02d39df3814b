/*
 * Opens and caches two SQLite databases: a bus-information database copied from a bundled raw
 * file, and a preference database built by running a bundled SQL script and then seeding rows.
 * Both public getters go through getDatabase, which creates the file when it is missing and
 * handles a version mismatch by recopying or migrating. For the copied database it also recopies
 * when an integrity callback rejects the stored file. The cached handles are static, and the
 * public methods that use them are synchronized. replaceBusInfoDatabase closes the cached bus
 * handle, so the next getBusInfoDatabase call reopens and rechecks the swapped-in file.
 */
package com.lorvavex.mybuskaki.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.ThemeManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Random;

public final class DBHelper {
	
	/**
	 * Get bus database, eventually copy if not existed.
	 * 
	 * @param context The context.
	 * @return The database.
	 */
	public static synchronized SQLiteDatabase getBusInfoDatabase(final Context context) {
		// Opened once and reused: later calls return the cached handle without rechecking, until
		// replaceBusInfoDatabase clears it.
		if (BusDB == null) {
			// Copy mode with no version handler. The integrity callback runs only when the stored
			// file already has the expected version.
			BusDB = getDatabase(context,
					context.getString(R.string.db_name_bus_info),
					Integer.parseInt(context.getString(R.string.db_version_bus_info)),
					CREATE_MODE_COPY_DB_FILE,
					R.raw.bus_info,
                    null,
					new DataIntegrityHandler() {
						@Override
						public boolean checkIntegrity(final SQLiteDatabase oldDatabase) {
							boolean ok = false;
							Cursor cursor = null;
							try {
								// A missing db_info table throws and an empty result skips the
								// check; both leave ok false, so the file is replaced with the
								// bundled copy.
								cursor = oldDatabase.rawQuery("select db_date from db_info limit 1", null);
								if (cursor.moveToNext()) {
                                    // db_date holds milliseconds since the epoch.
                                    final Date dbDate = new Date(cursor.getLong(0));
                                    final Date programDate = CalendarHelper.parseDate(context.getString(R.string.bus_info_db_date));
									// Uses the public rule, so this open-time check and any other
									// caller of isBusInfoDatabaseUpToDate judge freshness the same
									// way.
									ok = isBusInfoDatabaseUpToDate(context, oldDatabase.getVersion(), dbDate);
									Logger.debug("#: checking database date %s (%s) against program version %s (%s): okay: %s",
                                            dbDate, dbDate.getTime(), programDate, programDate.getTime(), ok);
								}
							} catch (Exception e) {
								Logger.error("#: error checking database integrity: %s", e.getMessage());
							} finally {
								try {
									if (cursor != null) {
										cursor.close();
									}
								} catch (Exception e) {
									Logger.error("#: error checking database integrity: %s", e.getMessage());
								}
							}
							return ok;
						}
					},
					null
					);
		}
		return BusDB;
	}

    /**
     * Check if database is up to date.
     * @param context The context.
     * @param version Database version.
     * @param date Database date.
     * @return Whether database is up to date.
     */
    public static boolean isBusInfoDatabaseUpToDate(final Context context, final int version, final Date date) {
        // Compares against the version and date resources built into the app.
        boolean ok = false;

        // check database version and date against program version
        try {
            final int dbVersion = Integer.parseInt(context.getString(R.string.db_version_bus_info));
            final Date dbDate = CalendarHelper.parseDate(context.getString(R.string.bus_info_db_date));
            // Up to date means exactly the expected version and a date no earlier than the bundled
            // date. A newer date passes; an older date or a different version fails.
            ok = (dbVersion == version && date.getTime() >= dbDate.getTime());
        } catch (Exception e) {
            // ignore
        }
        // Any exception above leaves false, for example a null date from an unparseable resource
        // or a null date argument.
        return ok;
    }
	
	/**
	 * Get preference database, eventually copy if not existed.
	 * 
	 * @param context The context.
	 * @return The database.
	 */
	public static synchronized SQLiteDatabase getPreferenceDatabase(final Context context) {
		// Cached the same way as the bus database. The create listener below runs only when the
		// file did not exist and was built from the script.
		if (PrefDB == null) {
			PrefDB = getDatabase(context,
					context.getString(R.string.db_name_pref),
					Integer.parseInt(context.getString(R.string.db_version_pref)),
					CREATE_MODE_EXECUTE_SCRIPT,
					R.raw.create_pref_db,
					null,
					null,
					database -> {
                        try {
                            // Seeds two journeys with fixed ids, titled from string resources in
                            // the current locale.
                            database.execSQL("insert into journey (id,title,data) values ('00000000-0000-0000-0000-000000000001',?,null)", new String[]{context.getString(R.string.title_going_home)});
                            database.execSQL("insert into journey (id,title,data) values ('00000000-0000-0000-0000-000000000002',?,null)", new String[]{context.getString(R.string.title_going_work)});

                            // set a randomly chosen theme as default theme
                            final List<String> initialThemeNames = ThemeManager.getInitialThemeNames();
                            final Random random = new Random();
                            // The generator is seeded from the current time. An empty theme list
                            // makes nextInt throw, which is caught, so the database still opens
                            // without a theme row.
                            random.setSeed(TimeHelper.getCurrentTime().getTime());
                            database.execSQL("insert into preference (name,value) values ('theme',?)", new String[]{initialThemeNames.get(random.nextInt(initialThemeNames.size()))});
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                    }
					);
		}
		return PrefDB;
	}
		
	/**
	 * Validates a candidate bus database file without installing it and throws on the first
	 * problem. It returns normally only when each listed table can be queried, a db_date row
	 * exists, the version equals the app's, and the date is not older than the app's.
	 */
	public static void checkBusInfoDatabase(final Context context, final File databaseFile) throws Exception {
		final SQLiteDatabase database = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
		final int databaseVersion = database.getVersion();
		Date databaseDate = null;
		Cursor cursor = database.rawQuery("select db_date from db_info limit 1", null);
		if (cursor.moveToNext()) {
			databaseDate = new Date(cursor.getLong(0));
		}
		cursor.close();
		// just test if tables exist
		cursor = database.rawQuery("select count(*) from bus_route", null);
		cursor.close();
		cursor = database.rawQuery("select count(*) from bus_service", null);
		cursor.close();
		cursor = database.rawQuery("select count(*) from bus_stop", null);
		cursor.close();
		cursor = database.rawQuery("select count(*) from dir_bus_service", null);
		cursor.close();
		cursor = database.rawQuery("select count(*) from holiday", null);
		cursor.close();
		cursor = database.rawQuery("select count(*) from opp_bus_stop", null);
		cursor.close();
		cursor = database.rawQuery("select count(*) from region", null);
		cursor.close();
		database.close();
        // test version and database date
        final int supportDbVersion = Integer.parseInt(context.getString(R.string.db_version_bus_info));
        final Date supportDbDate = CalendarHelper.parseDate(context.getString(R.string.bus_info_db_date));
		// Checked in order: a wrong version first, then a missing date row, then an older date.
		if (databaseVersion != supportDbVersion) {
			throw new Exception("database version not supported");
		} else if (databaseDate == null) {
			throw new Exception("invalid database");
		} else if (databaseDate.getTime() < supportDbDate.getTime()) {
			throw new Exception("database is outdated");
		}
	}
	
	/**
	 * Falls back to the date resource built into the app when the database cannot be opened or
	 * queried, or has no db_info row.
	 */
	public static synchronized Date getBusInfoDatabaseDate(final Context context) {
		Date date = CalendarHelper.parseDate(context.getString(R.string.bus_info_db_date));
		try {
			final SQLiteDatabase database = getBusInfoDatabase(context);
			final Cursor cursor = database.rawQuery("select db_date from db_info limit 1", null);
			if (cursor.moveToNext()) {
				date = new Date(cursor.getLong(0));
			}
			cursor.close();
		} catch (Exception e) {
			Logger.error(e);
		}
		return date;
	}
	
	public static synchronized void replaceBusInfoDatabase(final Context context, final File newDatabaseFile) {
		Logger.debug("#: replacing bus database ..");
		// Closing and clearing the cached handle first makes the next getBusInfoDatabase open the
		// new file and run its version and integrity checks on it.
		if (BusDB != null) {
			Logger.debug("#: closing old database file..");
			BusDB.close();
			BusDB = null;
		}
		final File oldDatabaseFile = context.getDatabasePath(context.getString(R.string.db_name_bus_info));
		// If the new file is missing, the old file stays in place. The cache is still cleared, so
		// the old file is reopened on next use.
		if (newDatabaseFile.exists()) {
			if (oldDatabaseFile.exists()) {
				Logger.debug("#: removing old database file: %s", oldDatabaseFile.getName());
				oldDatabaseFile.delete();
			}
			Logger.debug("#: renaming database file %s to %s..", newDatabaseFile.getName(), oldDatabaseFile.getName());
			// Moves the file to the app's database path under the configured name, where the old
			// file was just deleted.
			newDatabaseFile.renameTo(oldDatabaseFile);
		}
	}
	
	/**
	 * Returns an open read-write handle, or null when a required copy fails. With no file, it
	 * copies the resource or runs the script. With a different version, it recopies in copy mode,
	 * or in script mode calls the version handler and stamps the new version. With a matching
	 * version in copy mode, it runs the integrity check and recopies if that fails.
	 */
	private static SQLiteDatabase getDatabase(final Context context, final String databaseName, final int databaseVersion, final int createMode, final int createContentResourceId, VersionHandler versionHandler, DataIntegrityHandler dataIntegrityHandler, OnCreateListener createListener) {
		final File fileDB = context.getDatabasePath(databaseName);
		final String filepathDB = fileDB.getAbsolutePath();
		SQLiteDatabase database = null;
		if (!new File(filepathDB).exists()) {
			if (createMode == CREATE_MODE_COPY_DB_FILE) {
				if (!copyDatabase(context, databaseName, createContentResourceId)) {
					Logger.error("#: critical error! cannot copy database");
					database = null;
				} else {
					Logger.debug("#: opening copied database '%s' ..", databaseName);
					database = SQLiteDatabase.openDatabase(filepathDB, null, SQLiteDatabase.OPEN_READWRITE);
				}
			} else {
				// ensure directory
                final String dir = filepathDB.substring(0, filepathDB.lastIndexOf('/'));
				Logger.debug("#: ensuring database directory: %s", dir);
				new File(dir).mkdirs();
				// create new database
				Logger.debug("#: creating new database '%s'..", databaseName);
				database = SQLiteDatabase.openOrCreateDatabase(filepathDB, null);
				database.setVersion(databaseVersion);
				final String createSql = ResourceHelper.getAllText(context, createContentResourceId);
				// separate create statements by semicolon
				Logger.debug("#: creating tables..");
				if (createSql != null) {
					// Each semicolon ends a statement, so the script must not contain semicolons
					// inside a statement. Blank pieces, such as any text after the last semicolon,
					// are skipped.
					for (final String sql : createSql.split(";")) {
						if (!TextUtils.isEmpty(sql.trim())) {
							database.execSQL(sql);
						}
					}
				}
				if (createListener != null) {
					// Seeding happens only here, on first creation, and not when an existing file
					// is opened.
					createListener.onCreate(database);
				}
				Logger.debug("#: database '%s' created.", databaseName);
			}
		} else {
			database = SQLiteDatabase.openDatabase(filepathDB, null, SQLiteDatabase.OPEN_READWRITE);
			// check version
			if (database.getVersion() != databaseVersion) {
				Logger.debug("#: database '%s' version mismatch.", databaseName);
				// In copy mode the stored file is discarded and the bundled one copied in, so any
				// writes made to the old file are lost.
				if (createMode == CREATE_MODE_COPY_DB_FILE) {
					database.close();
					fileDB.delete();
					if (!copyDatabase(context, databaseName, createContentResourceId)) {
						Logger.error("#: critical error! cannot copy database");
						database = null;
					} else {
						database = SQLiteDatabase.openDatabase(filepathDB, null, SQLiteDatabase.OPEN_READWRITE);
					}
				} else {
					// Both callers here pass a null handler, so only the version number changes
					// and the schema stays as it was.
					if (database.getVersion() > databaseVersion) {
						Logger.debug("#: downgrading database ..");
						if (versionHandler != null) {
							versionHandler.onDowngrade(database, database.getVersion(), databaseVersion);
						}
					} else {
						Logger.debug("#: upgrading database ..");
						if (versionHandler != null) {
							versionHandler.onUpgrade(database, database.getVersion(), databaseVersion);
						}
					}
					database.setVersion(databaseVersion);
				}
			} else if (createMode == CREATE_MODE_COPY_DB_FILE && dataIntegrityHandler != null) {
				if (!dataIntegrityHandler.checkIntegrity(database)) {
					Logger.debug("#: database integrity check failed, replacing database with newer version");
					database.close();
					fileDB.delete();
					if (!copyDatabase(context, databaseName, createContentResourceId)) {
						Logger.error("#: critical error! cannot copy database");
						database = null;
					} else {
						database = SQLiteDatabase.openDatabase(filepathDB, null, SQLiteDatabase.OPEN_READWRITE);
					}
				}
			}
		}
		return database;
	}
	
	/**
	 * Copies the raw resource byte for byte to the database path in 1024-byte chunks. Any
	 * exception is logged and reported as false, which getDatabase turns into a null handle.
	 */
	private static boolean copyDatabase(final Context context, final String databaseName, final int resourceId) {
		try {
			final File fileDB = context.getDatabasePath(databaseName);
			final String filepathDB = fileDB.getAbsolutePath();
			// ensure directory
            final String dir = filepathDB.substring(0, filepathDB.lastIndexOf('/'));
			new File(dir).mkdirs();
			// remove if destination file exists
			if (fileDB.exists()) {
				Logger.debug("#: destination file '%s' already exists, deleting..", fileDB.getAbsolutePath());
				fileDB.delete();
			}
			Logger.debug("#: copying database '%s' from resource..", databaseName);
			final InputStream src = context.getResources().openRawResource(resourceId);
			Logger.debug("#: copying to %s..", fileDB.getAbsolutePath());
			final OutputStream dst = new FileOutputStream(fileDB);
			final byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((length = src.read(buffer)) > 0) {
				dst.write(buffer, 0, length);
			}
			dst.close();
			src.close();
			Logger.debug("#: database '%s' copied.", databaseName);
		} catch (Exception e) {
			Logger.error("#: error copying database '%s': %s", databaseName, e.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Copy mode installs a prebuilt file from a raw resource; script mode builds a fresh file from
	 * SQL text.
	 */
	private static final int CREATE_MODE_COPY_DB_FILE = 1;
	private static final int CREATE_MODE_EXECUTE_SCRIPT = 2;
	private static SQLiteDatabase BusDB = null;
	private static SQLiteDatabase PrefDB = null;
	
	/**
	 * Decides whether an existing file with the right version is still usable; false triggers a
	 * recopy.
	 */
	private interface DataIntegrityHandler {
		boolean checkIntegrity(SQLiteDatabase oldDatabase);
	}
	
	/**
	 * Called on a version mismatch in script mode with the stored and expected versions;
	 * getDatabase stamps the new version afterwards.
	 */
	private interface VersionHandler {
		void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion);
		void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion);
	}

	/**
	 * Runs once after the script creates the tables, to seed initial rows.
	 */
	private interface OnCreateListener {
		void onCreate(SQLiteDatabase database);
	}
}
