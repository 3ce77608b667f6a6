/*
 * Stores subclass instances in a local SQLite database by reflection, with one table per class
 * named after its simple class name and one column per declared field. Save builds the table if
 * needed through createTable, turns the fields into ContentValues with toContentValues and
 * replaces the matching row. getFromDb and getObjectFromDb run a SELECT and rebuild objects with
 * fromCursor and fromCursorRow, which create fresh instances of the same class and copy column
 * values back by field name. Only fields declared in the concrete class take part, and only
 * boolean, byte, double, float, BigDecimal, int, long, short, String and Date fields carry values.
 * Fields of other types get a column but stay empty.
 */
package com.lannora.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.widget.Toast;

import com.lannora.businesslogic.managers.DatabaseManager;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

import org.w3c.dom.DOMException;

/**
 * This class is the superclass for all the objects which are taken and decoded from the restapi
 */

public abstract class RestBaseObject {

    //create the table from the object
    public void createTable(Context context) throws SQLException {

        //get the fields from the object and set the name of the table
        Field[] fields = getClass().getDeclaredFields();
        // Every column is declared VARCHAR whatever the field type. For Voucher the query starts
        // "CREATE TABLE IF NOT EXISTS Voucher(Id VARCHAR PRIMARY KEY, AvailableFrom VARCHAR, ...",
        // with columns in the order getDeclaredFields returns them.
        String qry = "CREATE TABLE IF NOT EXISTS " + getClass().getSimpleName() + "(";
        boolean hasId = false;
        //set primary key if found id
        for (Field field : fields) {
            // A field named Id or UserId, in any letter case, becomes the primary key, which is
            // what lets Save replace an existing row instead of adding a second one.
            if (field.getName().equalsIgnoreCase("Id")) {
                hasId = true;
                qry += field.getName() + " VARCHAR PRIMARY KEY";
            } else if (field.getName().equalsIgnoreCase("UserId")) {
                hasId = true;
                qry += field.getName() + " VARCHAR PRIMARY KEY";
            } else {
                qry += (field.getName() + " VARCHAR");

            }
            // A comma follows every column except the one held by the last element of the array.
            if (!fields[fields.length - 1].equals(field)) {
                qry += ", ";
            }
        }

        //make unique clause
        if (!hasId) {
            // Without a key column, the whole set of columns is made unique with ON CONFLICT
            // REPLACE. Saving an object whose values all match a stored row then replaces that row
            // rather than duplicating it.
            qry += ", UNIQUE(";
            for (Field field : fields) {
                qry += field.getName();
                if (!fields[fields.length - 1].equals(field)) {
                    qry += ", ";
                }
            }
            qry += ") ON CONFLICT REPLACE";
        }

        qry += ")";

        SQLiteDatabase sqdb = DatabaseManager.getSharedObject(context).getWritableDatabase();

        // A failed CREATE is only printed, and Save then goes on to the insert against whatever
        // table exists.
        try {
            sqdb.execSQL(qry);
        } catch (Exception ex) {
            java.lang.System.out.println(ex);
        }
    }

