/*
 * Static helpers that combine nullable values: one adds two BigDecimals with null or
 * non-BigDecimal inputs counted as zero, and one adds two integer lists position by position.
 * mergeTwoIntListByAdding converts each list with convertList, then passes both to
 * mergeTwoListsByMergeFunction, which walks to the longer length and fills absent positions
 * through getIndexOrDefault.
 */
package com.dortavik.expense.billing.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ApiCommonUtils {

  public static <T> BigDecimal addBigDecimalNullSafe(T value1, T value2) {
    // Only an exact BigDecimal counts; subclasses and other types such as Integer become null and
    // then zero, so (Integer 2, BigDecimal 3) gives 3.
    BigDecimal one = value1 == null || BigDecimal.class.equals(value1.getClass()) ?
        (BigDecimal) value1 : null;

    BigDecimal two = value2 == null || BigDecimal.class.equals(value2.getClass()) ?
        (BigDecimal) value2 : null;

    if (one == null) {
      one = BigDecimal.ZERO;
    }
    if (two == null) {
      two = BigDecimal.ZERO;
    }

    return one.add(two);
  }


  public static <T>  List<Integer> mergeTwoIntListByAdding(T listOne, T listTwo) {
    if ((listOne == null || listOne instanceof List)
        && (listTwo == null || listTwo instanceof List)
    ) {

      // Elements are parsed from their string form, so the String "7" and the Integer 7 both
      // become 7, while a non-numeric element throws NumberFormatException.
      List<Integer> intListOne = convertList((List<T>) listOne, e -> Integer.parseInt(String.valueOf(e)));
      List<Integer> intListTwo = convertList((List<T>) listTwo, e -> Integer.parseInt(String.valueOf(e)));

      // Zero pads the shorter list: [1,2,3] and [4] give [5,2,3].
      return mergeTwoListsByMergeFunction(
          intListOne,
          intListTwo,
          Integer::sum,
          0
      );

    } else {
      throw new UnsupportedOperationException("Only Integer Lists are supported for now.");
    }
  }

  public static <T, K> List<K> convertList(List<T> ogList, Function<T, K> convertFunction) {
    if (ogList == null) {
      return null;
    }
    return ogList.stream()
        .map(convertFunction)
        .collect(Collectors.toList());
  }

  public static <T> List<T> mergeTwoListsByMergeFunction(
      List<T> listOne,
      List<T> listTwo,
      BiFunction<T, T, T> mergeFunction,
      T outOfBoundDefaultValue
  ) {
    // The result is null only when both inputs are null; a single null list acts as empty, so each
    // value of the other list is merged with the default.
    if (listOne == null && listTwo == null) {
      return null;
    }

    List<T> returnList = new ArrayList<>();

    if (listOne == null) {
      listOne = new ArrayList<>();
    }
    if (listTwo == null) {
      listTwo = new ArrayList<>();
    }

    // Runs to the larger of the two sizes, so the result is as long as the longer list.
    for (int i = 0; i < listOne.size() || i < listTwo.size(); i++) {
      T result = mergeFunction.apply(
          getIndexOrDefault(listOne, i, outOfBoundDefaultValue),
          getIndexOrDefault(listTwo, i, outOfBoundDefaultValue)
      );
      if (returnList.size() <= i) {
        returnList.add(i, result);
      } else {
        returnList.set(i, result);
      }

    }

    return returnList;
  }

  public static <T> T getIndexOrDefault(List<T> list, Integer index, T defaultValue) {
    // An index past the end returns the default instead of throwing.
    if (list.size() > index) {
      return list.get(index);
    }
    return defaultValue;
  }

}
