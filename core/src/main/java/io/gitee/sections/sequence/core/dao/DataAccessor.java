/*
 * Reads, inserts and updates sequence definitions, reserves number blocks through grow, and
 * releases resources with close.
 */
package io.gitee.sections.sequence.core.dao;

import io.gitee.sections.sequence.core.SequenceDefinition;

import java.util.Optional;

/**
 * 用于访问 SEQ_SEQUENCE 表 的抽象
 */
public interface DataAccessor {

    Optional<SequenceDefinition> find(String key);

    void insert(SequenceDefinition definition);

    void update(SequenceDefinition definition);

    long grow(SequenceDefinition definition);

    void close();

}
