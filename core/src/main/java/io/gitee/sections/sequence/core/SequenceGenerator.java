/*
 * Produces sequence numbers, with an overload that takes the key.
 */
package io.gitee.sections.sequence.core;

/**
 * 序号生成器
 */
public interface SequenceGenerator {

    Long next();

    Long next(String key);

}
