/*
 * Answers authorization questions for the current request by formatting an expense type's enum
 * name into a role template and testing exact membership in the access role set from UserContext.
 * The boolean checks return the result. filterExpenses, validateEstimateDownload and
 * validateRolesForApproval instead throw ExpenseInvoicingException with the NOT_AUTHORIZED code
 * and message.
 */
package com.dortavik.expense.invoicing.utils;

import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.enums.ResponseStatus;
import com.dortavik.vms.enums.ExpenseType;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;

public class RoleUtils {

  /**
   * Each %s template is filled with ExpenseType.name(), so for a type named X the view role is
   * ROLE_ESTIMATE_VIEW_X; matching is case-sensitive.
   */
  private final static String estimateViewRole = "ROLE_ESTIMATE_VIEW_%s";
  private final static String estimateCreateRole = "ROLE_ESTIMATE_CREATE_%s";
  private final static String estimateDownloadRole = "ROLE_ESTIMATE_DOWNLOAD_%s";
  private final static String estimateFileDownloadRole = "ROLE_ESTIMATE_FILE_DOWNLOAD_%s";
  /**
   * This is a prefix only: validateRolesForApproval appends the role and the expense type, giving
   * ROLE_ESTIMATE_CHECKER_<role>_<expenseType>.
   */
  private final static String estimateApprovalRole = "ROLE_ESTIMATE_CHECKER";
  private final static String compassDevAction = "ROLE_COMPASS_DEV_ACTION";

  /**
   * Narrows the requested types to those the user may view, keeping the request's order and any
   * duplicates. A null or empty request means all viewable types, and a user who can view none is
   * rejected before the request is looked at.
   */
  public static List<ExpenseType> filterExpenses(List<ExpenseType> appliedExpenses) {
    Set<String> roles = UserContext.current().getAccessRoleSet();
    List<ExpenseType> allowedExpenses = getAllExpensesForView(roles);

    if (CollectionUtils.isEmpty(allowedExpenses)) {
      throw new ExpenseInvoicingException(ResponseStatus.NOT_AUTHORIZED.getErrorCode(),
          ResponseStatus.NOT_AUTHORIZED.getErrorMessage());
    }
    if (CollectionUtils.isEmpty(appliedExpenses)) {
      return allowedExpenses;
    }

    return appliedExpenses.stream()
        .filter(allowedExpenses::contains)
        .collect(Collectors.toList());
  }

  /**
   * Walks every ExpenseType constant in declaration order and keeps those whose view role is
   * present.
   */
  private static List<ExpenseType> getAllExpensesForView(Set<String> roles) {
    return Arrays.stream(ExpenseType.values())
        .filter(expenseType -> roles.contains(String.format(estimateViewRole, expenseType.name())))
        .collect(Collectors.toList());
  }

  public static boolean validateEstimateCreation(ExpenseType expenseType) {
    return hasAccess(String.format(estimateCreateRole, expenseType.name()));
  }

  public static boolean validateEstimateView(ExpenseType expenseType) {
    return hasAccess(String.format(estimateViewRole, expenseType.name()));
  }

  public static boolean validateEstimateMatchingView(ExpenseType expenseType) {
    return hasAccess(String.format("ROLE_MATCHING_VIEW_%s", expenseType.name()));
  }

  public static boolean validateSuggestedNoteView(ExpenseType expenseType) {
    return hasAccess(String.format("ROLE_SUGGESTED_NOTE_VIEW_%s", expenseType.name()));
  }

  /**
   * Every type must be allowed, and an empty list passes because allMatch is true on no elements.
   * The method reference resolves to the private single-type overload.
   */
  public static boolean validateEstimateFileDownload(List<ExpenseType> expenseTypes) {
    return expenseTypes.stream()
        .allMatch(RoleUtils::validateEstimateFileDownload);
  }

  /**
   * Throws on the first type lacking its download role; an empty set never throws.
   */
  public static void validateEstimateDownload(Set<ExpenseType> expenseTypes) {
    if(expenseTypes.stream().anyMatch(expType -> !validateEstimateDownload(expType))) {
      throw new ExpenseInvoicingException(ResponseStatus.NOT_AUTHORIZED.getErrorCode(), ResponseStatus.NOT_AUTHORIZED.getErrorMessage());
    }
  }

  /**
   * Checks the passed role set, not UserContext, and takes the expense type as a ready string
   * rather than an enum.
   */
  public static void validateRolesForApproval(String role, String expenseType, Set<String> roles) {
    if (!roles.contains(String.format("%s_%s_%s", estimateApprovalRole, role, expenseType)))
      throw new ExpenseInvoicingException(ResponseStatus.NOT_AUTHORIZED.getErrorCode(),
          ResponseStatus.NOT_AUTHORIZED.getErrorMessage());
  }

  private static boolean validateEstimateFileDownload(ExpenseType expenseType) {
    return hasAccess(String.format(estimateFileDownloadRole, expenseType.name()));
  }

  private static boolean validateEstimateDownload(ExpenseType expenseType) {
    return hasAccess(String.format(estimateDownloadRole, expenseType.name()));
  }

  // role check for reset actions of auto invoice processing
  public static boolean validateAutoInvoiceReset() {
    return hasAccess(compassDevAction);
  }

  /**
   * Every check that consults the current user ends here, and it reads the role set afresh from
   * UserContext.current() on each call.
   */
  public static boolean hasAccess(String roleString) {
    return UserContext.current().getAccessRoleSet().contains(roleString);
  }
}
