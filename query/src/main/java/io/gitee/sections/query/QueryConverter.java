/*
 * Turns an annotated query object into a MyBatis-Plus QueryWrapper by reflection. For each
 * non-static field declared directly on the object's class, convert reads the value through its
 * getter. It adds ORDER BY terms if the field is a collection of Sorter, and adds a WHERE
 * condition through the field's Query annotation and its Operator. After the fields, sorters held
 * by a PageQuery or ListQuery are appended. Sort field names are checked against two patterns
 * before they reach the wrapper.
 */
package io.gitee.sections.query;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.baomidou.mybatisplus.core.toolkit.StringUtils;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.Collection;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * QueryConverter
 *
 */
public final class QueryConverter {
    /**
     * 排序字段中的非法字符
     */
    private static final Pattern PATTERN = Pattern.compile("\\(|\\[|\\n\\*");

    /**
     * 排序字段允许的字符
     */
    private static final Pattern SAFE_SORT_FIELD = Pattern.compile("[A-Za-z0-9_.]+");

    /**
     * 转换
     *
     * @param queryParam queryParam
     * @param <T>        T
     * @return wrapper
     */
    public static <T> QueryWrapper<T> convert(Object queryParam) {
        // Each call starts from a new empty wrapper, so conditions from earlier conversions never
        // carry over.
        QueryWrapper<T> queryWrapper = Wrappers.query();
        return convert(queryWrapper, queryParam);
    }

    /**
     * convert
     *
     * @param queryWrapper queryWrapper
     * @param queryParam   queryParam
     * @param <T>          T
     * @return wrapper
     */
    private static <T> QueryWrapper<T> convert(QueryWrapper<T> queryWrapper, Object queryParam) {
        // getDeclaredFields returns only fields declared on the object's own class, not inherited
        // ones. Inherited sorters of PageQuery or ListQuery therefore reach the wrapper only
        // through queryToSorts.
        Field[] fields = queryParam.getClass().getDeclaredFields();
        for (Field field : fields) {
            // Static fields, such as serialVersionUID, are no query values.
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            // Values are read through JavaBean getters, so every other declared field needs one,
            // or conversion fails with IllegalArgumentException.
            Object value = parseValue(field, queryParam);
            // The value is read once and shared by both steps, so one field can add sort terms
            // and, if annotated, a condition.
            fieldToSort(queryWrapper, field, value);
            fieldToCondition(queryWrapper, field, value);
        }
        // Runs after the field loop, so sorters from PageQuery or ListQuery come after ORDER BY
        // terms from fields.
        queryToSorts(queryWrapper, queryParam);
        return queryWrapper;
    }

