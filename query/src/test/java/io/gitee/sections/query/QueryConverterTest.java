/*
 * Checks how QueryConverter turns annotated fields of a query object into a MyBatis-Plus
 * QueryWrapper. It covers each operator's SQL and bound values, ORDER BY built from Sorter lists,
 * refusal of unsafe sort fields, paging defaults, skipping of null and empty values, and which
 * annotation attribute picks the operator. Conditions are joined with AND in field declaration
 * order. CamelCase names become snake_case columns unless column is given.
 */
package io.gitee.sections.query;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.SuperBuilder;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class QueryConverterTest {

    /**
     * One field per operator; several fields share a column through column, which replaces the
     * snake_case name.
     */
    @Data
    @Builder
    static class AllOperators {
        private static final long serialVersionUID = 1L;
        @Query
        private String name;
        @Query(Operator.NE)
        private Integer status;
        @Query(value = Operator.GT, column = "score")
        private Integer scoreAbove;
        @Query(value = Operator.GE, column = "age")
        private Integer ageFrom;
        @Query(value = Operator.LT, column = "score")
        private Integer scoreBelow;
        @Query(value = Operator.LE, column = "age")
        private Integer ageTo;
        @Query(Operator.LIKE)
        private String title;
        @Query(Operator.LIKE_LEFT)
        private String suffix;
        @Query(Operator.LIKE_RIGHT)
        private String prefix;
        @Query(Operator.NOT_LIKE)
        private String remark;
        /**
         * IS_NULL and IS_NOT_NULL only need a non-null value to switch on and bind nothing, as the
         * parameter list below shows.
         */
        @Query(Operator.IS_NULL)
        private Boolean deletedAt;
        @Query(Operator.IS_NOT_NULL)
        private Boolean updatedAt;
        @Query(value = Operator.IN, column = "type")
        private List<Integer> typeIn;
        @Query(value = Operator.NOT_IN, column = "type")
        private List<Integer> typeNotIn;
        @Query(value = Operator.BETWEEN, column = "created")
        private List<Integer> createdBetween;
        @Query(value = Operator.NOT_BETWEEN, column = "created")
        private List<Integer> createdNotBetween;
        /**
         * The {0} in applySql becomes a bound ? that carries the field value.
         */
        @Query(operator = Operator.APPLY, applySql = "FIND_IN_SET({0}, tags)")
        private String tag;
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    @SuperBuilder
    static class UserPageQuery extends PageQuery {
        @Query
        private String userName;
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    @SuperBuilder
    static class UserListQuery extends ListQuery {
        private Set<Sorter> extraSorters;
    }

    /**
     * skippedNull stays null, and by default the empty string and empty list are dropped; keptNull
     * and keptEmpty switch that skipping off.
     */
    @Data
    @Builder
    static class NullAndEmpty {
        @Query
        private String skippedNull;
        @Query
        private String skippedEmpty;
        @Query
        private List<Integer> skippedEmptyList;
        @Query(ignoreNull = false)
        private String keptNull;
        @Query(ignoreEmpty = false)
        private String keptEmpty;
    }

    @Data
    @Builder
    static class OperatorChoice {
        /**
         * When both attributes are set, operator decides, so this becomes age > ? rather than
         * LIKE.
         */
        @Query(value = Operator.LIKE, operator = Operator.GT, column = "age")
        private Integer operatorWins;
        @Query(value = Operator.APPLY, applySql = "YEAR(born) = {0}")
        private Integer bornYear;
    }

    @Data
    @Builder
    static class NullRefused {
        /**
         * With ignoreNull off, a null under the default operator becomes IS NULL, but under GT
         * convert throws UnsupportedOperationException.
         */
        @Query(value = Operator.GT, ignoreNull = false)
        private Integer age;
    }

    @Test
    void everyOperatorBuildsItsCondition() {
        QueryWrapper<Object> wrapper = QueryConverter.convert(AllOperators.builder()
                .name("n").status(1).scoreAbove(2).ageFrom(3).scoreBelow(4).ageTo(5)
                .title("t").suffix("s").prefix("p").remark("r").deletedAt(true).updatedAt(true)
                .typeIn(Arrays.asList(6, 7)).typeNotIn(Collections.singletonList(8))
                .createdBetween(Arrays.asList(9, 10)).createdNotBetween(Arrays.asList(11, 12))
                .tag("x").build());

        assertEquals("(name = ? AND status <> ? AND score > ? AND age >= ? AND score < ? AND age <= ?"
                + " AND title LIKE ? AND suffix LIKE ? AND prefix LIKE ? AND remark NOT LIKE ?"
                + " AND deleted_at IS NULL AND updated_at IS NOT NULL AND type IN (?,?) AND type NOT IN (?)"
                + " AND created BETWEEN ? AND ? AND created NOT BETWEEN ? AND ? AND FIND_IN_SET(?, tags))",
                wrapper.getTargetSql());
        // LIKE and NOT_LIKE wrap the value in %, LIKE_LEFT puts % before it and LIKE_RIGHT after
        // it; the IS NULL pair adds no values.
        assertEquals(Arrays.asList("n", 1, 2, 3, 4, 5, "%t%", "%s", "p%", "%r%", 6, 7, 8, 9, 10, 11, 12, "x"),
                params(wrapper));
    }

    @Test
    void sortersOfQueryAndSorterFieldsBecomeOrderBy() {
        QueryWrapper<Object> page = QueryConverter.convert(UserPageQuery.builder().userName("a")
                .sorters(Arrays.asList(sorter("createTime", SortType.DESC), sorter("id", SortType.ASC))).build());
        // Sorter fields are turned into snake_case and kept in list order.
        assertEquals("(user_name = ?) ORDER BY create_time DESC,id ASC", page.getTargetSql());

        QueryWrapper<Object> list = QueryConverter.convert(UserListQuery.builder()
                .extraSorters(Collections.singleton(sorter("userName", SortType.ASC)))
                .sorters(Collections.singletonList(sorter("id", SortType.DESC))).build());
        // With no conditions, the SQL starts directly at ORDER BY.
        assertEquals(" ORDER BY user_name ASC,id DESC", list.getTargetSql());
    }

    @Test
    void illegalSortFieldsAreRefused() {
        // A space, a semicolon, parentheses or brackets in a sort field make convert throw.
        for (String field : Arrays.asList("name desc", "id;drop", "count(id)", "a[0]")) {
            UserPageQuery query = UserPageQuery.builder()
                    .sorters(Collections.singletonList(sorter(field, SortType.ASC))).build();
            assertThrows(IllegalArgumentException.class, () -> QueryConverter.convert(query), field);
        }
    }

    @Test
    void pagingDefaultsUnlessSet() {
        // Unset builders fall back to current 1, pageSize 10 and limit 50; a value that is set
        // replaces the default.
        UserPageQuery page = UserPageQuery.builder().build();
        assertEquals(1L, page.getCurrent());
        assertEquals(10L, page.getPageSize());
        assertEquals(3L, UserPageQuery.builder().current(3L).build().getCurrent());
        assertEquals(50L, UserListQuery.builder().build().getLimit());
        assertEquals(5L, UserListQuery.builder().limit(5L).build().getLimit());
    }

    @Test
    void nullAndEmptyValuesSkippedUnlessIgnoreIsOff() {
        QueryWrapper<Object> wrapper = QueryConverter.convert(NullAndEmpty.builder()
                .skippedEmpty("").skippedEmptyList(Collections.emptyList()).keptEmpty("").build());
        assertEquals("(kept_null IS NULL AND kept_empty = ?)", wrapper.getTargetSql());
        // Only the kept empty string is bound; IS NULL binds nothing.
        assertEquals(Collections.singletonList(""), params(wrapper));
    }

    @Test
    void operatorAttributeWinsOverValueAndApplyWorksThroughValue() {
        QueryWrapper<Object> wrapper = QueryConverter.convert(OperatorChoice.builder().operatorWins(1).bornYear(1990).build());
        assertEquals("(age > ? AND YEAR(born) = ?)", wrapper.getTargetSql());
        assertEquals(Arrays.asList(1, 1990), params(wrapper));
    }

    @Test
    void operatorThatRefusesNullThrowsWhenNullIsKept() {
        assertThrows(UnsupportedOperationException.class, () -> QueryConverter.convert(NullRefused.builder().build()));
    }

    private static Sorter sorter(String field, SortType type) {
        return Sorter.builder().field(field).type(type).build();
    }

    /**
     * MyBatis-Plus names bound values MPGENVAL1, MPGENVAL2 and so on in binding order, so reading
     * them by index gives the values in SQL order.
     */
    private static List<Object> params(QueryWrapper<?> wrapper) {
        Map<String, Object> pairs = wrapper.getParamNameValuePairs();
        return IntStream.rangeClosed(1, pairs.size()).mapToObj(i -> pairs.get("MPGENVAL" + i)).collect(Collectors.toList());
    }
}
