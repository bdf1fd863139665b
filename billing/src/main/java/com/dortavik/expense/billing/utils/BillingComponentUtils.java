/*
 * Compares two objects of the same bean type by reflection and returns ChangeLogDetail entries,
 * each giving a field name with its old and new text, for getters marked @BillingComponent.
 * getBillingComponentChanges walks every bean property and records annotated ones whose values
 * differ or whose owner is missing on one side. It recurses into all other property values.
 * Collections go to getBillingComponentChangesCollection, which pairs elements by their
 * @UniqueKeyGetter value and feeds each pair back into getBillingComponentChanges.
 * getBillingComponentChanges logs and swallows failures, so its callers get the entries collected
 * so far rather than an exception.
 */
package com.dortavik.expense.billing.utils;

import com.google.common.collect.Sets;
import com.dortavik.compass.vendorcontractapi.annotations.BillingComponent;
import com.dortavik.compass.vendorcontractapi.annotations.UniqueKeyGetter;
import com.dortavik.expense.billing.entity.mysql.ChangeLogDetail;

import java.beans.FeatureDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.hibernate.proxy.HibernateProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BillingComponentUtils {

    private static final Logger log = LoggerFactory.getLogger(BillingComponentUtils.class);

    private static String ERROR_STRING_PREFIX = "[ANNOTATION COMPARATOR] : ";

    /**
     * These are leaf types where recursion stops. A new set is built on every call.
     */
    private static Set<Class> primitiveDataTypes() {
        return Sets.newHashSet(
                String.class, Boolean.class, Long.class, Integer.class, BigDecimal.class, BigInteger.class);
    }

    /**
     * Unwraps a Hibernate proxy to the class of the entity behind it, so Introspector sees the
     * entity's properties rather than the proxy's. Null input gives null.
     */
    private static Class getImplementationClass(Object object) {
        if (object instanceof HibernateProxy) {
            return ((HibernateProxy) object)
                    .getHibernateLazyInitializer()
                    .getImplementation()
                    .getClass();
        } else if (object != null) {
            return object.getClass();
        }
        return null;
    }

    /**
     * A missing owner is rendered as an empty string, so an added or removed object shows "" as
     * its old or new value.
     */
    private static String getNullableStringValue(Method getter, Object object)
            throws InvocationTargetException, IllegalAccessException {
        if (object == null) {
            return "";
        } else {
            return getter.invoke(object).toString();
        }
    }

    private static Object getNullableValue(Method getter, Object object)
            throws InvocationTargetException, IllegalAccessException {
        if (object == null) {
            return null;
        } else {
            return getter.invoke(object);
        }
    }

    /**
     * BigDecimal is compared by value, ignoring scale: 1.0 and 1.00 count as equal here, whereas
     * BigDecimal.equals would report a change.
     */
    private static boolean equalsPrimitive(Object object1, Object object2) {
        if (object1 instanceof BigDecimal) {
            return ((BigDecimal) object1).compareTo((BigDecimal) object2) == 0;
        }
        return object1.equals(object2);
    }

    public static List<ChangeLogDetail> getBillingComponentChanges(Object object1, Object object2) {
        // This covers both the same instance and both arguments being null.
        if (object1 == object2) {
            return Collections.emptyList();
        }

        // The non-null side supplies the class and the values used for label prefixes. Callers
        // reach this point with at least one side non-null.
        Object notNullObject = object1 == null ? object2 : object1;
        Class objectClass = getImplementationClass(notNullObject);
        // Objects of different runtime classes yield no entries. The raw getClass() is compared
        // here, not the unwrapped proxy class.
        if (object1 != null && object2 != null && object1.getClass() != object2.getClass()) {
            return Collections.emptyList();
        }

        // Enums and leaf types have no bean properties to compare. A change in them is recorded
        // one level up, when the getter returning them is annotated.
        if (objectClass.isEnum() || primitiveDataTypes().contains(objectClass)) {
            return Collections.emptyList();
        } else {
            List<ChangeLogDetail> changeLogDetails = new ArrayList<>();
            try {
                // Stopping introspection at Object leaves out getClass. Keying the descriptors by
                // property name lets the label lookup below find a sibling property.
                Map<String, PropertyDescriptor> propertyDescriptorMap =
                        Arrays.stream(Introspector.getBeanInfo(objectClass, Object.class).getPropertyDescriptors())
                                .collect(Collectors.toMap(FeatureDescriptor::getName, Function.identity()));

                propertyDescriptorMap.forEach(
                        (key, propertyDescriptor) -> {
                            try {
                                Method getter = propertyDescriptor.getReadMethod();
                                // An entry is recorded only for an annotated getter whose values
                                // differ, or whose owner is missing on one side. Every other
                                // property, including an annotated one with equal values, falls
                                // through to recursion.
                                if (getter.isAnnotationPresent(BillingComponent.class)
                                        && (object1 == null
                                                || object2 == null
                                                || !equalsPrimitive(getter.invoke(object1), getter.invoke(object2)))) {
                                    BillingComponent billingComponent = getter.getAnnotation(BillingComponent.class);
                                    String fieldName = billingComponent.name();
                                    // When fieldName is set, the named sibling property's value
                                    // prefixes the label. For example, a sibling value TRUCK and
                                    // name Rate give the label "TRUCK Rate".
                                    if (StringUtils.isNotBlank(billingComponent.fieldName())) {
                                        fieldName =
                                                propertyDescriptorMap
                                                                .get(billingComponent.fieldName())
                                                                .getReadMethod()
                                                                .invoke(notNullObject)
                                                        + " "
                                                        + fieldName;
                                    }
                                    // Argument order sets the direction: object1 supplies the old
                                    // value and object2 the new.
                                    changeLogDetails.add(
                                            ChangeLogDetail.builder()
                                                    .fieldOldValue(getNullableStringValue(getter, object1))
                                                    .fieldNewValue(getNullableStringValue(getter, object2))
                                                    .fieldName(fieldName)
                                                    .build());
                                } else {
                                    changeLogDetails.addAll(
                                            BillingComponentUtils.getBillingComponentChanges(
                                                    BillingComponentUtils.getNullableValue(getter, object1),
                                                    BillingComponentUtils.getNullableValue(getter, object2)));
                                }

                                // A collection is also compared element by element through its
                                // unique-key matching.
                                if (notNullObject instanceof Collection) {
                                    changeLogDetails.addAll(
                                            getBillingComponentChangesCollection(
                                                    (Collection) object1, (Collection) object2));
                                }
                            } catch (Exception e) {
                                // A failure on one property is logged at info level and skipped,
                                // so the remaining properties are still compared.
                                log.info(
                                        ERROR_STRING_PREFIX + "Could not inspect bean info object1 {}, object2 {}, {}",
                                        object1,
                                        object2,
                                        ExceptionUtils.getFullStackTrace(e));
                            }
                        });
            } catch (Exception e) {
                // If bean introspection itself fails, the list is returned with whatever had been
                // added before the failure.
                log.info(
                        ERROR_STRING_PREFIX + "Could not inspect bean info object1 {}, object2 {}, {}",
                        object1,
                        object2,
                        ExceptionUtils.getFullStackTrace(e));
            }
            return changeLogDetails;
        }
    }

    public static List<ChangeLogDetail> getBillingComponentChangesCollection(
            Collection<?> collection1, Collection<?> collection2) throws IntrospectionException {

        // Null and empty collections count the same, so null versus an empty list yields nothing.
        if (collection1 == collection2 || CollectionUtils.isEmpty(collection1) && CollectionUtils.isEmpty(collection2)) {
            return Collections.emptyList();
        }

        Collection<?> nonEmptyCollection = CollectionUtils.isEmpty(collection1) ? collection2 : collection1;
        // The first element's class decides which key getter is used for both collections. This
        // relies on both collections holding the same element type.
        Class collectionClass = nonEmptyCollection.stream()
                .map(BillingComponentUtils::getImplementationClass)
                .findFirst()
                .get();

        Method uniqueKeyGetter = null;

        // Exactly one @UniqueKeyGetter method is required. Both none and more than one make the
        // result empty.
        for (MethodDescriptor methodDescriptor : Introspector.getBeanInfo(collectionClass, Object.class).getMethodDescriptors()) {
            Method getter = methodDescriptor.getMethod();
            if (getter.isAnnotationPresent(UniqueKeyGetter.class)) {
                if (uniqueKeyGetter != null) {
                    log.info(ERROR_STRING_PREFIX + "multiple unique key getters found while comparing collections of class " + collectionClass.toString());
                    return Collections.emptyList();
                }

                uniqueKeyGetter = getter;
            }
        }

        if (uniqueKeyGetter == null) {
            log.info(ERROR_STRING_PREFIX + "no unique key getter found while comparing collections of class " + collectionClass.toString());
            return Collections.emptyList();
        }

        // These maps hold key to element for each side. Two elements with the same key in one
        // collection collapse, and the later one wins.
        HashMap<Object, Object> codeVsObjectMap1 = new HashMap<>();
        HashMap<Object, Object> codeVsObjectMap2 = new HashMap<>();

        Method finalUniqueKeyGetter = uniqueKeyGetter;
        Set<Object> keys = new HashSet<>();
        if (null != collection1) {
            collection1.forEach(obj -> {
                try {
                    Object key = finalUniqueKeyGetter.invoke(obj);
                    keys.add(key);
                    codeVsObjectMap1.put(key, obj);
                } catch (Exception e) {
                    // An element whose key getter throws is left out of the comparison.
                    e.printStackTrace();
                }
            });
        }

        if (null != collection2) {
            collection2.forEach(obj -> {
                try {
                    Object key = finalUniqueKeyGetter.invoke(obj);
                    keys.add(key);
                    codeVsObjectMap2.put(key, obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

        List<ChangeLogDetail> changeLogDetails = new ArrayList<>();
        // Iterating over the union of keys covers matched, added and removed elements. The order
        // follows the HashSet, so the output order is not defined.
        for (Object key : keys) {
            changeLogDetails.addAll(getBillingComponentChanges(codeVsObjectMap1.get(key), codeVsObjectMap2.get(key)));
        }

        return changeLogDetails;
    }

}
