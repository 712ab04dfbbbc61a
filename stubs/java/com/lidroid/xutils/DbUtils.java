// Stand-in for the xUtils 2 library: DbUtils, storing plain entity objects in SQLite, one table per class, key field "id".
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Saves, deletes and loads plain objects by reflection, one SQLite table per class, creating each
 * table on first use and keeping one instance per database name. Unlike xUtils, which also maps
 * types such as Date and byte[] through column converters, this stub stores only String, int,
 * long, boolean, float and double fields and their boxed forms, and skips any other field
 * silently.
 */
public class DbUtils {
	private static final String DEFAULT_DB_NAME = "xUtils.db";
	private static final String ID = "id";
	private static final Map<String, DbUtils> INSTANCES = new HashMap<String, DbUtils>();

	private final SQLiteOpenHelper helper;
	private final Set<String> createdTables = new HashSet<String>();

	private DbUtils(Context context, String dbName) {
		Context app = context.getApplicationContext();
		helper = new SQLiteOpenHelper(app != null ? app : context, dbName, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// tables are created on first use of each entity class
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public static DbUtils create(Context context) {
		return create(context, DEFAULT_DB_NAME);
	}

	public static synchronized DbUtils create(Context context, String dbName) {
		DbUtils dbUtils = INSTANCES.get(dbName);
		if (dbUtils == null) {
			dbUtils = new DbUtils(context, dbName);
			INSTANCES.put(dbName, dbUtils);
		}
		return dbUtils;
	}

	public synchronized void saveOrUpdate(Object entity) throws DbException {
		Class<?> type = entity.getClass();
		try {
			SQLiteDatabase db = table(type);
			Field idField = idField(type);
			long id = ((Number) idField.get(entity)).longValue();
			ContentValues values = new ContentValues();
			for (Field field : columns(type)) {
				if (id != 0 || !ID.equals(field.getName())) {
					put(values, field, entity);
				}
			}
			if (id == 0) {
				long newId = db.insertOrThrow(tableName(type), null, values);
				if (idField.getType() == int.class) {
					idField.setInt(entity, (int) newId);
				} else {
					idField.setLong(entity, newId);
				}
			} else {
				db.replaceOrThrow(tableName(type), null, values);
			}
		} catch (SQLException | IllegalAccessException e) {
			throw new DbException(e);
		}
	}

	public synchronized void delete(Object entity) throws DbException {
		Class<?> type = entity.getClass();
		try {
			SQLiteDatabase db = table(type);
			Object id = idField(type).get(entity);
			db.delete(tableName(type), ID + "=?", new String[]{String.valueOf(id)});
		} catch (SQLException | IllegalAccessException e) {
			throw new DbException(e);
		}
	}

	public synchronized void deleteAll(Class<?> type) throws DbException {
		try {
			table(type).delete(tableName(type), null, null);
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	public synchronized <T> List<T> findAll(Class<T> type) throws DbException {
		return query(type, null, null);
	}

	public synchronized <T> T findById(Class<T> type, Object id) throws DbException {
		List<T> found = query(type, ID + "=?", new String[]{String.valueOf(id)});
		return found.isEmpty() ? null : found.get(0);
	}

	private <T> List<T> query(Class<T> type, String selection, String[] args) throws DbException {
		List<T> result = new ArrayList<T>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = table(type);
			List<Field> columns = columns(type);
			Constructor<T> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			cursor = db.query(tableName(type), null, selection, args, null, null, ID);
			while (cursor.moveToNext()) {
				T entity = constructor.newInstance();
				for (Field field : columns) {
					read(cursor, cursor.getColumnIndexOrThrow(field.getName()), field, entity);
				}
				result.add(entity);
			}
		} catch (SQLException | ReflectiveOperationException | IllegalArgumentException e) {
			throw new DbException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/** Opens the database and creates the table of this class when it does not exist yet. */
	private SQLiteDatabase table(Class<?> type) throws DbException {
		SQLiteDatabase db = helper.getWritableDatabase();
		String table = tableName(type);
		if (!createdTables.contains(table)) {
			idField(type);
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(table)
					.append("\" (\"").append(ID).append("\" INTEGER PRIMARY KEY AUTOINCREMENT");
			for (Field field : columns(type)) {
				if (!ID.equals(field.getName())) {
					sql.append(", \"").append(field.getName()).append("\" ").append(sqlType(field.getType()));
				}
			}
			db.execSQL(sql.append(")").toString());
			createdTables.add(table);
		}
		return db;
	}

	private static String tableName(Class<?> type) {
		return type.getName().replace('$', '_').replace('.', '_');
	}

	private static Field idField(Class<?> type) throws DbException {
		for (Field field : columns(type)) {
			if (ID.equals(field.getName()) && (field.getType() == int.class || field.getType() == long.class)) {
				return field;
			}
		}
		throw new DbException("no int or long field \"id\" in " + type.getName());
	}

	private static List<Field> columns(Class<?> type) {
		List<Field> columns = new ArrayList<Field>();
		for (Field field : type.getDeclaredFields()) {
			int modifiers = field.getModifiers();
			if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
					|| sqlType(field.getType()) == null) {
				continue;
			}
			field.setAccessible(true);
			columns.add(field);
		}
		return columns;
	}

	private static String sqlType(Class<?> c) {
		if (c == String.class) {
			return "TEXT";
		}
		if (c == int.class || c == Integer.class || c == long.class || c == Long.class
				|| c == boolean.class || c == Boolean.class) {
			return "INTEGER";
		}
		if (c == float.class || c == Float.class || c == double.class || c == Double.class) {
			return "REAL";
		}
		return null;
	}

	private static void put(ContentValues values, Field field, Object entity) throws IllegalAccessException {
		String name = field.getName();
		Object value = field.get(entity);
		if (value == null) {
			values.putNull(name);
		} else if (value instanceof String) {
			values.put(name, (String) value);
		} else if (value instanceof Integer) {
			values.put(name, (Integer) value);
		} else if (value instanceof Long) {
			values.put(name, (Long) value);
		} else if (value instanceof Boolean) {
			values.put(name, ((Boolean) value) ? 1 : 0);
		} else if (value instanceof Float) {
			values.put(name, (Float) value);
		} else {
			values.put(name, (Double) value);
		}
	}

	private static void read(Cursor cursor, int index, Field field, Object entity) throws IllegalAccessException {
		Class<?> c = field.getType();
		if (cursor.isNull(index)) {
			if (!c.isPrimitive()) {
				field.set(entity, null);
			}
		} else if (c == String.class) {
			field.set(entity, cursor.getString(index));
		} else if (c == int.class || c == Integer.class) {
			field.set(entity, cursor.getInt(index));
		} else if (c == long.class || c == Long.class) {
			field.set(entity, cursor.getLong(index));
		} else if (c == boolean.class || c == Boolean.class) {
			field.set(entity, cursor.getInt(index) != 0);
		} else if (c == float.class || c == Float.class) {
			field.set(entity, cursor.getFloat(index));
		} else {
			field.set(entity, cursor.getDouble(index));
		}
	}
}
