/*
 * Resolves field metadata and builds field choices for match-rule setup from a business bill's
 * entity metadata. getFieldType finds a property by path, where a name containing ENTRY_SEPARTOR
 * such as entryName.field refers to an entry field. It fills a static per-entity cache while it
 * scans. initFieldComboEditControl fills a combo box with the bill's fields, limited to the header
 * or to one linked entry. Entry fields get the entry name prefixed to their value and the entry
 * display name prefixed to each language of their caption. The public sets group dimension-type
 * numbers for callers.
 */
package kd.tmc.cff.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.tmc.cff.common.enums.DimsionEnums;
import kd.tmc.fbp.common.helper.ExpressionFromHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 匹配规则中的一些复用代码
 *
 */
public class MatchRuleUtil {
    /** 允许在维度成员中配置维度映射的维度类型集合 */
    public static final Set<String> ALLOW_DIMENSION_MEMBER_MAP_DIMENSION_TYPE_SET = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    DimsionEnums.ORG.getNumber(),
                    DimsionEnums.CURRENCY.getNumber(),
                    DimsionEnums.SUBJECT.getNumber(),
                    DimsionEnums.SETLTMENT.getNumber(),
                    DimsionEnums.COMPANY.getNumber(),
                    DimsionEnums.CUSTOM.getNumber())));
    /** 系统定义维度 */
    public static final Set<String> SYSTEM_DEFINE_DIMENSION_DIMENSION_TYPE_SET = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    // 组织
                    DimsionEnums.ORG.getNumber(),
                    // 会计期间
                    DimsionEnums.PERIOD.getNumber(),
                    // 币种
                    DimsionEnums.CURRENCY.getNumber(),
                    // 科目
                    DimsionEnums.SUBJECT.getNumber())));
    /** 非系统定义维度 */
    public static final Set<String> CUSTOMER_DEFINE_DIMENSION_DIMENSION_TYPE_SET = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    // 结算账户
                    DimsionEnums.SETLTMENT.getNumber(),
                    // 公司
                    DimsionEnums.COMPANY.getNumber(),
                    // 核算项目
                    DimsionEnums.CUSTOM.getNumber())));

    /** 表达式中，当前拖拽字段分割符 */
    public static final String ENTRY_SEPARTOR = ".";

    /** 缓存字段与元数据的关系 */
    private static Map<String, Map<String, IDataEntityProperty>> PROPERTY_MAP_CACHE = new ConcurrentHashMap<>(8);

    /**
     * 根据字段获取字段类型
     *
     * @param prop       字段
     * @param entityName 实体
     * @return 类型，若不存在，返回null
     */
    public static IDataEntityProperty getFieldType(String prop, String entityName) {
        // The cache is keyed first by entity name and then by property path; the inner map is
        // created on the first lookup for an entity and kept for later calls.
        Map<String, IDataEntityProperty> iDataEntityPropertyMap = PROPERTY_MAP_CACHE.computeIfAbsent(entityName, key -> new ConcurrentHashMap<>(128));
        // A null result is never cached, so asking for a property that does not exist scans the
        // metadata again on every call.
        IDataEntityProperty iDataEntityProperty = iDataEntityPropertyMap.get(prop);
        if (Objects.nonNull(iDataEntityProperty)) {
            return iDataEntityProperty;
        }

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        Collection<EntityType> entityTypeCollection = dataEntityType.getAllEntities().values();
        // Any dot in the name restricts the search to entry types; a name without a dot is
        // searched only in types that are not entries.
        boolean isEntry = prop.contains(MatchRuleUtil.ENTRY_SEPARTOR);
        return getAndCacheProperty(prop, entityTypeCollection, isEntry, iDataEntityPropertyMap);
    }

    /**
     * Walks the entity types in collection order and caches each property under its path
     * (entryName.field for entries, the bare name otherwise) until it reaches the requested one,
     * so properties passed on the way are later served from the cache. It stops at the match,
     * leaving the rest uncached, and returns null if no type holds the path.
     */
    private static IDataEntityProperty getAndCacheProperty(String prop, Collection<EntityType> entityTypes, boolean isEntry, Map<String, IDataEntityProperty> iDataEntityPropertyMap) {
        for (EntityType entityType : entityTypes) {
            String name = "";
            if (isEntry) {
                if (!EntryType.class.isAssignableFrom(entityType.getClass())) {
                    continue;
                }
                name = entityType.getName() + MatchRuleUtil.ENTRY_SEPARTOR;
            } else {
                if (EntryType.class.isAssignableFrom(entityType.getClass())) {
                    continue;
                }
            }
            DataEntityPropertyCollection properties = entityType.getProperties();
            for (IDataEntityProperty entityProperty : properties) {
                String propName = name + entityProperty.getName();
                // Existing cache entries are never overwritten; the requested path cannot be among
                // them because this method only runs after a cache miss for it.
                if (iDataEntityPropertyMap.containsKey(propName)) {
                    continue;
                }
                iDataEntityPropertyMap.put(propName, entityProperty);
                if (EmptyUtil.equals(prop, propName)) {
                    return entityProperty;
                }
            }
        }
        return null;
    }

    /**
     * 根据相应的业务单据、关联实体名初始化控件显示
     *
     * @param businessBill 业务单据
     * @param linkEntityType 关联的实体
     * @param comboEdit 下拉框控件
     */
    public static void initFieldComboEditControl(String businessBill, String linkEntityType, ComboEdit comboEdit) {
        // An empty bill number, or a link entity that is not one of the bill's entities, leaves
        // the combo with no items.
        if (EmptyUtil.isEmpty(businessBill)) {
            comboEdit.setComboItems(Collections.emptyList());
            return;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(businessBill);
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        if (!allEntities.containsKey(linkEntityType)) {
            comboEdit.setComboItems(Collections.emptyList());
            return;
        }
        // needEntry is true when the linked entity is not a BillEntityType. Only then are the
        // linked entry's fields collected and entry fields offered; otherwise only header fields
        // are offered.
        boolean needEntry = !(allEntities.get(linkEntityType) instanceof BillEntityType);

        // 获取关联分录的字段, 字段名到分录属性的映射
        Map<String, EntryProp> entryPropMap = needEntry ? getEntryPropMap(dataEntityType, linkEntityType) : Collections.emptyMap();

        // 获取业务单据所有的字段
        Map<String, LocaleString> fieldColumn = getFields(businessBill, needEntry);

        // 所有的分录属性
        Set<String> entryPropSet = dataEntityType.getProperties()
                .stream()
                .filter(property -> EntryProp.class.isAssignableFrom(property.getClass()))
                .map(property -> (EntryProp) property)
                .flatMap(entryProp -> entryProp.getDynamicCollectionItemPropertyType().getProperties().stream())
                .map(IMetadata::getName)
                .collect(Collectors.toSet());

        // 业务单据字段下拉选项
        List<ComboItem> businessBillComboItemList = new ArrayList<>(fieldColumn.size());

        // One buffer is reused for both value and caption building and is emptied after each use,
        // so text from one field never carries into the next.
        StringBuilder sb = new StringBuilder();

        for (Map.Entry<String, LocaleString> entry : fieldColumn.entrySet()) {
            LocaleString displayName = entry.getValue();
            String key = entry.getKey();
            // 分录属性只有属于关联分录时才可选择，下方会将分录字段重新编码
            if (entryPropSet.contains(key) && !entryPropMap.containsKey(key)) {
                continue;
            }
            // 分录字段附加分录层级前缀
            if (entryPropMap.containsKey(key)) {
                // Example: field amount in entry entryentity gets the value entryentity.amount,
                // and its caption becomes the entry caption, a dot and the field caption in each
                // language the entry caption has.
                EntryProp entryProp = entryPropMap.get(key);
                // 重新编码
                key = sb.append(entryProp.getName()).append(MatchRuleUtil.ENTRY_SEPARTOR).append(key).toString();
                // 重置避免逃逸
                sb.delete(0, sb.length());
                // 重新组装显示，拼接全路径展示
                displayName = getFullDisplayName(displayName, entryProp.getDisplayName(), sb);
            }
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(displayName);
            comboItem.setValue(key);
            businessBillComboItemList.add(comboItem);
        }
        // Replaces any earlier items; in the header-only case the field map comes from
        // Collectors.toMap, so item order is not defined.
        comboEdit.setComboItems(businessBillComboItemList);
    }

    /**
     * 获取字段映射
     *
     * @param businessBill 业务单据
     * @param needEntry 是否包含分录字段
     * @return 字段映射，key-编码、value-显示名称
     */
    private static Map<String, LocaleString> getFields(String businessBill, boolean needEntry) {
        // Supplies the bill's field keys mapped to display names; with an entry link the full map
        // is returned as is and the caller removes fields of other entries.
        Map<String, LocaleString> fieldColumn = ExpressionFromHelper.getFieldColumn(businessBill, false, true);
        if (needEntry) {
            return fieldColumn;
        } else {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(businessBill);
            // 关联的是单据头时，过滤掉分录字段
            Set<String> keySet = dataEntityType.getAllEntities().get(businessBill).getFields().keySet();
            // Collectors.toMap throws NullPointerException if any display name value is null.
            return fieldColumn.entrySet()
                    .stream()
                    .filter(entry -> keySet.contains(entry.getKey()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        }
    }

    /**
     * 获取分录字段名称与分录map
     *
     * @param dataEntityType 主实体类型
     * @param linkEntityType 关联分录名称
     * @return 实际获取到的分录
     */
    private static Map<String, EntryProp> getEntryPropMap(MainEntityType dataEntityType, String linkEntityType) {
        // Looks only at the entry properties directly on the main type for the one named
        // linkEntityType. It maps each item property name of that entry to the EntryProp and stops
        // at the first match. An unknown name gives an empty map, so no field is prefixed.
        Map<String, EntryProp> entryPropMap = new HashMap<>(64);
        List<IDataEntityProperty> entryPropList = dataEntityType.getProperties()
                .stream()
                .filter(property -> EntryProp.class.isAssignableFrom(property.getClass()))
                .collect(Collectors.toList());
        for (IDataEntityProperty iDataEntityProperty : entryPropList) {
            EntryProp entryProp = (EntryProp) iDataEntityProperty;
            if (StringUtils.equals(linkEntityType, entryProp.getName())) {
                entryPropMap.putAll(entryProp.getDynamicCollectionItemPropertyType().getProperties()
                        .stream()
                        .map(IMetadata::getName)
                        .collect(Collectors.toMap(name -> name, name -> entryProp)));
                break;
            }
        }
        return entryPropMap;
    }

    /**
     * 组装全路径显示
     *
     * @param simpleDisplayName 原始显示名，不会被修改
     * @param entryDisplayName 分录显示
     * @param sb 复用的拼接缓冲
     * @return 组装后的配置
     */
    private static LocaleString getFullDisplayName(LocaleString simpleDisplayName, LocaleString entryDisplayName, StringBuilder sb) {
        // 重置避免逃逸
        sb.delete(0, sb.length());
        // 浅复制
        LocaleString displayName = LocaleString.fromMap(simpleDisplayName);
        // Loops over the languages of the entry caption only, writing entry caption,
        // ENTRY_SEPARTOR and field caption, with a missing field caption treated as empty; e.g.
        // Details and Amount give Details.Amount. Languages found only in the field caption keep
        // the plain field caption.
        for (Map.Entry<String, String> localStringEntry : entryDisplayName.entrySet()) {
            String languageType = localStringEntry.getKey();
            String displayNameSimple = (String) displayName.get(languageType);
            // 兼容处理
            displayNameSimple = Objects.isNull(displayNameSimple) ? "" : displayNameSimple;
            displayName.put(languageType, sb.append(localStringEntry.getValue()).append(MatchRuleUtil.ENTRY_SEPARTOR).append(displayNameSimple).toString());
            // 重置避免逃逸
            sb.delete(0, sb.length());
        }
        return displayName;
    }

}
