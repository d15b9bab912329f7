/*
 * Maps each query operator to the MyBatis-Plus QueryWrapper call that adds its condition, with
 * each constant overriding the package-private buildCondition. QueryConverter picks the constant
 * from a field's Query annotation and calls buildCondition with the wrapper, the resolved column
 * and the field's value. Most operators reject a null value with UnsupportedOperationException. EQ
 * and NE turn null into a null test, IS_NULL and IS_NOT_NULL ignore the value, and APPLY passes it
 * on unchecked.
 */
package io.gitee.sections.query;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Operator
 *
 */
@SuppressWarnings("unchecked")
public enum Operator {
    /**
     * 空操作符
     */
    NONE {
        // NONE is the default of Query.operator() and means "not set", so QueryConverter falls
        // back to Query.value(). This body runs only when both are NONE, and then it always
        // throws.
        @Override
        <T> void buildCondition(QueryWrapper<T> wrapper, String column, Object value) {
            throw new UnsupportedOperationException("not support operator: " + this);
        }
    },

    /**
     * 等于
     */
    EQ {
        // A null value reaches here only when the annotation sets ignoreNull to false, and it then
        // becomes "column IS NULL" rather than an equality test.
        @Override
        <T> void buildCondition(QueryWrapper<T> wrapper, String column, Object value) {
            if (Objects.isNull(value)) {
                wrapper.isNull(column);
            } else {
                wrapper.eq(column, value);
            }
        }
    },

    /**
     * 不等于
     */
    NE {
        // Mirrors EQ: null becomes "column IS NOT NULL", and any other value becomes "column <>
        // value".
        @Override
        <T> void buildCondition(QueryWrapper<T> wrapper, String column, Object value) {
            if (Objects.isNull(value)) {
                wrapper.isNotNull(column);
            } else {
                wrapper.ne(column, value);
            }
        }
    },

    /**
     * 大于
     */
    GT {
        // The ordering comparisons GT, GE, LT and LE have no null form. A null value, which can
        // arrive only with ignoreNull false, fails before the wrapper is touched.
        @Override
        <T> void buildCondition(QueryWrapper<T> wrapper, String column, Object value) {
            if (Objects.isNull(value)) {
                throw new UnsupportedOperationException(this + " not support null");
            }
            wrapper.gt(column, value);
        }
    },

    /**
     * 大于或等于
     */
    GE {
        @Override
        <T> void buildCondition(QueryWrapper<T> wrapper, String column, Object value) {
            if (Objects.isNull(value)) {
                throw new UnsupportedOperationException(this + " not support null");
            }
            wrapper.ge(column, value);
        }
    },

    /**
     * 小于
     */
    LT {
        @Override
        <T> void buildCondition(QueryWrapper<T> wrapper, String column, Object value) {
            if (Objects.isNull(value)) {
                throw new UnsupportedOperationException(this + " not support null");
            }
            wrapper.lt(column, value);
        }
    },

    /**
     * 小于或等于
     */
    LE {
        @Override
        <T> void buildCondition(QueryWrapper<T> wrapper, String column, Object value) {
            if (Objects.isNull(value)) {
                throw new UnsupportedOperationException(this + " not support null");
            }
            wrapper.le(column, value);
        }
    },

    /**
     * 模糊查询
     */
    LIKE {
        // MyBatis-Plus wraps the value in wildcards on both sides, so "ab" matches as "%ab%".
        // LIKE_LEFT below gives "%ab" and LIKE_RIGHT gives "ab%".
        @Override
        <T> void buildCondition(QueryWrapper<T> wrapper, String column, Object value) {
            if (Objects.isNull(value)) {
                throw new UnsupportedOperationException(this + " not support null");
            }
            wrapper.like(column, value);
        }
    },

    /**
     * 模糊查询
     */
    LIKE_LEFT {
        @Override
        <T> void buildCondition(QueryWrapper<T> wrapper, String column, Object value) {
            if (Objects.isNull(value)) {
                throw new UnsupportedOperationException(this + " not support null");
            }
            wrapper.likeLeft(column, value);
        }
    },

