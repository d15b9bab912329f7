/*
 * Implements the sequence table access over JDBC with backtick-quoted SQL on SEQ_SEQUENCE. Each
 * thread lazily opens its own connection through the subclass's getConnection, keeps it in a
 * ThreadLocal, and reuses it for every statement until close removes and closes it. grow is the
 * hi-lo allocator: inside one transaction it locks the row with SELECT FOR UPDATE, adds step size
 * times cache size to NUMBER, writes it back and commits. Every failure surfaces as
 * SequenceException, except a constraint violation on insert, which is silently ignored.
 */
package io.gitee.sections.sequence.core.dao;

import io.gitee.sections.sequence.core.SequenceDefinition;
import io.gitee.sections.sequence.core.exp.SequenceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.Objects;
import java.util.Optional;

/**
 * 数据库访问器通用实现
 */
public abstract class AbstractDatabaseAccessor implements DataAccessor {

    /**
     * With one connection per thread, concurrent grow calls never share transaction or auto-commit
     * state. requireConnection fills this and close clears it.
     */
    protected ThreadLocal<Connection> threadLocalConnection = new ThreadLocal<>();

    /**
     * 获取数据库连接
     * @return 数据库连接
     */
    protected abstract Connection getConnection() throws ClassNotFoundException, SQLException;


    @Override
    public void close() {
        Connection connection = this.threadLocalConnection.get();
        if (!Objects.isNull(connection)) {
            // The entry is removed before closing, so even if close fails, the next
            // requireConnection on this thread opens a fresh connection.
            this.threadLocalConnection.remove();
            try {
                connection.close();
            } catch (SQLException ex) {
                throw new SequenceException("fail to close connection", ex);
            }
        }
    }


