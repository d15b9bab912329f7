package io.gitee.sections.query;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Sorter
 *
 */
@SuperBuilder(toBuilder = true)
@Data
@NoArgsConstructor
public class Sorter {
    /**
     * 排序字段,Java 字段名(驼峰)
     */
    private String field;

    /**
     * 排序方式
     */
    private SortType type;
}