    /**
     * update the table with the current object
     */
    public long Save(Context context) throws SQLException {
        createTable(context);

        SQLiteDatabase sqdb = DatabaseManager.getSharedObject(context).getWritableDatabase();
        // Stays -1 whenever the insert fails, including the constraint and disk errors caught
        // below; otherwise it holds the row id from replaceOrThrow.
        long queryResult = -1;
        try {
            //conflict algorithm replace replaces the row if conflict occur (due to unique)
            queryResult = sqdb.replaceOrThrow(getClass().getSimpleName(), null, toContentValues(sqdb, context));

        } catch (SQLiteConstraintException e) {
            // A constraint failure is logged and the object is not stored.
            java.lang.System.out.println("Duplicated row detected " + getClass().getSimpleName() + ":");

        } catch (SQLiteDiskIOException diskex) {
            Toast.makeText(context, "No enough memory available", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            java.lang.System.out.println("DataUpdater save has failed this time!");

        }

        return queryResult;

    }

    /**
     * all the basic select queries, adding whereClause to order a specific group of objects
     */
    @SuppressWarnings("unchecked")
    public <T> ArrayList<T> getFromDb(Context context, String whereclause, String[] args) throws IllegalAccessException, InstantiationException {
        // The where clause is pasted in after WHERE, and args fill its ? placeholders. For
        // Voucher, whereclause "Store_Id = ?" with args {"3"} runs "SELECT * FROM Voucher WHERE
        // Store_Id = ?".
        SQLiteDatabase sqdb = DatabaseManager.getSharedObject(context).getReadableDatabase();
        String where = whereclause != null ? (" WHERE " + whereclause) : "";

        String tableName = getClass().getSimpleName();
        Cursor c = null;
        try {
            c = sqdb.rawQuery("SELECT * FROM " + tableName + where, args);
        } catch (Exception e) {
            java.lang.System.out.println("");
        }

        // The result is null, not an empty list, when the query throws or matches no rows, so
        // callers must check for null.
        ArrayList<T> result = null;

        if (c != null) {
            if (c.getCount() > 0) {
                result = fromCursor(c);
            }
            c.close();
        }


        return result;

    }

    @SuppressWarnings("unchecked")
    /**
     * Delete a specific row
     */
    public <T> void deleteObjectFromDb(Context context) throws IllegalAccessException, InstantiationException, SQLiteException {
        SQLiteDatabase sqdb = DatabaseManager.getSharedObject(context).getReadableDatabase();
        String tableName = getClass().getSimpleName();
        int id = 0;
        try {
            // Id must be an int field declared on the concrete class; otherwise the exception is
            // printed and nothing is deleted.
            id = getClass().getDeclaredField("Id").getInt(this);

            sqdb.delete(tableName, "Id=" + id, null);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        // The database from DatabaseManager is closed afterwards, whether or not a row was
        // removed.
        sqdb.close();

    }

    @SuppressWarnings("unchecked")
    /**
     * get a object by querying
     */
    public <T> T getObjectFromDb(Context context, String whereclause, String[] args) throws IllegalAccessException, InstantiationException {
        SQLiteDatabase sqdb = DatabaseManager.getSharedObject(context).getReadableDatabase();
        String where = whereclause != null ? (" WHERE " + whereclause) : "";

        String tableName = getClass().getSimpleName();
        Cursor c = null;
        try {
            c = sqdb.rawQuery("SELECT * FROM " + tableName + where, args);
        } catch (Exception e) {
            java.lang.System.out.println("");
        }

        T result = null;

        if (c != null) {

            if (c.getCount() > 0) {

                // Every matching row is read and each one replaces the last, so with several
                // matches the object from the final row is returned; no match gives null.
                while (c.moveToNext()) {
                    result = fromCursorRow(c);
                }
            }
            c.close();

        }

        return result;
    }


    @SuppressWarnings("unchecked")
    /**
     * Delete all rows from this object which are in the system
     */
    public <T> void deleteAllRowsFromDb(Context context) throws IllegalAccessException, InstantiationException, SQLiteException {
        SQLiteDatabase sqdb = DatabaseManager.getSharedObject(context).getReadableDatabase();
        String tableName = getClass().getSimpleName();
        // A null where clause removes every row while keeping the table.
        sqdb.delete(tableName, null, null);
        sqdb.close();
    }

    /**
     * get a list of objects, one for each row of the cursor
     */
    @SuppressWarnings("unchecked")
    public <T> ArrayList<T> fromCursor(Cursor cursor) throws IllegalAccessException, InstantiationException {

        // A cursor fresh from rawQuery sits before its first row, so moveToNext visits every row
        // from the start.
        ArrayList<T> values = new ArrayList<T>();

        while (cursor.moveToNext()) {
            try {
                values.add(fromCursorRow(cursor));

            } catch (Exception ex) {
                // A row that fails to convert is printed and left out, so the list can hold fewer
                // objects than the cursor has rows.
                ex.printStackTrace();
            }
        }

        return values;

    }

    /**
     * get a object from the cursor row. It iterates through all fields of the particular class and reads their values from the cursor
     */
    @SuppressWarnings("unchecked")
    public <T> T fromCursorRow(Cursor cursor) throws IllegalAccessException, InstantiationException {
        Field[] fields = getClass().getDeclaredFields();
        // newInstance needs an accessible no-argument constructor on the concrete class; fields
        // are then filled from columns of the same name.
        T obj = (T) getClass().newInstance();
        //get value from an field of the cursor and set it to the instance of this object
        for (Field field : fields) {

            Type type = field.getGenericType();
            try {
                int columnIndex = cursor.getColumnIndex(field.getName());
                // A field with no matching column keeps the default value of the new instance.
                if (columnIndex != -1) {
                    // Booleans are read twice: an integer value of 1 or the text "true" in any
                    // letter case gives true. Anything else, such as 0, "false" or NULL, gives
                    // false.
                    if (type == boolean.class) {

                        boolean value = false;
                        //get Int value from database
                        try {


                            if (cursor.getInt(columnIndex) == 1) {
                                value = true;
                            } else {
                                value = false;
                            }


                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        //Get string value from database
                        try {
                            String s = cursor.getString(columnIndex);


                            if (s != null) {
                                if (s.equalsIgnoreCase("true")) {
                                    value = true;
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        field.set(obj, value);

                    } else if (type == byte.class) {
                        field.setByte(obj, (byte) cursor.getInt(columnIndex));
                    } else if (type == double.class) {

                        field.setDouble(obj, cursor.getDouble(columnIndex));
                    } else if (type == float.class) {
                        field.setFloat(obj, cursor.getFloat(columnIndex));
                    } else if (type == BigDecimal.class) {
                        // The double is rounded half-up to two decimals, so a stored 3.14159 comes
                        // back as 3.14.
                        field.set(obj, new BigDecimal(cursor.getDouble(columnIndex)).setScale(2, BigDecimal.ROUND_HALF_UP));

                    } else if (type == int.class) {
                        field.setInt(obj, cursor.getInt(columnIndex));
                    } else if (type == long.class) {

                        field.setLong(obj, cursor.getLong(columnIndex));
                    } else if (type == short.class) {
                        field.setShort(obj, cursor.getShort(columnIndex));
                    } else if (type == String.class) {

                        field.set(obj,cursor.getString(columnIndex));

                    } else if (type == Date.class) {
                        // Must match the pattern used in toContentValues exactly; a saved
                        // "2015/3/7T09:05:00.000+0100" only parses with the same pattern.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/M/d'T'HH:mm:ss.SSSZ", Locale.US);
                        // A NULL or empty column leaves the field null.
                        Date dateValue = null;
                        try {

                            String strDate = cursor.getString(columnIndex);

                            if (strDate != null && !strDate.equals("")) {
                                dateValue = dateFormat.parse(strDate);
                            }

                        } catch (DOMException e) {
                            e.printStackTrace();
                        } catch (ParseException e) {
                            e.printStackTrace();

                            // Text that does not match the pattern is read again as a whole number
                            // of seconds and multiplied by 1000 into milliseconds. A column
                            // holding 60 gives a Date 60,000 ms after the epoch.
                            long ldate = cursor.getLong(columnIndex) * 1000L;
                            dateValue = new Date(ldate);

                        }

                        field.set(obj, dateValue);

                    }
                }
            } catch (IllegalArgumentException e) {
                // A field that cannot be set is logged by type and name and keeps its default, and
                // reading moves on to the next field.
                java.lang.System.out.println(type);
                java.lang.System.out.println(field.getName());
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                java.lang.System.out.println(type);
                java.lang.System.out.println(field.getName());
                e.printStackTrace();
            } catch (IllegalStateException e) {
                java.lang.System.out.println(type);
                java.lang.System.out.println(field.getName());
                e.printStackTrace();
            }
        }

        return obj;
    }

    /**
     * give a content values object back of this object so it can be saved to the database
     */
    @SuppressWarnings("unchecked")
    private  ContentValues toContentValues(SQLiteDatabase sqdb, Context context) {
        // Mirrors the type branches of fromCursorRow, so every supported field is written in a
        // form that method can read back.
        ContentValues values = new ContentValues();

        Field[] fields = getClass().getDeclaredFields();

        //iterate through all fields and put their values
        for (Field field : fields) {

            Type type = field.getGenericType();

            try {
                // Fields of any other type, such as nested objects, get no entry.
                if (type == boolean.class) {

                    values.put(field.getName(), field.getBoolean(this));
                } else if (type == byte.class) {
                    values.put(field.getName(), field.getByte(this));
                } else if (type == double.class) {
                    values.put(field.getName(), field.getDouble(this));
                } else if (type == float.class) {
                    values.put(field.getName(), field.getFloat(this));
                } else if (type == BigDecimal.class) {

                    // A null BigDecimal is stored as NULL.
                    values.put(field.getName(), field.get(this) == null ? null : field.get(this).toString());
                } else if (type == int.class) {
                    values.put(field.getName(), field.getInt(this));
                } else if (type == long.class) {
                    values.put(field.getName(), field.getLong(this));
                } else if (type == short.class) {
                    values.put(field.getName(), field.getShort(this));
                } else if (type == String.class) {
                    String value = (String) field.get(this);
                    // A null String or Date is left out of the values, so after a replace that
                    // column is NULL in the stored row.
                    if (value != null) {
                        values.put(field.getName(), value);
                    }
                } else if (type == Date.class) {
                    Date dateValue = (Date) field.get(this);
                    // Uses the same pattern as fromCursorRow, with Locale.US so the formatting
                    // does not depend on the device locale.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/M/d'T'HH:mm:ss.SSSZ", Locale.US);
                    if (dateValue != null) {
                        String date = dateFormat.format(dateValue);
                        values.put(field.getName(), date);
                    }
                } else if (type.toString().contains("GeneratedObjects")) {

                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

        }

        return values;
    }


}
