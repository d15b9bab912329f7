package io.gitee.sections.query;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

import java.util.List;

/**
 * PageQuery
 *
 */
@SuperBuilder(toBuilder = true)
@Data
@NoArgsConstructor
public class PageQuery {
    /**
     * 当前页,默认为 1
     */
    @Builder.Default
    private Long current = 1L;

    /**
     * 每页大小,默认为 10
     */
    @Builder.Default
    private Long pageSize = 10L;

    /**
     * 排序字段集合
     */
    private List<Sorter> sorters;
}
