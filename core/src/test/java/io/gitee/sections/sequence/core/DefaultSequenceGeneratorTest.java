/*
 * Checks the generator against the live database. Numbers count up within and across blocks, and a
 * stored definition sets the start and the step. Two generators sharing a table never hand out the
 * same number under concurrent calls. An unsupported mode, an unreachable database and invalid
 * definitions all fail.
 */
package io.gitee.sections.sequence.core;

import io.gitee.sections.sequence.core.cache.InMemoryCacheProvider;
import io.gitee.sections.sequence.core.dao.DataAccessor;
import io.gitee.sections.sequence.core.dao.MysqlDatabaseAccessor;
import io.gitee.sections.sequence.core.dao.MysqlDatabaseAccessorTest;
import io.gitee.sections.sequence.core.exp.SequenceException;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DefaultSequenceGeneratorTest {

    /**
     * Pairs a default definition that has only its key set with a single in-memory provider, so a
     * key whose stored mode is not "inMemory" finds no provider.
     */
    private static DefaultSequenceGenerator generator(String defaultKey, DataAccessor accessor) {
        return new DefaultSequenceGenerator(new SequenceDefinition(defaultKey), accessor,
                Collections.singletonList(new InMemoryCacheProvider()));
    }

    @Test
    void numbersCountUpAcrossBlocksAndGenerators() {
        DefaultSequenceGenerator first = generator("gen-default", MysqlDatabaseAccessorTest.newAccessor());
        assertEquals(1L, first.next());
        assertEquals(2L, first.next());
        for (long expected = 3; expected <= 60; expected++) {
            assertEquals(expected, first.next("gen-default"));
        }
        // A new key gets its own row copied from the default, so its numbering starts over at 1.
        assertEquals(1L, first.next("gen-other"));
        // the first generator holds 1..100; a second one on the same table starts after them
        DefaultSequenceGenerator second = generator("gen-default", MysqlDatabaseAccessorTest.newAccessor());
        assertEquals(101L, second.next());
        // The second generator's block does not touch the first one's queue, so the first still
        // continues at 61.
        assertEquals(61L, first.next());
    }

    @Test
    void storedDefinitionSetsInitialAndStep() {
        MysqlDatabaseAccessor accessor = MysqlDatabaseAccessorTest.newAccessor();
        accessor.insert(new SequenceDefinition("gen-step", 100, 2, 50, "inMemory"));
        DefaultSequenceGenerator generator = generator("gen-default", accessor);
        // Initial 100 and step 2 make grow return hi 200 for a block of 50, so the first number is
        // 200 - 49 * 2 = 102, not 100.
        assertEquals(102L, generator.next("gen-step"));
        assertEquals(104L, generator.next("gen-step"));
    }

    @Test
    void threadsOnTwoGeneratorsNeverShareANumber() throws Exception {
        MysqlDatabaseAccessor accessor = MysqlDatabaseAccessorTest.newAccessor();
        // A cache size of 5 makes the 400 calls reserve many blocks, so both generators keep
        // racing on the same row.
        accessor.insert(new SequenceDefinition("gen-threads", 0, 1, 5, "inMemory"));
        // Releases the main thread's connection, since the first generator reuses this accessor on
        // the pool threads.
        accessor.close();
        List<DefaultSequenceGenerator> generators = new ArrayList<>();
        generators.add(generator("gen-threads", accessor));
        generators.add(generator("gen-threads", MysqlDatabaseAccessorTest.newAccessor()));
        Set<Long> numbers = ConcurrentHashMap.newKeySet();
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<?>> calls = new ArrayList<>();
        for (int i = 0; i < 400; i++) {
            // Alternates the generators so each one takes 200 calls.
            DefaultSequenceGenerator generator = generators.get(i % 2);
            calls.add(pool.submit(() -> numbers.add(generator.next())));
        }
        for (Future<?> call : calls) {
            call.get();
        }
        pool.shutdown();
        // The set drops duplicates, so a size of 400 shows that every number was distinct.
        assertEquals(400, numbers.size());
    }

    @Test
    void failuresAreSequenceExceptions() {
        MysqlDatabaseAccessor accessor = MysqlDatabaseAccessorTest.newAccessor();
        // No provider supports "redis", so next fails with a SequenceException.
        accessor.insert(new SequenceDefinition("gen-redis", 0, 1, 50, "redis"));
        assertThrows(SequenceException.class, () -> generator("gen-default", accessor).next("gen-redis"));

        DefaultSequenceGenerator unreachable = generator("gen-default",
                new MysqlDatabaseAccessor("org.mariadb.jdbc.Driver", "jdbc:mariadb://localhost:1/seq", "seq", "seq"));
        assertThrows(SequenceException.class, unreachable::next);
    }

    @Test
    void invalidDefinitionsAreRefused() {
        // A 256-character key; the constructors also refuse a null key, a zero step, a zero cache
        // size and a null mode.
        String tooLong = String.join("", Collections.nCopies(256, "k"));
        assertThrows(IllegalArgumentException.class, () -> new SequenceDefinition(null));
        assertThrows(IllegalArgumentException.class, () -> new SequenceDefinition(tooLong));
        assertThrows(IllegalArgumentException.class, () -> new SequenceDefinition("k", 0, 0, 50, "inMemory"));
        assertThrows(IllegalArgumentException.class, () -> new SequenceDefinition("k", 0, 1, 0, "inMemory"));
        assertThrows(IllegalArgumentException.class, () -> new SequenceDefinition("k", 0, 1, 50, null));
    }
}
