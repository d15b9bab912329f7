/*
 * Runs the JDBC accessor against the database named by SEQ_JDBC_URL. An insert leaves an existing
 * row alone. grow adds cacheSize times stepSize to the stored number and commits it. close drops
 * the thread's connection, and a failed grow still ends its transaction.
 */
package io.gitee.sections.sequence.core.dao;

import io.gitee.sections.sequence.core.SequenceDefinition;
import io.gitee.sections.sequence.core.exp.SequenceException;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.SQLException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class MysqlDatabaseAccessorTest {

    /**
     * An accessor on the database that test.sh starts and hands on in SEQ_JDBC_URL.
     */
    public static MysqlDatabaseAccessor newAccessor() {
        String url = System.getenv("SEQ_JDBC_URL");
        assertNotNull(url, "SEQ_JDBC_URL is not set: run the tests through test.sh");
        return new MysqlDatabaseAccessor("org.mariadb.jdbc.Driver", url, "seq", "seq");
    }

    /**
     * JUnit's default lifecycle builds a new instance for each test, so every test gets its own
     * accessor.
     */
    private final MysqlDatabaseAccessor accessor = newAccessor();

    @Test
    void insertFindAndUpdateDefinitions() {
        accessor.insert(new SequenceDefinition("dao-def", 5, 3, 10, "inMemory"));
        // A second insert for the same key leaves the first row as it was, as the find below
        // shows.
        accessor.insert(new SequenceDefinition("dao-def", 7, 1, 1, "other"));
        assertEquals("SequenceDefinition(key=dao-def, initial=5, stepSize=3, cacheSize=10, cacheMode=inMemory)",
                accessor.find("dao-def").get().toString());
        assertFalse(accessor.find("dao-unknown").isPresent());

        // 5 + 10 * 3 = 35: the initial number plus one block of cacheSize times stepSize.
        assertEquals(35L, accessor.grow(accessor.find("dao-def").get()));
        SequenceDefinition changed = new SequenceDefinition("dao-def", 100, 2, 20, "other");
        accessor.update(changed);
        // the update after grow is committed, so another connection sees it
        assertEquals(changed.toString(), newAccessor().find("dao-def").get().toString());
        // NUMBER stayed at 35 through the update, and grow stored each new value
        assertEquals(75L, accessor.grow(changed));
        assertEquals(115L, accessor.grow(changed));
    }

    @Test
    void closeReleasesTheThreadsConnection() throws SQLException {
        accessor.find("dao-close");
        // threadLocalConnection is reachable here because the test shares the accessor's package.
        Connection connection = accessor.threadLocalConnection.get();
        accessor.close();
        assertTrue(connection.isClosed());
        assertNull(accessor.threadLocalConnection.get());

        accessor.find("dao-close");
        // The next call opens a fresh connection instead of reusing the closed one.
        assertNotSame(connection, accessor.threadLocalConnection.get());
        accessor.close();
    }

    @Test
    void growWithoutRowFails() {
        assertThrows(SequenceException.class, () -> accessor.grow(new SequenceDefinition("dao-missing")));
        // the failed grow's transaction is ended, so a later insert is committed
        accessor.insert(new SequenceDefinition("dao-after-failed-grow"));
        assertTrue(newAccessor().find("dao-after-failed-grow").isPresent());
        accessor.close();
    }
}