    /**
     * 根据 key 查询序号定义
     * @param key 序号 key
     * @return 序号定义
     */
    @Override
    public Optional<SequenceDefinition> find(String key) {
        // Columns are read back by position 1 to 4 in this SELECT order, and the key comes from
        // the argument. Validation errors in the SequenceDefinition constructor, such as a stored
        // cache size of 0, are also wrapped as SequenceException.
        final String sql = "SELECT `INITIAL`,`STEP_SIZE`,`CACHE_SIZE`, `CACHE_MODE` FROM `SEQ_SEQUENCE` WHERE `KEY` = ?";

        try (PreparedStatement statement = requireConnection().prepareStatement(sql)) {
            statement.setString(1, key);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                long initial = resultSet.getLong(1);
                int stepSize = resultSet.getInt(2);
                int cacheSize = resultSet.getInt(3);
                String cacheMode = resultSet.getString(4);
                return Optional.of(new SequenceDefinition(key, initial, stepSize, cacheSize, cacheMode));
            } else {
                return Optional.empty();
            }
        } catch (Exception ex) {
            String msg = String.format("fail to find definition of sequence %s", key);
            throw new SequenceException(msg, ex);
        }
    }

    /**
     * 插入新的序号定义
     * @param definition 序号定义
     */
    @Override
    public void insert(SequenceDefinition definition) {
        final String sql = "INSERT INTO `SEQ_SEQUENCE`(`KEY`,`INITIAL`,`STEP_SIZE`,`CACHE_SIZE`, `CACHE_MODE`, `NUMBER`) VALUES (?, ?, ?, ?, ?, ?)";

        try (PreparedStatement statement = requireConnection().prepareStatement(sql)) {
            statement.setString(1, definition.getKey());
            statement.setLong(2, definition.getInitial());
            statement.setLong(3, definition.getStepSize());
            statement.setLong(4, definition.getCacheSize());
            statement.setString(5, definition.getCacheMode());
            // NUMBER starts at initial, so the first grow returns initial + step * cache. For
            // example, 0 + 1 * 50 = 50.
            statement.setLong(6, definition.getInitial());
            statement.execute();
        } catch (SQLIntegrityConstraintViolationException ignored) {
            // 记录已存在时忽略
        } catch (Exception ex) {
            String msg = String.format("fail to insert sequence %s", definition.toString());
            throw new SequenceException(msg, ex);
        }
    }

    /**
     * 更新序号定义，不更新当前序号值
     * @param definition 序号定义
     */
    @Override
    public void update(SequenceDefinition definition) {
        // A changed step or cache size takes effect from the next grow onwards.
        final String sql = "UPDATE `SEQ_SEQUENCE` SET `INITIAL` = ?, `STEP_SIZE` = ? , `CACHE_SIZE` = ?, `CACHE_MODE` = ? WHERE `KEY` = ?";

        try (PreparedStatement statement = requireConnection().prepareStatement(sql)) {
            statement.setLong(1, definition.getInitial());
            statement.setInt(2, definition.getStepSize());
            statement.setInt(3, definition.getCacheSize());
            statement.setString(4, definition.getCacheMode());
            statement.setString(5, definition.getKey());
            statement.execute();
        } catch (Exception ex) {
            String msg = String.format("fail to update sequence %s", definition.toString());
            throw new SequenceException(msg, ex);
        }
    }

    /**
     * 分配序号 hi-lo 中的 hi 部分
     * @param definition 序号定义信息
     * @return 分配到的序号值，等于 number 字段的值 + step(步长) * cacheSize(缓存大小)
     */
    @Override
    public long grow(SequenceDefinition definition) {
        try {
            // Auto-commit is turned off so that the row lock from FOR UPDATE is held until
            // commitTransaction, or rollbackTransaction on failure; both turn it back on.
            beginTransaction();

            long oldNumber = getNumberForUpdate(definition.getKey());
            // The cast to long happens before the multiply so the product cannot overflow int. For
            // example, a step of 100000 with a cache of 100000 gives 10^10. With old = 100, step 2
            // and cache 50, the result is 200.
            long newNumber = oldNumber + (long) definition.getStepSize() * definition.getCacheSize();
            // The row lock from the previous SELECT is still held, so the NUMBER = old condition
            // matches the value just read.
            updateNumber(definition.getKey(), oldNumber, newNumber);

            commitTransaction();
            return newNumber;

        } catch (Exception ex) {
            // The rollback runs before wrapping, and any rollback failure is attached to the
            // original exception as suppressed.
            rollbackTransaction(ex);
            String msg = String.format("fail to load number of sequence %s", definition.toString());
            throw new SequenceException(msg, ex);
        }
    }

    /**
     * 查询当前的 number 值，并加锁（悲观锁）。注意必须在事务中调用。
     * @param key 序号 key
     * @return 当前的 number 值
     */
    private long getNumberForUpdate(String key) {
        // If the row is missing, the SequenceException thrown inside the try is caught by the
        // catch below and wrapped again, so it appears as the cause.
        final String sql = "SELECT `NUMBER` FROM `SEQ_SEQUENCE` WHERE `KEY` = ? FOR UPDATE";
        try (PreparedStatement statement = requireConnection().prepareStatement(sql)) {
            statement.setString(1, key);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                return resultSet.getLong(1);
            } else {
                String msg = String.format("fail to get current number of sequence %s", key);
                throw new SequenceException(msg);
            }
        } catch (Exception ex) {
            String msg = String.format("fail to get current number of sequence %s", key);
            throw new SequenceException(msg, ex);
        }
    }

    /**
     * Sets NUMBER to newNumber only where the row still holds oldNumber and the key matches.
     */
    private void updateNumber(String key, Long oldNumber, Long newNumber) {
        final String sql = "UPDATE `SEQ_SEQUENCE` SET `NUMBER` = ? WHERE `NUMBER` =? AND `KEY` = ?";
        try (PreparedStatement statement = requireConnection().prepareStatement(sql)) {
            statement.setLong(1, newNumber);
            statement.setLong(2, oldNumber);
            statement.setString(3, key);
            statement.executeUpdate();
        } catch (Exception ex) {
            String msg = String.format("fail to update sequence %s", key);
            throw new SequenceException(msg, ex);
        }
    }

    /**
     * The connection is opened on the first call from a thread and returned as-is afterwards.
     */
    private Connection requireConnection() throws SQLException, ClassNotFoundException {
        Connection connection = this.threadLocalConnection.get();
        if (Objects.isNull(connection)) {
            connection = getConnection();
            this.threadLocalConnection.set(connection);
        }
        return connection;
    }

    private void beginTransaction() throws SQLException, ClassNotFoundException {
        requireConnection().setAutoCommit(false);
    }

    private void commitTransaction() throws SQLException {
        // The connection is never null here, because it is only called from grow after
        // requireConnection. Auto-commit is restored so later find, insert and update calls on
        // this thread commit on their own.
        Connection connection = this.threadLocalConnection.get();
        connection.commit();
        connection.setAutoCommit(true);
    }

    private void rollbackTransaction(Exception cause) {
        Connection connection = this.threadLocalConnection.get();
        // The connection can be null when getConnection failed before any connection was stored,
        // so there is nothing to roll back.
        if (!Objects.isNull(connection)) {
            try {
                connection.rollback();
                connection.setAutoCommit(true);
            } catch (SQLException ex) {
                cause.addSuppressed(ex);
            }
        }
    }
}
