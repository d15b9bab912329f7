/*
 * Holds the settings of one sequence: its key, initial value, step size, cache size and cache
 * mode. Every setter except setInitial checks its argument and throws IllegalArgumentException on
 * a bad value. The full constructor and copy route every value through those setters. Equality and
 * hashing depend on the key alone, so two definitions with the same key but different steps or
 * cache sizes are equal.
 */
package io.gitee.sections.sequence.core;

import java.util.Objects;

/**
 * Sequence 定义
 * 对应 SEQ_SEQUENCE 表 的一行记录
 */
public class SequenceDefinition {

    /**
     * 序号 key
     */
    private String key;

    /**
     * 序号初始值
     */
    private long initial = 0;

    /**
     * 步长
     */
    private int stepSize = 1;

    /**
     * 缓存大小
     */
    private int cacheSize = 50;

    /**
     * 缓存方式
     */
    private String cacheMode = "inMemory";

    /**
     * Only the key is set here, so the other fields keep their defaults: initial 0, step 1, cache
     * 50 and mode inMemory.
     */
    public SequenceDefinition(String key) {
        this.setKey(key);
    }

    /**
     * Each argument goes through its setter, so an invalid value throws before the object is
     * returned.
     */
    public SequenceDefinition(String key, long initial, int stepSize, int cacheSize, String cacheMode) {
        this.setKey(key);
        this.setInitial(initial);
        this.setStepSize(stepSize);
        this.setCacheSize(cacheSize);
        this.setCacheMode(cacheMode);
    }

    public void setInitial(long initial) {
        this.initial = initial;
    }

    public void setKey(String key) {
        if (Objects.isNull(key) || key.length() > 255) {
            throw new IllegalArgumentException("sequence key should not be null or longer than 255");
        }
        this.key = key;
    }

    public void setCacheSize(int cacheSize) {
        if (cacheSize <= 0) {
            throw new IllegalArgumentException("sequence cache size should be positive");
        }
        this.cacheSize = cacheSize;
    }

    /**
     * Only zero is rejected, so a negative step is allowed and makes grown numbers decrease.
     */
    public void setStepSize(int stepSize) {
        if (stepSize == 0) {
            throw new IllegalArgumentException("sequence step size should not be zero");
        }
        this.stepSize = stepSize;
    }

    public void setCacheMode(String cacheMode) {
        if (Objects.isNull(cacheMode) || cacheMode.length() > 255) {
            throw new IllegalArgumentException("cache mode should not be null or longer than 255");
        }
        this.cacheMode = cacheMode;
    }

    public SequenceDefinition copy() {
        return new SequenceDefinition(key, initial, stepSize, cacheSize, cacheMode);
    }

    public String getKey() {
        return key;
    }

    public long getInitial() {
        return initial;
    }

    public int getStepSize() {
        return stepSize;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    public String getCacheMode() {
        return cacheMode;
    }

    @Override
    public String toString() {
        return "SequenceDefinition(key=" + this.getKey() + ", initial=" + this.getInitial() + ", stepSize=" + this.getStepSize() + ", cacheSize=" + this.getCacheSize() + ", cacheMode=" + this.getCacheMode() + ")";
    }

    /**
     * Skips setKey, so the key stays null until it is set.
     */
    public SequenceDefinition() {}

    /**
     * Only the key is compared. The canEqual check lets a subclass refuse equality with this
     * class.
     */
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof SequenceDefinition)) return false;
        final SequenceDefinition other = (SequenceDefinition) o;
        if (!other.canEqual(this)) return false;
        final Object thisKey = this.getKey();
        final Object otherKey = other.getKey();
        if (thisKey == null ? otherKey != null : !thisKey.equals(otherKey)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof SequenceDefinition;
    }

    /**
     * The hash comes from the key alone, which keeps it consistent with equals; a null key
     * contributes 43.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object thisKey = this.getKey();
        result = result * PRIME + (thisKey == null ? 43 : thisKey.hashCode());
        return result;
    }
}
