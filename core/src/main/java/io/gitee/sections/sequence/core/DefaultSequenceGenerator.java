/*
 * Hands out numbers per key in hi-lo blocks. Each call polls the cache provider that matches the
 * key's cache mode. Only when that cache is empty does it reserve a block through the data
 * accessor, return the block's lowest number and queue the rest. Definitions are loaded once per
 * key, and a missing row is created from the default definition.
 */
package io.gitee.sections.sequence.core;

import io.gitee.sections.sequence.core.cache.CacheProvider;
import io.gitee.sections.sequence.core.dao.DataAccessor;
import io.gitee.sections.sequence.core.exp.SequenceException;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 默认序号生成器:序号从缓存取出,缓存为空时从 SEQ_SEQUENCE 表分配一段 (hi-lo)
 */
public class DefaultSequenceGenerator implements SequenceGenerator {

    private final SequenceDefinition defaultDefinition;

    private final DataAccessor dataAccessor;

    private final List<CacheProvider> cacheProviders;

    /**
     * 已读取的序号定义,每个 key 只查询一次
     */
    private final Map<String, SequenceDefinition> definitions = new ConcurrentHashMap<>();

    public DefaultSequenceGenerator(SequenceDefinition defaultDefinition, DataAccessor dataAccessor, List<CacheProvider> cacheProviders) {
        this.defaultDefinition = defaultDefinition;
        this.dataAccessor = dataAccessor;
        this.cacheProviders = cacheProviders;
    }

    @Override
    public Long next() {
        return next(defaultDefinition.getKey());
    }

    @Override
    public Long next(String key) {
        try {
            // computeIfAbsent keeps a definition only when loadDefinition returns, so a failed
            // load is retried on the next call.
            SequenceDefinition definition = definitions.computeIfAbsent(key, this::loadDefinition);
            // The first matching provider in list order wins; with none, the call fails before any
            // block is reserved.
            CacheProvider cacheProvider = cacheProviders.stream()
                    .filter(provider -> provider.support(definition.getCacheMode()))
                    .findFirst()
                    .orElseThrow(() -> new SequenceException("no cache provider supports mode " + definition.getCacheMode()));
            Optional<Long> cached = cacheProvider.poll(key);
            if (cached.isPresent()) {
                return cached.get();
            }
            // grow 返回本段的 hi,本段序号为 hi - (cacheSize - 1) * stepSize 到 hi
            long high = dataAccessor.grow(definition);
            // Example: hi 200, cacheSize 50 and stepSize 2 give first 200 - 49 * 2 = 102, and 104
            // to 200 are queued.
            long first = high - (long) (definition.getCacheSize() - 1) * definition.getStepSize();
            // Starts at 1 because first is returned directly, so cacheSize 1 queues nothing.
            for (int i = 1; i < definition.getCacheSize(); i++) {
                cacheProvider.add(key, first + (long) i * definition.getStepSize());
            }
            return first;
        } finally {
            // Also runs on cache hits and on failures, so the accessor is closed after every call.
            dataAccessor.close();
        }
    }

    private SequenceDefinition loadDefinition(String key) {
        Optional<SequenceDefinition> found = dataAccessor.find(key);
        if (!found.isPresent()) {
            // Working on a copy leaves the default untouched; the row is then read back so the
            // stored values are the ones returned.
            SequenceDefinition definition = defaultDefinition.copy();
            definition.setKey(key);
            dataAccessor.insert(definition);
            found = dataAccessor.find(key);
        }
        return found.orElseThrow(() -> new SequenceException("no definition of sequence " + key));
    }

}
