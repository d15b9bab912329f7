package io.gitee.sections.query;

/**
 * 排序方式
 *
 */
public enum SortType {
    /**
     * 升序
     */
    ASC,

    /**
     * 降序
     */
    DESC
}
