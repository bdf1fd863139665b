// Stand-in for the company's vendor management (VMS) library: only what the services use.
package com.dortavik.vms.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum ExpenseType {
  OFFICE_RENT("OR", "Office Rent"),
  RESIDENTIAL_RENT("RR", "Residential Rent"),
  EQUIPMENT_RENT("ER", "Equipment Rent"),
  PARKING_RENT("PR", "Parking Rent"),
  MAINTENANCE_RENT("MR", "Maintenance Rent"),
  FUEL("FL", "Fuel"),
  FAUJI("FJ", "Fauji"),
  HOUSEKEEPING("HK", "Housekeeping"),
  SECURITY("SC", "Security"),
  BP("BP", "Business Partner"),
  RP("RP", "Retail Partner"),
  RLH_FEEDER("RF", "RLH Feeder");

  private static final List<ExpenseType> RENT_EXPENSE_TYPES = Collections.unmodifiableList(
      Arrays.asList(OFFICE_RENT, RESIDENTIAL_RENT, EQUIPMENT_RENT, PARKING_RENT, MAINTENANCE_RENT));

  private final String code;
  private final String name;

  public static List<ExpenseType> getAllRentExpenseTypes() {
    return RENT_EXPENSE_TYPES;
  }
}
