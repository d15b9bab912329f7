package io.gitee.sections.query;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 查询注解
 *
 */
@Documented
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Query {
    /**
     * 查询操作符,operator 未指定时使用
     *
     * @return 匹配类型
     */
    Operator value() default Operator.EQ;

    /**
     * 查询操作符
     *
     * @return 操作符
     */
    Operator operator() default Operator.NONE;

    /**
     * 数据库字段
     *
     * @return 数据库字段
     */
    String column() default "";

    /**
     * 字段不为空, 忽略null
     *
     * @return bool
     */
    boolean ignoreNull() default true;

    /**
     * 字段不为空, 忽略空(空串、空集合)
     *
     * @return bool
     */
    boolean ignoreEmpty() default true;

    /**
     * APPLY
     *
     * @return custom sql
     */
    String applySql() default "";
}
