/*
 * A key-value store on SQLite in which every constant of Table becomes its own table with a text
 * primary key and a text value. Values are AES-encrypted and Base64-encoded by
 * EncryptionDecryption on every write, and decrypted on every read. Keys are stored as plain text
 * so that lookups by key can run in SQL. All accessors share one lazily created DBHelper and
 * repeat the same null check, so any of them can be the first call. A change of DATABASE_VERSION
 * in either direction drops and recreates every table, which loses all stored rows.
 */
package com.solveno.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class DB {

    private static final String TAG = "DB__" + "Log";
    /**
     * Shared by every method and built from the context of whichever call reaches the null check
     * first; later contexts are ignored.
     */
    private static DBHelper helper;


    private static final String DATABASE_NAME = "Addabaji";
    /**
     * Any difference from the version stored on the device, higher or lower, triggers onUpgrade or
     * onDowngrade, and both wipe every table.
     */
    private static final int DATABASE_VERSION = 7;

    /**
     * Each constant's name() is used verbatim as a table name. onCreate runs only for a new
     * database, so on an existing install a newly added constant gets no table unless
     * DATABASE_VERSION also changes.
     */
    public enum Table {
        Common,
        CallHistory,
        WebImageCache,
        SIPSettings,
        Settings,
        IMHistory,
        UserLog;
    }

    /**
     * Backtick quoting lets the same strings serve as identifiers both in raw SQL and as
     * ContentValues column names.
     */
    private static final String KEY_COLUMN = "`key`";
    private static final String VALUE_COLUMN = "`value`";

    /**
     * The primary key allows one row per key, and IF NOT EXISTS makes running the statement again
     * harmless.
     */
    private static String getCreateTableSQLStatement(String tableName) {
        return "CREATE TABLE IF NOT EXISTS " + tableName + " (`key` text primary key, " +
                                                             "`value` text" +
                       ")";
    }

    private static String getDropTableSQLStatement(String tableName) {
        return "DROP TABLE IF EXISTS " + tableName;
    }

    /**
     * Initialises the database helper; the tables generated from the enum Table are created
     * when the database is first opened.
     *
     * @param context
     */
    public static boolean createAllTables(Context context) {

        //create helper if not exist
        if (helper == null) {
            helper = new DBHelper(context);
        }

        // Always returns true; no table is touched here, because SQLiteOpenHelper runs onCreate
        // only on the first getReadableDatabase or getWritableDatabase call.
        return true;
    }

    /**
     * A plain insert, so a key already present breaks the primary key; SQLiteDatabase.insert then
     * returns -1 and this method returns false.
     */
    public static boolean insert(Context context, Table table, SimpleObject obj) {
        ContentValues values = new ContentValues();
        values.put(KEY_COLUMN, obj.getKey());
        // Only the value is encrypted; the key stays readable so the WHERE clauses on the key
        // column can match it.
        values.put(VALUE_COLUMN, EncryptionDecryption.encrypt(obj.getValue()));

        if (helper == null) {
            helper = new DBHelper(context);
        }
        return helper.getWritableDatabase().insert(table.name(), null, values) > -1;
    }

    /**
     * update returns the number of rows changed, which is never below zero, so this returns true
     * even when no row has the key (0 > -1).
     */
    public static boolean update(Context context, Table table, SimpleObject object) {

        ContentValues values = new ContentValues();
        values.put(KEY_COLUMN, object.getKey());
        values.put(VALUE_COLUMN, EncryptionDecryption.encrypt(object.getValue()));

        //Condition
        String whereClause = KEY_COLUMN + " = ?";

        if (helper == null) {
            helper = new DBHelper(context);
        }


        return helper.getWritableDatabase().update(table.name(), values, whereClause,
                new String[]{String.valueOf(object.getKey())}) > -1;
    }

    /**
     * Only the object's key is used. As with update, a count of zero rows still yields true.
     */
    public static boolean delete(Context context, Table table, SimpleObject object) {

        String strWhere = KEY_COLUMN + " = ?";
        if (helper == null) {
            helper = new DBHelper(context);
        }
        return helper.getWritableDatabase().delete(table.name(), strWhere,
                new String[]{String.valueOf(object.getKey())}) > -1;

    }

    /**
     * A null WHERE clause deletes every row, but the table itself remains.
     */
    public static void deleteAllRow(Context context, Table table){
        if (helper == null) {
            helper = new DBHelper(context);
        }
        helper.getWritableDatabase().delete(table.name(), null, null);
    }

    /**
     * CONFLICT_REPLACE replaces any row with the same key. Writing key "a" with "x" and then "y"
     * leaves a single row that holds "y".
     */
    public static boolean insertOrUpdate(Context context, Table table, SimpleObject object) {
        ContentValues values = new ContentValues();
        values.put(KEY_COLUMN, object.getKey());
        String message = object.getValue();
        String encryptedMessage = EncryptionDecryption.encrypt(message);
        values.put(VALUE_COLUMN, encryptedMessage);
        if (helper == null) {
            helper = new DBHelper(context);
        }
        return helper.getWritableDatabase().insertWithOnConflict(table.name(), null, values, SQLiteDatabase.CONFLICT_REPLACE)
                            > -1;
    }

    /**
     * CONFLICT_IGNORE keeps the existing row for a duplicate key and discards the new value.
     */
    public static boolean insertOrIgnore(Context context, Table table, SimpleObject object) {

        ContentValues values = new ContentValues();
        values.put(KEY_COLUMN, object.getKey());
        values.put(VALUE_COLUMN, EncryptionDecryption.encrypt(object.getValue()));
        if (helper == null) {
            helper = new DBHelper(context);
        }

        return helper.getWritableDatabase().insertWithOnConflict(table.name(), null, values, SQLiteDatabase.CONFLICT_IGNORE) >
                            -1;
    }

    /**
     * The query has no ORDER BY, so the list order is whatever order SQLite returns.
     */
    public static List<String> retrieveAllValue(Context context, Table table) {
        List<String> resultArray = new ArrayList<>();

        String selectQuery = "SELECT * FROM " + table.name();

        if (helper == null) {
            helper = new DBHelper(context);
        }
        Cursor cursor = helper.getReadableDatabase().rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                // Column 1 is the value, because the create statement lists key first and value
                // second and SELECT * follows that order.
                String val = cursor.getString(1);
                val = EncryptionDecryption.decrypt(val);

                resultArray.add(val);
            } while (cursor.moveToNext());
            cursor.close();

        }

        return resultArray;
    }

    /**
     * Keys come from column 0 unchanged, and only values are decrypted. Because keys are unique,
     * no map entry is overwritten.
     */
    public static Map<String, String> retrieveAllKeyValue(Context context, Table table) {
        Map<String, String> resultMap = new HashMap<>();

        String selectQuery = "SELECT * FROM " + table.name();

        if (helper == null) {
            helper = new DBHelper(context);
        }
        Cursor cursor = helper.getReadableDatabase().rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                String val = cursor.getString(1);
                val = EncryptionDecryption.decrypt(val);
                resultMap.put(cursor.getString(0), val);
                cursor.moveToNext();
            }
            cursor.close();
        }

        return resultMap;
    }

    /**
     * Returns the decrypted value for the key, or an empty string when no row matches. Any
     * exception thrown while opening, querying or decrypting is caught and printed rather than
     * passed on to the caller.
     */
    public static String retrieveKey(Context context, Table table, String key) {
        String result = "";
        String selectQuery = "SELECT * FROM " + table.name() + " WHERE " +
                                     KEY_COLUMN +
                                     " = ?";

        try {
            if (helper == null) {
                helper = new DBHelper(context);
            }
            Cursor cursor = helper.getReadableDatabase().rawQuery(selectQuery, new String[]{String.valueOf(key)});
            if (cursor.moveToFirst()) {
                result = cursor.getString(1);
                result = EncryptionDecryption.decrypt(result);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;

    }

    /**
     * Decrypts every row of the table and tests each value with Java's case-sensitive
     * String.contains, so the cost grows with the table size. An empty argument matches every row.
     */
    public static List<String> retrieveIfValueContains(Context context, Table table, String contains) {
        List<String> resultArray = new ArrayList<>();

        // values are stored encrypted, so they are matched after decrypting
        String selectQuery = "SELECT * FROM " + table.name();

        if (helper == null) {
            helper = new DBHelper(context);
        }
        Cursor cursor = helper.getReadableDatabase().rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                String val = cursor.getString(1);
                val = EncryptionDecryption.decrypt(val);

                if (val.contains(contains)) {
                    resultArray.add(val);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }

        return resultArray;
    }

    /**
     * getKey fills the key column, and getValue supplies the plain text that gets encrypted.
     * getValue must not return null, because encrypt calls getBytes on it.
     */
    public interface SimpleObject {
        String getKey();

        String getValue();
    }

    private static class DBHelper extends SQLiteOpenHelper {

        DBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (Table table : Table.values()) {
                db.execSQL(getCreateTableSQLStatement(table.name()));
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops and recreates every table whatever the old and new versions are, so all stored
            // rows are discarded.
            for (Table table : Table.values()) {
                db.execSQL(getDropTableSQLStatement(table.name()));
                db.execSQL(getCreateTableSQLStatement(table.name()));
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Without this override, SQLiteOpenHelper's default onDowngrade throws; here a
            // downgrade wipes and rebuilds the tables just like an upgrade.
            onUpgrade(db, oldVersion, newVersion);
        }
    }

    /**
     * Plain "AES" leaves the mode and padding to the provider's default. AES accepts only 16-, 24-
     * or 32-byte keys; any other length makes init throw InvalidKeyException.
     */
    public static class EncryptionDecryption {
        final static String algorithm = "AES";
        static byte[] key = "REPLACE_WITH_KEY".getBytes();

        /**
         * Converts the string to bytes with the platform default charset, encrypts them, and
         * Base64-encodes the result with DEFAULT flags, which add line breaks. Failures are
         * printed, not thrown; if doFinal fails, an empty byte array is encoded instead.
         */
        public static String encrypt(final String data) {

            byte[] dataToSend = data.getBytes();
            Cipher c = null;
            try {
                c = Cipher.getInstance(algorithm);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            }
            SecretKeySpec k =
                    new SecretKeySpec(key, algorithm);
            try {
                c.init(Cipher.ENCRYPT_MODE, k);
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            }
            byte[] encryptedData = "".getBytes();
            try {
                encryptedData = c.doFinal(dataToSend);
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            }
            return Base64.encodeToString(encryptedData, Base64.DEFAULT);
        }

        /**
         * Mirrors encrypt in reverse order: Base64 decode, decrypt with the same algorithm and
         * key, then build a string. Stored text written under a different key fails the padding
         * check in doFinal.
         */
        public static String decrypt(final String data) {
            byte[] encryptedData = Base64.decode(data, Base64.DEFAULT);
            Cipher c = null;
            try {
                c = Cipher.getInstance(algorithm);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            }
            SecretKeySpec k =
                    new SecretKeySpec(key, algorithm);
            try {
                c.init(Cipher.DECRYPT_MODE, k);
            } catch (InvalidKeyException e1) {
                e1.printStackTrace();
            }

            byte[] decrypted = null;
            try {
                decrypted = c.doFinal(encryptedData);
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            }
            // Uses the platform default charset, matching the getBytes call in encrypt.
            return new String(decrypted);
        }

    }

}
