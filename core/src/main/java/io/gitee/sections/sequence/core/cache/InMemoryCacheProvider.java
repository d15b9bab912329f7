/*
 * Keeps a first-in-first-out queue of numbers per key for the "inMemory" cache mode. add creates
 * the key's queue on first use, and poll removes the head.
 */
package io.gitee.sections.sequence.core.cache;

import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 内存缓存,每个 key 的序号按加入顺序取出
 */
public class InMemoryCacheProvider implements CacheProvider {

    private final ConcurrentHashMap<String, Queue<Long>> cache = new ConcurrentHashMap<>();

    @Override
    public void add(String key, Long number) {
        cache.computeIfAbsent(key, k -> new ConcurrentLinkedQueue<>()).add(number);
    }

    @Override
    public Optional<Long> poll(String key) {
        Queue<Long> numbers = cache.get(key);
        // An unknown key and an emptied queue both give Optional.empty(), which makes the
        // generator reserve a new block.
        return numbers == null ? Optional.empty() : Optional.ofNullable(numbers.poll());
    }

    @Override
    public boolean support(String mode) {
        return "inMemory".equals(mode);
    }

}
