/*
 * Searches QFilter trees and builds entry field paths from entity metadata. The three lookup
 * methods flatten each top-level filter with getAllQFilter into the filter itself plus every
 * nested filter, depth first. They return the first node that passes their test, checking one
 * top-level filter's whole tree before moving to the next. getEntryPropertyS maps entry names to
 * the set of their field paths written as entry.field.
 */
package kd.tmc.cff.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;

public class QFilterUtil {

    /**
     * 查询filter 条件中，属性等于key的filter
     *
     * @param qFilterList qfilter
     * @param key         key
     * @return qfilter
     */
    public static QFilter getQFilterByKey(List<QFilter> qFilterList, String key) {
        // Returns null when no node in any tree has exactly this property, and also for an empty
        // list; a node whose property is null makes equals throw NullPointerException.
        for (QFilter qFilter : qFilterList) {
            List<QFilter> allDataList = new ArrayList<>(16);
            getAllQFilter(qFilter, allDataList);
            Optional<QFilter> first = allDataList.stream().filter(item -> item.getProperty().equals(key)).findFirst();
            if (first.isPresent()) {
                return first.get();
            }
        }
        return null;
    }

    /**
     * 查询filter 条件中，包含key的filter
     *
     * @param qFilterList qfilter
     * @param key         key
     * @return qfilter
     */
    public static QFilter containQFilterByKey(List<QFilter> qFilterList, String key) {
        for (QFilter qFilter : qFilterList) {
            List<QFilter> allDataList = new ArrayList<>(16);
            getAllQFilter(qFilter, allDataList);
            // Substring match: key amount also matches e.amount or amountx, so the first such node
            // in depth-first order wins.
            Optional<QFilter> first = allDataList.stream().filter(item -> item.getProperty().contains(key)).findFirst();
            if (first.isPresent()) {
                return first.get();
            }
        }
        return null;
    }

    /**
     * 查询filter 条件中，属性等于key且比较符等于cp的filter
     * @param qFilterList qfilter
     * @param key key
     * @param cp cp
     * @return qfilter
     */
    public static QFilter getQFilterByKeyAndCp(List<QFilter> qFilterList, String key, String cp) {
        for (QFilter qFilter : qFilterList) {
            List<QFilter> allDataList = new ArrayList<>(16);
            getAllQFilter(qFilter, allDataList);
            // Property and compare operator must both match exactly; a node on the same property
            // with a different operator is skipped.
            Optional<QFilter> first = allDataList.stream().filter(item -> item.getProperty().equals(key)&&item.getCP().equals(cp)).findFirst();
            if (first.isPresent()) {
                return first.get();
            }
        }
        return null;
    }

    /**
     * 获取filter中的所有QFilter
     */
    public static void getAllQFilter(QFilter qFilter,List<QFilter> qFilterList) {
            // Appends the node before recursing into its nested filters, so a parent always
            // precedes its children; results go into the caller's list and nothing is returned.
            qFilterList.add(qFilter);
            List<QFilter.QFilterNest> nests = qFilter.getNests(true);
            for (QFilter.QFilterNest nest : nests) {
                QFilter filter = nest.getFilter();
                getAllQFilter(filter,qFilterList);
            }
    }

    /**
     * Same depth-first walk, but only nodes whose property equals key are appended; a null
     * property on any visited node throws NullPointerException.
     */
    public static void getAllQFilterByKey(QFilter qFilter,String key,List<QFilter> qFilterList) {
        if (qFilter.getProperty().equals(key)) {
            qFilterList.add(qFilter);
        }
        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        for (QFilter.QFilterNest nest : nests) {
            QFilter filter = nest.getFilter();
            getAllQFilterByKey(filter,key,qFilterList);
        }
    }


    /**
     * Single-entry form that returns this entry's set from the map built by the list overload.
     */
    public static Set<String> getEntryPropertyS(String entryName, String entry) {
        return getEntryPropertyS(entryName, Collections.singletonList(entry)).get(entry);
    }


    public static Map<String, Set<String>> getEntryPropertyS(String entryName, List<String> entrys) {
        Map<String, Set<String>> map = new HashMap<>(entrys.size());
        // entryName is the main entity number whose metadata is loaded; each requested entry must
        // be one of its entities.
        Map<String, EntityType> allEntities = EntityMetadataCache.getDataEntityType(entryName).getAllEntities();
        for (String entry : entrys) {
            // An entry name that is not an entity of entryName makes get return null and the
            // getFields call throw NullPointerException; for entry e and field f the stored path
            // is e.f.
            Set<String> propSet = allEntities.get(entry).getFields().values().stream().map(d -> entry + "." + d.getName()).collect(Collectors.toSet());
            map.put(entry, propSet);
        }
        return map;
    }
}
