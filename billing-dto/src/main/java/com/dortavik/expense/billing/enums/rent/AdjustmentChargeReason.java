/*
 * Defines the fixed set of reasons an adjustment charge can carry. Each reason has a display
 * label, a flag for whether a user enters it, and a flag marking it as an incentive. Callers read
 * the label as it stands through getDisplayName, or with a suffix through getFormattedDisplayName,
 * which picks the suffix from the incentive flag alone. The constants are created once and shared
 * by all callers.
 */
package com.dortavik.expense.billing.enums.rent;

public enum  AdjustmentChargeReason {

    WATER("Water", Boolean.TRUE, Boolean.FALSE),
    ELECTRICITY("Electricity", Boolean.TRUE, Boolean.FALSE),
    /**
     * This is the only constant with the user-input flag false; every other reason passes TRUE.
     */
    AUTOMATED_ADJUSTMENT("Automated adjustment", Boolean.FALSE, Boolean.FALSE),
    /**
     * The five constants from here through ONLINE_TRANSACTION are the only ones with the incentive
     * flag set.
     */
    FIRST_MILE_PICKUP_ARRIVAL("First Mile Pickup Arrival", Boolean.TRUE, Boolean.TRUE),
    QC_ISSUES("QC Issues", Boolean.TRUE, Boolean.TRUE),
    SAME_DAY_DELIVERY("Same Day Delivery", Boolean.TRUE, Boolean.TRUE),
    POD_QUALITY("POD Quality", Boolean.TRUE, Boolean.TRUE),
    ONLINE_TRANSACTION("Online Transactions", Boolean.TRUE, Boolean.TRUE),
    YOY_ESCALATION("YOY Escalation", Boolean.TRUE, Boolean.FALSE),
    WAIVER_ADJUSTMENT("Waiver Adjustment", Boolean.TRUE, Boolean.FALSE),
    ADDITIONAL_SPACE("Additional Space", Boolean.TRUE, Boolean.FALSE),
    ALTERATIONS_MAINTENANCE_AND_REPAIR("Alterations, Maintenance, and Repair", Boolean.TRUE, Boolean.FALSE),
    ESCAPES_AND_EXTENSIONS("Escapes and Extensions", Boolean.TRUE, Boolean.FALSE),
    FOODING("Fooding", Boolean.TRUE, Boolean.FALSE),
    ACCOMMODATION("Accommodation", Boolean.TRUE, Boolean.FALSE),
    INCENTIVE("Incentive", Boolean.TRUE, Boolean.FALSE),
    VARAI_MATHADI("Varai/Mathadi", Boolean.TRUE, Boolean.FALSE),
    OTHER_CHARGES("Other Charges", Boolean.TRUE, Boolean.FALSE),
    EXTRA_DUTY("Extra Duty", Boolean.TRUE, Boolean.FALSE),
    ADDITIONAL_GUARD("Additional Guard", Boolean.TRUE, Boolean.FALSE),
    HANDOVER_CHARGES("Handover Charges", Boolean.TRUE, Boolean.FALSE),
    FREIGHT_CHANGE("Freight Change", Boolean.TRUE, Boolean.FALSE),
    TO_PAY_RECOVERY("To Pay Recovery", Boolean.TRUE, Boolean.FALSE),
    RECOVERY("Recovery", Boolean.TRUE, Boolean.FALSE),
    DR_CR_NOTE_REVENUE("DR/CR Note Revenue", Boolean.TRUE, Boolean.FALSE),
    BRANDING_RECOVERY("Branding Recovery", Boolean.TRUE, Boolean.FALSE),
    MOBILE_PRINTER("Mobile Printer", Boolean.TRUE, Boolean.FALSE),
    BD_SURCHARGE("BD Surcharge", Boolean.TRUE, Boolean.FALSE),
    GOLM("GOLM", Boolean.TRUE, Boolean.FALSE),
    OTHERS("Others", Boolean.TRUE, Boolean.FALSE),
    CWH_ADJUSTMENT("CWH Adjustment", Boolean.TRUE, Boolean.FALSE),
    BOUNCER_CHARGES("Bouncer Charges",Boolean.TRUE,Boolean.FALSE);


    private final String displayName;
    /**
     * This field stays a boxed Boolean, but every constant passes a non-null value, so the getter
     * never returns null.
     */
    private final Boolean isUserInput;
    private final boolean isIncentive;

    /**
     * The suffix follows the flag, not the name: QC_ISSUES yields "QC Issues (Incentive)", while
     * INCENTIVE, whose flag is false, yields "Incentive (Adjustment Charge)".
     */
    public String getFormattedDisplayName(){
        if(isIncentive) {
            return displayName + " (Incentive)";
        } else {
            return displayName + " (Adjustment Charge)";
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public Boolean getIsUserInput() {
        return isUserInput;
    }

    public boolean isIncentive() {
        return isIncentive;
    }

    /**
     * Enum constructors are implicitly private. The third argument is unboxed from the Boolean
     * each constant passes.
     */
    AdjustmentChargeReason(String displayName, Boolean isUserInput, boolean isIncentive) {
        this.displayName = displayName;
        this.isUserInput = isUserInput;
        this.isIncentive = isIncentive;
    }


}