    /**
     * 模糊查询
     */
    LIKE_RIGHT {
        @Override
        <T> void buildCondition(QueryWrapper<T> wrapper, String column, Object value) {
            if (Objects.isNull(value)) {
                throw new UnsupportedOperationException(this + " not support null");
            }
            wrapper.likeRight(column, value);
        }
    },

    /**
     * 模糊查询取反
     */
    NOT_LIKE {
        @Override
        <T> void buildCondition(QueryWrapper<T> wrapper, String column, Object value) {
            if (Objects.isNull(value)) {
                // Unlike its siblings, this message spells the operator as "NOT LIKE" rather than
                // using the constant's toString.
                throw new UnsupportedOperationException("NOT LIKE not support null");
            }
            wrapper.notLike(column, value);
        }
    },

    /**
     * 字段为空
     */
    IS_NULL {
        // The value is not used here. Under the default ignoreNull, however, a null field skips
        // this call, so the field must hold some non-null value for the test to be added.
        @Override
        <T> void buildCondition(QueryWrapper<T> wrapper, String column, Object value) {
            wrapper.isNull(column);
        }
    },

    /**
     * 字段不为空
     */
    IS_NOT_NULL {
        @Override
        <T> void buildCondition(QueryWrapper<T> wrapper, String column, Object value) {
            wrapper.isNotNull(column);
        }
    },

    /**
     * 字段包含于
     */
    IN {
        @Override
        <T> void buildCondition(QueryWrapper<T> wrapper, String column, Object value) {
            if (Objects.isNull(value)) {
                throw new UnsupportedOperationException(this + " not support null");
            }
            // The value must be a Collection, or this cast throws ClassCastException. Its elements
            // become the varargs of in. QueryConverter skips an empty collection under the default
            // ignoreEmpty.
            Collection<?> array = (Collection<?>) value;
            wrapper.in(column, array.toArray());
        }
    },

    /**
     * 字段不包含于
     */
    NOT_IN {
        @Override
        <T> void buildCondition(QueryWrapper<T> wrapper, String column, Object value) {
            if (Objects.isNull(value)) {
                throw new UnsupportedOperationException(this + " not support null");
            }
            // Same value rules as IN, producing a NOT IN test.
            Collection<?> array = (Collection<?>) value;
            wrapper.notIn(column, array.toArray());
        }
    },

    /**
     * 字段在某个区间内
     */
    BETWEEN {
        @Override
        <T> void buildCondition(QueryWrapper<T> wrapper, String column, Object value) {
            if (Objects.isNull(value)) {
                throw new UnsupportedOperationException(this + " not support null");
            }
            // The value must be a List with at least two elements. The first is the lower bound,
            // the second is the upper bound, and any further elements are ignored. For example,
            // [10, 20] gives "column BETWEEN 10 AND 20", while a shorter list throws
            // IndexOutOfBoundsException.
            List<?> pair = (List<?>) value;
            wrapper.between(column, pair.get(0), pair.get(1));
        }
    },

    /**
     * 字段不在某个区间内
     */
    NOT_BETWEEN {
        @Override
        <T> void buildCondition(QueryWrapper<T> wrapper, String column, Object value) {
            if (Objects.isNull(value)) {
                throw new UnsupportedOperationException(this + " not support null");
            }
            // Same list rules as BETWEEN, producing a NOT BETWEEN range test.
            List<?> pair = (List<?>) value;
            wrapper.notBetween(column, pair.get(0), pair.get(1));
        }
    },

    /**
     * 自定义SQL
     */
    APPLY {
        // Here the column argument carries Query.applySql, chosen by QueryConverter.parseColumn.
        // The value is passed as the single argument of apply, filling its {0} placeholder.
        @Override
        <T> void buildCondition(QueryWrapper<T> wrapper, String applySql, Object value) {
            wrapper.apply(applySql, value);
        }
    };

    /**
     * build
     *
     * @param wrapper wrapper
     * @param column  column
     * @param value   value
     */
    abstract <T> void buildCondition(QueryWrapper<T> wrapper, String column, Object value);
}
