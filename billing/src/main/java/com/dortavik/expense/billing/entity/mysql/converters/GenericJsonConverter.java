/*
 * Base for JPA converters that keep one typed value in a JSON string column. Subclasses supply a
 * TypeReference, which keeps generic types for parsing, and the value to return when the column is
 * null or empty.
 */
package com.dortavik.expense.billing.entity.mysql.converters;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.finance.utils.StringUtils;

import javax.persistence.AttributeConverter;

public abstract class GenericJsonConverter<T> implements AttributeConverter<T, String> {
  
  @Override
  public String convertToDatabaseColumn(T attribute) {
    if (null != attribute) {
      return CommonUtils.generateStringJson(attribute);
    }
    return null;
  }

  @Override
  public T convertToEntityAttribute(String value) {
    if (StringUtils.isEmpty(value)) {
      return getNullDefaultValue();
    }
    
    T objectFromString = CommonUtils.getObjectFromString(value, getTypeReference());
    
    // A non-empty column that parses to null counts as an error, and the exception reports both
    // the raw text and the target type.
    if (objectFromString != null) {
      return objectFromString;
    } else {
      throw new ExpenseBillingException(String.format("Unable to parse value: %s to an object of Type: %s",
          value, getTypeReference().getType()));
    }
    
  }
  
  protected abstract T getNullDefaultValue();
  
  protected abstract TypeReference<T> getTypeReference();
}
