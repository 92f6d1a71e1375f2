// Example host: the host's active objects over an embedded in-memory H2 database, one private database per instance.
// An entity interface gets its table on first use: named by @Table, one column per accessor pair (getConnUID -> CONN_UID,
// an entity-typed getAoSyncStatus -> AO_SYNC_STATUS_ID holding that entity's key), the @PrimaryKey column as key.
// Entities are proxies of the interfaces over the row as loaded; setters change the proxy and save() writes the changes.
// Where and order clauses go to H2 as SQL, with the values as JDBC parameters; executeInTransaction runs the callback
// in a JDBC transaction of the calling thread (nested calls join it; one transaction runs at a time) and rolls it
// back when the callback throws.
package examplehost;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;
import net.java.ao.DBParam;
import net.java.ao.OneToMany;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import org.h2.jdbcx.JdbcConnectionPool;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class HostActiveObjects implements ActiveObjects {
    private static final AtomicInteger DATABASES = new AtomicInteger();

    private final JdbcConnectionPool pool;
    private final Map<Class<?>, EntityInfo> entities = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> tables = new HashMap<>();
    private final ThreadLocal<Connection> transaction = new ThreadLocal<>();
    private final ReentrantLock transactions = new ReentrantLock(true);

    public HostActiveObjects() {
        pool = JdbcConnectionPool.create(
                "jdbc:h2:mem:ao" + DATABASES.incrementAndGet() + ";DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=10000", "sa", "");
        pool.setMaxConnections(64);
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        return select(type, null, new Object[0], null, -1, -1);
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
        return select(type, criteria, parameters, null, -1, -1);
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        // Only the where clause, its parameters, the order clause, the limit and the offset of the
        // Query are used here; joins, aliases, selected fields, distinct and group by are ignored,
        // where the library applies them to the SQL.
        return select(type, query.getWhereClause(), query.getWhereParams(), query.getOrderClause(),
                query.getLimit(), query.getOffset());
    }

    @Override
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        EntityInfo info = info(type);
        T[] found = select(type, info.key.name + " = ?", new Object[] {info.key.toDb(key)}, null, -1, -1);
        return found.length == 0 ? null : found[0];
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        EntityInfo info = info(type);
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        Map<Column, Object> given = new HashMap<>();
        for (DBParam param : params) {
            Column column = info.column(param.getField());
            names.add(quote(column.name));
            values.add(column.toDb(param.getValue()));
            given.put(column, values.get(values.size() - 1));
        }
        String sql = names.isEmpty() ? "INSERT INTO " + quote(info.table) + " DEFAULT VALUES"
                : "INSERT INTO " + quote(info.table) + " (" + String.join(", ", names) + ") VALUES ("
                        + String.join(", ", Collections.nCopies(names.size(), "?")) + ")";
        Object key = run(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                bind(statement, values.toArray());
                statement.executeUpdate();
                if (!info.autoIncrement) {
                    return given.get(info.key);
                }
                try (ResultSet generated = statement.getGeneratedKeys()) {
                    generated.next();
                    return info.key.toDb(generated.getObject(1));
                }
            }
        });
        return get(type, castKey(key));
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        for (RawEntity<?> entity : entities) {
            Row row = (Row) Proxy.getInvocationHandler(entity);
            update("DELETE FROM " + quote(row.info.table) + " WHERE " + quote(row.info.key.name) + " = ?", row.key);
        }
    }

    @Override
    public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        EntityInfo info = info(type);
        return update("DELETE FROM " + quote(info.table) + where(info, criteria), params(parameters));
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type) {
        return count(type, null, new Object[0]);
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        EntityInfo info = info(type);
        String sql = "SELECT COUNT(*) FROM " + quote(info.table) + where(info, criteria);
        return run(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                bind(statement, params(parameters));
                try (ResultSet result = statement.executeQuery()) {
                    result.next();
                    return result.getInt(1);
                }
            }
        });
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type, Query query) {
        return count(type, query.getWhereClause(), query.getWhereParams());
    }

    @Override
    public <T> T executeInTransaction(TransactionCallback<T> callback) {
        if (transaction.get() != null) {
            return callback.doInTransaction();
        }
        transactions.lock();
        Connection connection;
        try {
            connection = connect();
        } catch (RuntimeException e) {
            transactions.unlock();
            throw e;
        }
        try {
            connection.setAutoCommit(false);
            transaction.set(connection);
            T result = callback.doInTransaction();
            connection.commit();
            return result;
        } catch (SQLException e) {
            rollback(connection);
            throw new IllegalStateException("Active objects transaction failed: " + e.getMessage(), e);
        } catch (RuntimeException | Error e) {
            rollback(connection);
            throw e;
        } finally {
            transaction.remove();
            try {
                connection.setAutoCommit(true);
                connection.close();
            } catch (SQLException ignored) {
                // the connection is gone already
            }
            transactions.unlock();
        }
    }

    @SuppressWarnings("unchecked")
    private static <K> K castKey(Object key) {
        return (K) key;
    }

    private <T> T[] select(Class<T> type, String criteria, Object[] parameters, String order, int limit, int offset) {
        EntityInfo info = info(type);
        List<Object> values = new ArrayList<>(List.of(params(parameters)));
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(quote(info.table)).append(where(info, criteria));
        if (order != null && !order.isBlank()) {
            sql.append(" ORDER BY ").append(quoteColumns(info, order));
        }
        if (offset >= 0) {
            sql.append(" OFFSET ? ROWS");
            values.add(offset);
        }
        if (limit >= 0) {
            sql.append(" FETCH NEXT ? ROWS ONLY");
            values.add(limit);
        }
        List<Map<String, Object>> rows = run(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
                bind(statement, values.toArray());
                try (ResultSet result = statement.executeQuery()) {
                    List<Map<String, Object>> loaded = new ArrayList<>();
                    while (result.next()) {
                        Map<String, Object> row = new HashMap<>();
                        for (Column column : info.columns.values()) {
                            row.put(column.name, column.isText() ? result.getString(column.name) : result.getObject(column.name));
                        }
                        loaded.add(row);
                    }
                    return loaded;
                }
            }
        });
        @SuppressWarnings("unchecked")
        T[] found = (T[]) Array.newInstance(type, rows.size());
        for (int i = 0; i < found.length; i++) {
            found[i] = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new Row(info, rows.get(i))));
        }
        return found;
    }

    private int update(String sql, Object... values) {
        return run(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                bind(statement, values);
                return statement.executeUpdate();
            }
        });
    }

    private static String where(EntityInfo info, String criteria) {
        return criteria == null || criteria.isBlank() ? "" : " WHERE " + quoteColumns(info, criteria);
    }

    /** Quotes the column names in a where or order clause (so KEY, VALUE or NEW reach H2 as columns), leaving literals alone. */
    private static String quoteColumns(EntityInfo info, String clause) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < clause.length()) {
            char c = clause.charAt(i);
            int end = i + 1;
            if (c == '\'' || c == '"') {
                while (end < clause.length()) {
                    if (clause.charAt(end) != c) {
                        end++;
                    } else if (end + 1 < clause.length() && clause.charAt(end + 1) == c) {
                        end += 2;
                    } else {
                        end++;
                        break;
                    }
                }
                out.append(clause, i, end);
            } else if (Character.isLetterOrDigit(c) || c == '_') {
                while (end < clause.length() && (Character.isLetterOrDigit(clause.charAt(end)) || clause.charAt(end) == '_')) {
                    end++;
                }
                String word = clause.substring(i, end).toUpperCase(Locale.ROOT);
                out.append(info.columns.containsKey(word) ? quote(word) : clause.substring(i, end));
            } else {
                out.append(c);
            }
            i = end;
        }
        return out.toString();
    }

    private static Object[] params(Object[] parameters) {
        Object[] values = parameters == null ? new Object[0] : parameters.clone();
        for (int i = 0; i < values.length; i++) {
            values[i] = Column.plain(values[i]);
        }
        return values;
    }

    private static void bind(PreparedStatement statement, Object[] values) throws SQLException {
        for (int i = 0; i < values.length; i++) {
            statement.setObject(i + 1, values[i]);
        }
    }

    private static String quote(String name) {
        return '"' + name + '"';
    }

    /** Column name of an accessor's property as the host's active objects names it: getConnUID -> CONN_UID. */
    static String columnName(String property) {
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < property.length(); i++) {
            char c = property.charAt(i);
            if (i > 0 && Character.isUpperCase(c) && (!Character.isUpperCase(property.charAt(i - 1))
                    || i + 1 < property.length() && Character.isLowerCase(property.charAt(i + 1)))) {
                name.append('_');
            }
            name.append(Character.toUpperCase(c));
        }
        return name.toString();
    }

    private interface SqlWork<R> {
        R run(Connection connection) throws SQLException;
    }

    /** Runs the work on the thread's transaction, or on a connection of its own that commits each statement. */
    private <R> R run(SqlWork<R> work) {
        try {
            Connection connection = transaction.get();
            if (connection != null) {
                return work.run(connection);
            }
            try (Connection own = connect()) {
                return work.run(own);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Active objects: " + e.getMessage(), e);
        }
    }

    private Connection connect() {
        try {
            return pool.getConnection();
        } catch (SQLException e) {
            throw new IllegalStateException("Active objects: no database connection: " + e.getMessage(), e);
        }
    }

    private static void rollback(Connection connection) {
        try {
            connection.rollback();
        } catch (SQLException ignored) {
            // the connection is gone, and its work with it
        }
    }

    private EntityInfo info(Class<?> type) {
        EntityInfo known = entities.get(type);
        if (known != null) {
            return known;
        }
        synchronized (tables) {
            EntityInfo info = entities.get(type);
            if (info == null) {
                info = new EntityInfo(type);
                createTable(info);
                entities.put(type, info);
            }
            return info;
        }
    }

    /** Creates the entity's table, or adds the columns it lacks when another entity interface made it; own connection, so no transaction is committed by it. */
    private void createTable(EntityInfo info) {
        List<String> statements = new ArrayList<>();
        Set<String> existing = tables.get(info.table);
        if (existing == null) {
            List<String> columns = new ArrayList<>();
            for (Column column : info.columns.values()) {
                columns.add(column.definition(column == info.key, info.autoIncrement));
            }
            statements.add("CREATE TABLE " + quote(info.table) + " (" + String.join(", ", columns) + ")");
            existing = new LinkedHashSet<>();
            tables.put(info.table, existing);
        } else {
            for (Column column : info.columns.values()) {
                if (!existing.contains(column.name)) {
                    statements.add("ALTER TABLE " + quote(info.table) + " ADD COLUMN " + column.definition(false, false));
                }
            }
        }
        for (Column column : info.columns.values()) {
            if (column.indexed && !existing.contains(column.name)) {
                statements.add("CREATE INDEX IF NOT EXISTS " + quote("IX_" + info.table + "_" + column.name)
                        + " ON " + quote(info.table) + " (" + quote(column.name) + ")");
            }
        }
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Active objects: table of " + info.type.getName() + ": " + e.getMessage(), e);
        }
        existing.addAll(info.columns.keySet());
    }

    /** The table of one entity interface: its columns, its key, the accessors that read and write them, its @OneToMany getters. */
    private static final class EntityInfo {
        final Class<?> type;
        final String table;
        final Map<String, Column> columns = new LinkedHashMap<>();
        final Map<Method, Column> getters = new HashMap<>();
        final Map<Method, Column> setters = new HashMap<>();
        final Map<Method, Class<?>> oneToMany = new HashMap<>();
        Column key;
        boolean autoIncrement;

        EntityInfo(Class<?> type) {
            this.type = type;
            Table annotation = type.getAnnotation(Table.class);
            this.table = (annotation != null ? annotation.value() : columnName(type.getSimpleName())).toUpperCase(Locale.ROOT);
            Map<String, List<Method>> properties = new LinkedHashMap<>();
            for (Method method : type.getMethods()) {
                String name = method.getName();
                int arguments = method.getParameterCount();
                if (method.getDeclaringClass() == RawEntity.class || method.isDefault() || Modifier.isStatic(method.getModifiers())) {
                    continue;
                }
                // A @ManyToMany getter reaches the plain getter case below and becomes an
                // array-typed column, which definition() rejects when the table is created,
                // whereas the library resolves it through the join entity.
                if (method.isAnnotationPresent(OneToMany.class)) {
                    oneToMany.put(method, method.getReturnType().getComponentType());
                } else if (name.startsWith("get") && arguments == 0 && method.getReturnType() != void.class) {
                    properties.computeIfAbsent(name.substring(3), p -> new ArrayList<>()).add(method);
                } else if (name.startsWith("is") && arguments == 0
                        && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
                    properties.computeIfAbsent(name.substring(2), p -> new ArrayList<>()).add(method);
                } else if (name.startsWith("set") && arguments == 1 && method.getReturnType() == void.class) {
                    properties.computeIfAbsent(name.substring(3), p -> new ArrayList<>()).add(method);
                } else {
                    throw new IllegalArgumentException("Not an entity accessor: " + method);
                }
            }
            properties.forEach((property, accessors) -> {
                Column column = new Column(property, accessors);
                columns.put(column.name, column);
                for (Method accessor : accessors) {
                    (accessor.getParameterCount() == 0 ? getters : setters).put(accessor, column);
                }
                if (column.primaryKey) {
                    key = column;
                    autoIncrement = column.autoIncrement;
                }
            });
            if (key == null) {
                throw new IllegalArgumentException("No @PrimaryKey getter in " + type.getName());
            }
        }

        Column column(String name) {
            Column column = columns.get(name.toUpperCase(Locale.ROOT));
            if (column == null) {
                throw new IllegalArgumentException("No column " + name + " in " + type.getName() + " (table " + table + ")");
            }
            return column;
        }
    }

    /** One column: its name, the Java type its accessors use, and its schema annotations (read from getter and setter). */
    private static final class Column {
        final String name;
        final Class<?> type;
        final boolean primaryKey;
        final boolean autoIncrement;
        final boolean notNull;
        final boolean indexed;
        final StringLength length;

        Column(String property, List<Method> accessors) {
            PrimaryKey primary = null;
            StringLength stringLength = null;
            boolean increment = false;
            boolean required = false;
            boolean index = false;
            Class<?> javaType = null;
            for (Method accessor : accessors) {
                javaType = accessor.getParameterCount() == 0 ? accessor.getReturnType() : accessor.getParameterTypes()[0];
                primary = primary != null ? primary : accessor.getAnnotation(PrimaryKey.class);
                stringLength = stringLength != null ? stringLength : accessor.getAnnotation(StringLength.class);
                increment |= accessor.isAnnotationPresent(AutoIncrement.class);
                required |= accessor.isAnnotationPresent(NotNull.class);
                // Only @PrimaryKey, @StringLength, @AutoIncrement, @NotNull and @Indexed are read,
                // so @Unique and @Default leave no trace in the table, unlike the library, which
                // puts both into the schema.
                index |= accessor.isAnnotationPresent(Indexed.class);
            }
            this.type = javaType;
            this.primaryKey = primary != null;
            this.autoIncrement = increment;
            this.notNull = required;
            this.indexed = index;
            this.length = stringLength;
            if (primary != null && !primary.value().isEmpty()) {
                this.name = primary.value().toUpperCase(Locale.ROOT);
            } else {
                this.name = columnName(RawEntity.class.isAssignableFrom(javaType) ? property + "ID" : property);
            }
        }

        /** The column type of the key of an entity-typed column, else this column's own type. */
        Class<?> storedType() {
            return RawEntity.class.isAssignableFrom(type) ? keyColumn(type).type : type;
        }

        boolean isText() {
            Class<?> stored = storedType();
            return stored == String.class || stored.isEnum();
        }

        String definition(boolean isKey, boolean generated) {
            Class<?> stored = storedType();
            StringLength textLength = RawEntity.class.isAssignableFrom(type) ? keyColumn(type).length : length;
            String sqlType;
            if (stored == String.class || stored.isEnum()) {
                int chars = textLength == null ? 255 : textLength.value();
                sqlType = chars == StringLength.UNLIMITED ? "CLOB" : "VARCHAR(" + chars + ")";
            } else if (stored == int.class || stored == Integer.class) {
                sqlType = "INTEGER";
            } else if (stored == long.class || stored == Long.class) {
                sqlType = "BIGINT";
            } else if (stored == boolean.class || stored == Boolean.class) {
                sqlType = "BOOLEAN";
            } else {
                // Only String, enum, int, long and boolean columns (and entity references to keys
                // of those types) get a column type; java.util.Date, double, float and the other
                // types the library maps throw here when the table is created.
                throw new IllegalArgumentException("Unsupported entity column type " + type.getName() + " of " + name);
            }
            return quote(name) + " " + sqlType + (generated && isKey ? " GENERATED BY DEFAULT AS IDENTITY" : "")
                    + (isKey ? " PRIMARY KEY" : notNull ? " NOT NULL" : "");
        }

        /** A Java value as this column stores it. */
        Object toDb(Object value) {
            if (value instanceof Number && (storedType() == int.class || storedType() == Integer.class)) {
                return ((Number) value).intValue();
            }
            if (value instanceof Number && (storedType() == long.class || storedType() == Long.class)) {
                return ((Number) value).longValue();
            }
            return plain(value);
        }

        /** A stored value as the accessor's Java type. */
        Object fromDb(Object value, HostActiveObjects ao) {
            if (RawEntity.class.isAssignableFrom(type)) {
                return value == null ? null : ao.get(entityType(type), castKey(value));
            }
            if (value == null) {
                return type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : type == boolean.class ? (Object) false : null;
            }
            if (type.isEnum()) {
                return enumValue(type, (String) value);
            }
            if (type == int.class || type == Integer.class) {
                return ((Number) value).intValue();
            }
            if (type == long.class || type == Long.class) {
                return ((Number) value).longValue();
            }
            return value;
        }

        /** Enums go in by name and entities by their key. */
        static Object plain(Object value) {
            if (value instanceof Enum) {
                return ((Enum<?>) value).name();
            }
            if (value instanceof RawEntity && Proxy.isProxyClass(value.getClass())) {
                return ((Row) Proxy.getInvocationHandler(value)).key;
            }
            return value;
        }

        static Column keyColumn(Class<?> entityType) {
            for (Method method : entityType.getMethods()) {
                if (method.isAnnotationPresent(PrimaryKey.class)) {
                    return new Column(method.getName().substring(3), List.of(method));
                }
            }
            throw new IllegalArgumentException("No @PrimaryKey getter in " + entityType.getName());
        }

        @SuppressWarnings("unchecked")
        private static <T extends RawEntity<Object>> Class<T> entityType(Class<?> type) {
            return (Class<T>) type;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static Object enumValue(Class<?> type, String name) {
            return Enum.valueOf((Class) type, name);
        }
    }

    /** The proxy behind one entity: the row as loaded, and the changes that save() writes. */
    private final class Row implements InvocationHandler {
        final EntityInfo info;
        final Object key;
        final Map<String, Object> values;
        final Map<String, Object> changed = new LinkedHashMap<>();

        Row(EntityInfo info, Map<String, Object> values) {
            this.info = info;
            this.values = values;
            this.key = values.get(info.key.name);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return args[0] != null && Proxy.isProxyClass(args[0].getClass())
                                && Proxy.getInvocationHandler(args[0]) instanceof Row other
                                && other.info.table.equals(info.table) && other.key.equals(key);
                    case "hashCode":
                        return Objects.hash(info.table, key);
                    default:
                        return info.type.getSimpleName() + "{" + info.key.name + "=" + key + "}";
                }
            }
            if (method.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, method, args);
            }
            if (method.getName().equals("save") && method.getParameterCount() == 0) {
                save();
                return null;
            }
            Class<?> related = info.oneToMany.get(method);
            if (related != null) {
                return related(related);
            }
            Column column = info.getters.get(method);
            if (column != null) {
                return column.fromDb(changed.containsKey(column.name) ? changed.get(column.name) : values.get(column.name),
                        HostActiveObjects.this);
            }
            column = info.setters.get(method);
            if (column != null) {
                changed.put(column.name, column.toDb(args[0]));
                return null;
            }
            // RawEntity methods other than save(), such as getEntityManager(), getEntityType(),
            // init() and the property change listener methods, end here and throw, whereas library
            // entities answer them.
            throw new UnsupportedOperationException(method.toString());
        }

        private synchronized void save() {
            if (changed.isEmpty()) {
                return;
            }
            List<String> assignments = new ArrayList<>();
            List<Object> arguments = new ArrayList<>();
            changed.forEach((column, value) -> {
                assignments.add(quote(column) + " = ?");
                arguments.add(value);
            });
            arguments.add(key);
            update("UPDATE " + quote(info.table) + " SET " + String.join(", ", assignments)
                    + " WHERE " + quote(info.key.name) + " = ?", arguments.toArray());
            values.putAll(changed);
            changed.clear();
        }

        /** The entities of the @OneToMany type whose column of this entity's type holds this entity's key. */
        private Object[] related(Class<?> relatedType) {
            EntityInfo other = info(relatedType);
            for (Column column : other.columns.values()) {
                if (RawEntity.class.isAssignableFrom(column.type) && column.type.isAssignableFrom(info.type)) {
                    // The first column whose type the entity fits is taken, and the annotation's
                    // where and reverse settings are not read, unlike the library, which honours
                    // them when it picks and filters the related rows.
                    return select(relatedType, column.name + " = ?", new Object[] {key}, other.key.name, -1, -1);
                }
            }
            throw new IllegalArgumentException("No column of type " + info.type.getName() + " in " + relatedType.getName());
        }
    }
}
