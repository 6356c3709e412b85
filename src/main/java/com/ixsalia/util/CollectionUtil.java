package com.ixsalia.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 处理List, Map, Set等接口实现类的一些公用方法
 */
public class CollectionUtil {

    /**
     * 从集合中对元素按规则进行分组<br/>
     * 如: 集合记录餐品信息, 每个元素类型为 Product<br/>
     * 现在要把 (ProductKindId,ProductName) 相同的餐品分为一组<br/>
     * 可以根据餐品的 keyExtractor 为餐品返回一个字符串的key, 用以分组操作, 即字符串 productKindId + "___" + productName.
     *
     * @param collection 要处理的对象集合
     * @param keyExtractor 根据元素内容返回分组key的函数
     * @param <K> key的类型, 如: String
     * @param <V> 原集合的元素类型, 如: Product
     * @return 返回一个按照元素内容分组后的map, map的key为keyExtractor返回的key, 其对应的值为集合(存放原element元素)
     */
    public static <K, V> LinkedHashMap<K, ArrayList<V>> groupBy(Collection<V> collection, KeyExtractor<K, V> keyExtractor) {
        // LinkedHashMap keeps groups in the order their keys first appear, and each group keeps
        // collection order; empty input gives an empty map.
        final LinkedHashMap<K, ArrayList<V>> out = new LinkedHashMap<>();

        // 按照规则对集合进行分组
        for (V v : collection) {
            final K key = keyExtractor.extractKey(v);
            // Keys are matched by equals and hashCode, so the key type needs both consistent; a
            // null key forms its own group.
            if (!out.containsKey(key)) {
                out.put(key, new ArrayList<V>());
            }
            out.get(key).add(v);
        }

        return out;
    }

    /**
     * 查找集合中第一个符合条件的元素
     *
     * @param collection 要处理的对象集合
     * @param predicate 筛选条件
     * @param <T> 集合中元素类型
     * @return 如果集合中不存在符合条件的元素, 则返回 null
     */
    @Nullable
    public static <T> T findFirst(Collection<T> collection, Predicate<T> predicate) {
        for (T t : collection) {
            final boolean accept = predicate.accept(t);
            if (accept) {
                return t;
            }
        }
        // Null is also returned when the first matching element is itself null.
        return null;
    }

    /**
     * 删除集合中符合条件的对象
     *
     * @param collection 要处理的对象集合
     * @param predicate 筛选条件
     * @return 如果删除成功返回true
     * @param <T> 集合中元素类型
     */
    public static <T> boolean removeMatching(Collection<T> collection, Predicate<T> predicate) {
        boolean removed = false;

        // Removal goes through the iterator, so the collection must support Iterator.remove, or
        // UnsupportedOperationException is thrown.
        for (Iterator<T> iterator = collection.iterator(); iterator.hasNext(); ) {
            T t = iterator.next();
            if (predicate.accept(t)) {
                iterator.remove();
                removed = true;
            }
        }

        return removed;
    }

    /**
     * 查找集合中与t比较相等的元素
     *
     * @param collection 要处理的对象集合
     * @param t 比较对象
     * @param comparator 比较器
     * @param <T> 集合中元素类型
     * @return 返回相等的元素
     */
    @Nullable
    public static <T> T findEqual(Collection<T> collection, T t, Comparator<T> comparator) {
        for (T t1 : collection) {
            // Equality is decided by the comparator alone, not equals; the first element comparing
            // 0 is returned.
            if (comparator.compare(t1, t) == 0) {
                return t1;
            }
        }

        return null;
    }

    /**
     * 根据条件过滤集合中的元素
     *
     * @param collection 要处理的对象集合
     * @param predicate 筛选条件
     * @return 通过筛选的对象列表
     * @param <T> 集合中元素类型
     */
    @NonNull
    public static <T> ArrayList<T> filter(Collection<T> collection, Predicate<T> predicate) {
        // Always a new list in input order; the input is left unchanged.
        final ArrayList<T> out = new ArrayList<>();
        for (T t : collection) {
            if (predicate.accept(t)) {
                out.add(t);
            }
        }
        return out;
    }


    /**
     * 按mapping函数映射不同类型或内容的对象, 并对其进行累加操作
     *
     * @param collection 要处理的对象集合
     * @param mapper mapping函数
     * @return 累加后的结果
     * @param <T> 集合中元素类型
     */
    public static <T> double sumOf(Collection<T> collection, Mapper<T, Double> mapper) {
        double sum = 0;
        for (T t : collection) {
            // A null from mapper throws NullPointerException on unboxing; empty input gives 0.
            sum += mapper.apply(t);
        }
        return sum;
    }

    /* ************************************* 定义新的接口 ********************************************/

    /**
     * 一个接口, 用于将一个对象转换成另一个对象或类型, 比如 String -> Integer
     *
     * @param <P> 输入对象的类型
     * @param <R> 输出结果的类型
     */
    public interface Mapper<P, R> {
        R apply(P p);
    }

    /**
     * 一个接口, 返回一个证明对象是正确还是错误的
     *
     * @param <T> 对象类型
     */
    public interface Predicate<T> {
        boolean accept(T t);
    }

    /**
     * 定义一个接口, 接口的功能是给出对象中的 key, key的类型为 K
     * 如: 对象类型 V=Long
     * KeyExtractor<String, Long> keyExtractor = new KeyExtractor<>() {
     *     public String extractKey(Long t) {
     *         return String.valueOf(t);
     *     }
     * };
     * @param <K> key的类型
     * @param <V> 对象的类型
     */
    public interface KeyExtractor<K, V>  {
        /**
         * 从对象中分析处 key,
         * 如对于一个餐品, 同一餐品类型(productKindId)下相同名称(name)的餐品属于同一组后, 可以返回 productKindId + "___" + name 作为key
         * 注意这个key不是产品的唯一id
         *
         * @param t 数据类型
         * @return 类型数据解析出来的key, 用于分组
         */
        K extractKey(V t);
    }



    /**
     * 从源列表中 删除与筛选条件 匹配的 数据
     *
     * @param originalList 原list
     * @param predicate 判断条件, 为null时删除范围内的全部数据
     * @param <T>
     * @return 返回 true ，则说明数据源已改变
     */
    public static <T> boolean removeMatchingInRange(List<T> originalList, Predicate<T> predicate, int start, int count) {
        // start may equal the list size only with count 0, which removes nothing.
        if (start <0 || start> originalList.size()) {
            throw new IllegalArgumentException("start must than 0 and low list size");
        }
        // Example: size 5, start 2, count 3 visits indices 4, 3, 2. A negative count passes this
        // check and the loop does nothing.
        if (start + count > originalList.size()) {
            throw new IllegalArgumentException("start + count must  low list size");
        }

        boolean hasChangeData = false;
        // 从后往前删除, 避免下标错位
        for (int i = start + count - 1; i >= start; i--) {
            // A null predicate removes every element in the range.
            if (predicate != null) {
                T t = originalList.get(i);
                if (predicate.accept(t)) {
                    originalList.remove(i);
                    hasChangeData = true;
                }
            } else {
                originalList.remove(i);
                hasChangeData = true;
            }
        }
        return hasChangeData;
    }
}
