// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.utils;

import java.util.Collection;

public final class CollectionUtils {

  private CollectionUtils() {
  }

  public static boolean isEmpty(Collection<?> collection) {
    return collection == null || collection.isEmpty();
  }
}
