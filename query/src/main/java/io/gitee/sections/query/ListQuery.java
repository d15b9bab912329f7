package io.gitee.sections.query;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

import java.util.List;

/**
 * ListQuery
 *
 */
@SuperBuilder(toBuilder = true)
@Data
@NoArgsConstructor
public class ListQuery {
    /**
     * 结果数量上限
     */
    @Builder.Default
    private Long limit = 50L;

    /**
     * 排序字段集合
     */
    private List<Sorter> sorters;
}
