/*
 * Checks whether the current user's role set contains a role name built from expense type, area
 * (book, possession or provision) and action, in the form ROLE_EXPENSE_<TYPE>_BOOK_<ACTION>. Every
 * check reads the role set afresh through validateRole, and the any-methods OR results over all
 * rent types. The public role strings are assembled at class load by nested String.format calls
 * that leave a {} placeholder, which validateBookViewRole later replaces with a type name.
 */
package com.dortavik.expense.billing.utils;

import com.dortavik.expense.billing.enums.Action;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.vms.enums.ExpenseType;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class RoleUtils {

  private static final String ROLE_PREFIX = "ROLE_EXPENSE_%s";

  /**
   * The argument's %s is inserted literally, not reparsed, giving "ROLE_EXPENSE_{}_%s"; {} is not
   * a format specifier so it survives, and the new %s takes the next level.
   */
  private static final String ROLE_PREFIX_RENT = String.format(ROLE_PREFIX, "{}_%s");

  private static final String ROLE_PREFIX_FUEL = String.format(ROLE_PREFIX, "FUEL_%s");

  private static final String ROLE_RENT_SUFFIX_POSSESSION = String.format(ROLE_PREFIX_RENT, "POSSESSION_%s");

  private static final String ROLE_RENT_SUFFIX_BOOK = String.format(ROLE_PREFIX_RENT, "BOOK_%s");

  private static final String ROLE_FUEL_SUFFIX_BOOK = String.format(ROLE_PREFIX_FUEL, "BOOK_%s");

  /**
   * Further formatting gives e.g. "ROLE_EXPENSE_{}_POSSESSION_INPUT" and
   * "ROLE_EXPENSE_FUEL_BOOK_VIEW"; rent names keep {} and match no real role until it is replaced.
   */
  public static final String ROLE_RENT_POSSESSION_INPUT = String.format(ROLE_RENT_SUFFIX_POSSESSION, "INPUT");
  public static final String ROLE_RENT_POSSESSION_EDIT = String.format(ROLE_RENT_SUFFIX_POSSESSION, "EDIT");
  public static final String ROLE_RENT_BOOK_VIEW = String.format(ROLE_RENT_SUFFIX_BOOK, "VIEW");
  public static final String ROLE_RENT_BOOK_DOWNLOAD = String.format(ROLE_RENT_SUFFIX_BOOK, "DOWNLOAD");
  public static final String ROLE_RENT_BOOK_ADJUSTMENT = String.format(ROLE_RENT_SUFFIX_BOOK, "ADJUSTMENT");
  public static final String ROLE_FUEL_BOOK_VIEW = String.format(ROLE_FUEL_SUFFIX_BOOK, "VIEW");
  public static final String ROLE_FUEL_BOOK_CREATE = String.format(ROLE_FUEL_SUFFIX_BOOK, "CREATE");
  private static final String BOOK = "_BOOK_";
  public static final String POSSESSION = "_POSSESSION_";
  public static final String ROLE_COMPASS_DEV_ACTION = "ROLE_COMPASS_DEV_ACTION";
  public static final String PROVISION = "_PROVISION_";

  /**
   * Exact, case-sensitive membership test; each caller unboxes the Boolean.
   */
  private static Boolean validateRole(String role) {
    return UserContext.current().getAccessRoleSet().contains(role);
  }

  /**
   * E.g. FUEL with CREATE gives "ROLE_EXPENSE_FUEL_BOOK_CREATE", the same string as
   * ROLE_FUEL_BOOK_CREATE.
   */
  public static boolean validateBookRole(ExpenseType expenseType, Action action) {
    return validateRole(String.format(ROLE_PREFIX, expenseType.name()) + BOOK + action.name());
  }

  public static boolean validatePossessionRole(ExpenseType expenseType, Action action) {
    return validateRole(String.format(ROLE_PREFIX, expenseType.name()) + POSSESSION + action.name());
  }

  public static boolean anyRentRolePossession(Action action) {
    // |= does not short-circuit, so every rent type is checked even after a match; the result is
    // false when no type matches or the list is empty.
    boolean auth = false;
    for (ExpenseType expenseType : ExpenseType.getAllRentExpenseTypes()) {
      auth |= validatePossessionRole(expenseType, action);
    }
    return auth;
  }

  public static boolean validateBookViewRole(ExpenseType expenseType) {
    // RLH_FEEDER returns true without reading roles; other types replace {}, e.g. OFFICE_RENT
    // gives "ROLE_EXPENSE_OFFICE_RENT_BOOK_VIEW". A null type throws NullPointerException at
    // name().
    return ExpenseType.RLH_FEEDER.equals(expenseType) || validateRole(ROLE_RENT_BOOK_VIEW.replace("{}", expenseType.name()));
  }

  public static boolean anyRentRoleBook(Action action) {
    boolean auth = false;
    for (ExpenseType expenseType : ExpenseType.getAllRentExpenseTypes()) {
      auth |= validateBookRole(expenseType, action);
    }
    return auth;
  }

  public static boolean validateImportRole(ImportType importType, ExpenseType expenseType) {
    // Fuel uploads ignore expenseType and need the fuel CREATE book role; unlisted import types
    // are refused, and a null importType throws NullPointerException here.
    switch (importType) {
      case FUEL_BOOK_UPLOAD:
      case FUEL_NOTE_UPLOAD:
        return validateRole(String.format(ROLE_PREFIX, ExpenseType.FUEL.name()) + BOOK +
            Action.CREATE.name());
      case CONSIGNMENT_CUSTOM_FIELDS:
      case CONSIGNMENT_MISSING_FIELDS:
      case ATTENDANCE_UPLOADER:
        return validateRole(String.format(ROLE_PREFIX, expenseType.name()) + BOOK +
            Action.INPUT.name());
      case EXPENSE_OTHER_ADJUSTMENT_UPLOAD:
      case PARTNER_BASIC_FREIGHT_UPLOAD:
        return validateRole(String.format(ROLE_PREFIX, expenseType.name()) + BOOK +
            Action.ADJUSTMENT.name());
      default:
        return false;
    }
  }

  public static List<ExpenseType> getProvisionExpenses() {
    // Keeps ExpenseType declaration order; empty when the user holds no provision role.
    return Arrays.stream(ExpenseType.values()).filter(RoleUtils::validateProvisionCreateRole).collect(Collectors.toList());
  }

  public static boolean validateProvisionCreateRole(ExpenseType expenseType) {
    // Formats the enum's toString(), not name(); they agree unless ExpenseType overrides toString.
    // E.g. FUEL gives "ROLE_EXPENSE_FUEL_PROVISION_CREATE".
    return validateRole(String.format(ROLE_PREFIX, expenseType) + PROVISION + Action.CREATE.name());
  }
}