    /**
     * isAssignableFrom also matches subclasses, so a query class extending PageQuery gets its
     * inherited sorters here. PageQuery is tested first, and any other object adds nothing.
     */
    private static <T> void queryToSorts(QueryWrapper<T> queryWrapper, Object queryParam) {
        if (PageQuery.class.isAssignableFrom(queryParam.getClass())) {
            buildSorts(queryWrapper, ((PageQuery) queryParam).getSorters());
        } else if (ListQuery.class.isAssignableFrom(queryParam.getClass())) {
            buildSorts(queryWrapper, ((ListQuery) queryParam).getSorters());
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void fieldToSort(QueryWrapper<T> queryWrapper, Field field, Object value) {
        // 排序字段集合,特殊处理
        if (isSortCollection(field)) {
            // A null collection causes no error here, because buildSorts skips null or empty
            // input.
            buildSorts(queryWrapper, (Collection<Sorter>) value);
        }
    }

    private static <T> void fieldToCondition(QueryWrapper<T> queryWrapper, Field field, Object value) {
        Query annotation = field.getDeclaredAnnotation(Query.class);
        if (Objects.isNull(annotation)) {
            // not annotation to ignore
            return;
        }
        Operator operator = parseOperator(annotation);
        // For APPLY the "column" is the raw applySql; otherwise it is the underscore column name.
        String column = parseColumn(field, annotation);
        // condition build
        if (shouldBuildCondition(value, annotation)) {
            operator.buildCondition(queryWrapper, column, value);
        }
    }

    private static boolean shouldBuildCondition(Object value, Query annotation) {
        // Example: with the default flags, a null value gives false here and the field is skipped.
        // With ignoreNull false it passes, and EQ turns it into IS NULL.
        boolean nullValueCheck = Objects.nonNull(value) || !annotation.ignoreNull();
        boolean emptyValueCheck = emptyValueCheck(value, annotation);
        return nullValueCheck && emptyValueCheck;
    }

    private static boolean emptyValueCheck(Object value, Query annotation) {
        // Values that are not strings always pass this check. For a string, "" is skipped only
        // while ignoreEmpty is true, and a blank " " is not empty, so it still builds a condition.
        boolean emptyStringCheck = !(value instanceof CharSequence) || StringUtils.isNotEmpty((CharSequence) value) || !annotation.ignoreEmpty();
        // The same rule applies to a Collection: an empty one is skipped under the default
        // ignoreEmpty, so IN and NOT_IN never receive an empty element list then.
        @SuppressWarnings("unchecked") boolean emptyCollectionCheck = !(value instanceof Collection) || CollectionUtils.isNotEmpty((Collection<Object>) value) || !annotation.ignoreEmpty();
        return emptyStringCheck && emptyCollectionCheck;
    }

    private static Operator parseOperator(Query annotation) {
        // Example: a bare @Query leaves operator at NONE and value at EQ, giving EQ.
        // @Query(operator = LIKE) gives LIKE whatever value holds.
        if (Operator.NONE.equals(annotation.operator())) {
            return annotation.value();
        }
        return annotation.operator();
    }

    private static String parseColumn(Field field, Query annotation) {
        if (Operator.APPLY.equals(parseOperator(annotation))) {
            return annotation.applySql();
        }
        String column = annotation.column();
        if (StringUtils.isBlank(column)) {
            // Example: a field named userName with a blank column maps to "user_name".
            column = StringUtils.camelToUnderline(field.getName());
        }
        return column;
    }

    private static Object parseValue(Field field, Object queryParam) {
        try {
            // This PropertyDescriptor constructor looks up both the getter (getX, or isX for
            // boolean) and the setter, so a field lacking either fails here. The failure is
            // rethrown as IllegalArgumentException with its cause kept.
            PropertyDescriptor descriptor = new PropertyDescriptor(field.getName(), queryParam.getClass());
            return descriptor.getReadMethod().invoke(queryParam);
        } catch (Exception e) {
            throw new IllegalArgumentException("fail to invoke read method of query param", e);
        }
    }


    private static boolean isSortCollection(Field field) {
        // A raw, non-generic type gives false, and so does List<? extends Sorter>, because the
        // wildcard does not equal Sorter.class.
        if (field.getGenericType() instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) field.getGenericType();
            // Any Collection of Sorter, such as List<Sorter> or Set<Sorter>, holds sorters.
            return Collection.class.isAssignableFrom((Class<?>) pt.getRawType()) && pt.getActualTypeArguments()[0].equals(Sorter.class);
        }
        return false;
    }

    private static <T> void buildSorts(QueryWrapper<T> queryWrapper, Collection<Sorter> sorters) {
        if (CollectionUtils.isNotEmpty(sorters)) {
            sorters.forEach(sorter -> {
                checkSortName(sorter);
                // Example: a sorter on createTime with type DESC adds "ORDER BY create_time DESC".
                // Sorters are added in the collection's iteration order.
                String column = StringUtils.camelToUnderline(sorter.getField());
                // Only the type names ASC and DESC, in any case, add ordering. A sorter with any
                // other type is skipped without error.
                if ("ASC".equalsIgnoreCase(sorter.getType().name())) {
                    queryWrapper.orderByAsc(column);
                } else if ("DESC".equalsIgnoreCase(sorter.getType().name())) {
                    queryWrapper.orderByDesc(column);
                }
            });
        }
    }

    /**
     * 检测排序名字是否合法
     *
     * @param sorter 排序字段
     */
    private static void checkSortName(Sorter sorter) {
        // This rejects "(", "[" or a newline followed by "*". The whitelist below then allows only a
        // non-empty name of letters, digits, "_" and ".".
        if (PATTERN.matcher(sorter.getField().toLowerCase()).find()) {
            throw new IllegalArgumentException("sort field is illegal:" + sorter.getField());
        }
        // 排序字段直接拼入 SQL,只允许标识符字符
        if (!SAFE_SORT_FIELD.matcher(sorter.getField()).matches()) {
            // Example: "user.name" passes, while "name desc" fails on the space.
            throw new IllegalArgumentException("sort field is illegal:" + sorter.getField());
        }
    }

    /**
     * The class offers only static methods and is never instantiated.
     */
    private QueryConverter() {
    }
}
