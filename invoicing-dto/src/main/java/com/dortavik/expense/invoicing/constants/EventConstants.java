package com.dortavik.expense.invoicing.constants;

/**
 * Class containing various event Constants.
 *
 */

public class EventConstants {

    /**
     * The value equals the field name; renaming the field leaves the string unchanged.
     */
    public static final String ESTIMATE_APPROVED = "ESTIMATE_APPROVED";

}
