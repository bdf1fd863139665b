/*
 * Holds one note component's book, vendor, organisational-unit, rent-date and amount values, and
 * can be built from all fields at once or filled through setters.
 */
package com.dortavik.expense.invoicing.dto.notes;

import java.beans.ConstructorProperties;
import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NoteComponentDTO {

  String bookId;

  String vendorName;

  String vendorCode;

  String ouName;

  String ouCode;

  Long rentDate;

  BigDecimal amount;

  /**
   * Gives each parameter's property name, so bean-aware libraries can map named values onto this
   * constructor.
   */
  @ConstructorProperties({"bookId", "vendorName", "vendorCode", "ouName", "ouCode", "rentDate", "amount"})
  public NoteComponentDTO(String bookId, String vendorName, String vendorCode, String ouName,
      String ouCode, Long rentDate, BigDecimal amount) {
    this.bookId = bookId;
    this.vendorName = vendorName;
    this.vendorCode = vendorCode;
    this.ouName = ouName;
    this.ouCode = ouCode;
    this.rentDate = rentDate;
    this.amount = amount;
  }

  /**
   * Needed for callers that create an empty instance and then fill it through setters.
   */
  public NoteComponentDTO() {
    super();
  }
}
