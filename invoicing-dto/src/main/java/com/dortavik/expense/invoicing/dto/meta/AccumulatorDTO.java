/*
 * Describes an accumulator as a tree of same-class children plus mapped fields; the hand-written
 * toString, equals and hashCode take the place of the ones @Data would generate.
 */
package com.dortavik.expense.invoicing.dto.meta;

import com.dortavik.expense.invoicing.enums.AccumulatorType;

import java.util.List;
import java.util.Objects;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Builder
@Data
public class AccumulatorDTO {


  @NotNull
  private AccumulatorType accumulatorType;

  @NotEmpty
  private List<AccumulatorDTO> accumulatorDTOS;

  @NotEmpty
  private List<AccumulatorMappedFieldDTO> accumulatorMappedFieldDTOS;

  // Nested accumulatorDTOS are left out of the string form, equality and hash code.
  @Override
  public String toString() {
    return "AccumulatorDTO{" +
        "accumulatorType=" + accumulatorType +
        ", accumulatorMappedFieldDTOS=" + accumulatorMappedFieldDTOS +
        '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AccumulatorDTO that = (AccumulatorDTO) o;
    // The enum type is compared by identity; the mapped-field lists match only with equal elements
    // in the same order.
    return accumulatorType == that.accumulatorType &&
        Objects.equals(accumulatorMappedFieldDTOS, that.accumulatorMappedFieldDTOS);
  }

  @Override
  public int hashCode() {
    return Objects.hash(accumulatorType, accumulatorMappedFieldDTOS);
  }
}
