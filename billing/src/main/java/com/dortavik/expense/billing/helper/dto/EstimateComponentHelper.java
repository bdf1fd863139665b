/*
 * Mutable holder for one estimate component's charge, party codes, state and address codes and
 * timing, filled through one of two constructors or through setters and read back through getters.
 * The two full constructors share commonFields and differ only in how the time is given: an
 * Integer date id or a Long book timestamp, with the other left null. No constructor sets
 * expenseType, so it stays null until setExpenseType is called.
 */
package com.dortavik.expense.billing.helper.dto;

import java.math.BigDecimal;

public class EstimateComponentHelper {

  private String componentCode;
  private String vendorCode;
  private String contractCode;
  private BigDecimal totalCharge;
  private String expenseType;
  /**
   * Set only by the Integer constructor or setDateId; null when the object was built with a book
   * timestamp.
   */
  private Integer dateId;
  private String dortavikStateCode;
  private String vendorStateCode;
  private String dortavikAddressCode;
  private String vendorAddressCode;
  private String type;
  /**
   * Boxed, so it may be null; unboxing getIsFixedCharge() into a boolean then throws
   * NullPointerException.
   */
  private Boolean isFixedCharge;
  private BigDecimal chargeAmount;
  /**
   * Counterpart to dateId for the Long constructor; the setters do not keep the two in step, so
   * either, both or neither may end up set.
   */
  private Long bookTimestamp;

  /**
   * The argument order differs from the field order: totalCharge comes second, before vendorCode.
   * A bare null as the fifth argument matches both this and the Long constructor, which Java
   * rejects as ambiguous, so it needs a cast.
   */
  public EstimateComponentHelper(String componentCode, BigDecimal totalCharge, String vendorCode,
      String contractCode, Integer dateId, String dortavikStateCode, String vendorStateCode,
      String dortavikAddressCode, String vendorAddressCode, String type, Boolean isFixedCharge,
      BigDecimal chargeAmount) {
    commonFields(componentCode, totalCharge, vendorCode, contractCode, dortavikStateCode,
        vendorStateCode, dortavikAddressCode, vendorAddressCode, type, isFixedCharge, chargeAmount);
    this.dateId = dateId;
  }

  public EstimateComponentHelper(String componentCode, BigDecimal totalCharge, String vendorCode,
      String contractCode, Long bookTimestamp, String dortavikStateCode, String vendorStateCode,
      String dortavikAddressCode, String vendorAddressCode, String type, Boolean isFixedCharge,
      BigDecimal chargeAmount) {
    commonFields(componentCode, totalCharge, vendorCode, contractCode, dortavikStateCode,
        vendorStateCode, dortavikAddressCode, vendorAddressCode, type, isFixedCharge, chargeAmount);
    this.bookTimestamp = bookTimestamp;
  }

  /**
   * Assigns the eleven fields that both constructors have in common; dateId, bookTimestamp and
   * expenseType are left for the caller.
   */
  private void commonFields(String componentCode, BigDecimal totalCharge, String vendorCode,
      String contractCode, String dortavikStateCode, String vendorStateCode, String dortavikAddressCode,
      String vendorAddressCode, String type, Boolean isFixedCharge, BigDecimal chargeAmount) {
    this.componentCode = componentCode;
    this.vendorCode = vendorCode;
    this.contractCode = contractCode;
    this.totalCharge = totalCharge;
    this.dortavikStateCode = dortavikStateCode;
    this.vendorStateCode = vendorStateCode;
    this.dortavikAddressCode = dortavikAddressCode;
    this.vendorAddressCode = vendorAddressCode;
    this.type = type;
    this.isFixedCharge = isFixedCharge;
    this.chargeAmount = chargeAmount;
  }

  public void setComponentCode(final String componentCode) {
    this.componentCode = componentCode;
  }

  public void setVendorCode(final String vendorCode) {
    this.vendorCode = vendorCode;
  }

  public void setContractCode(final String contractCode) {
    this.contractCode = contractCode;
  }

  public void setTotalCharge(final BigDecimal totalCharge) {
    this.totalCharge = totalCharge;
  }

  /**
   * The only way expenseType gets a value, since neither full constructor takes it.
   */
  public void setExpenseType(final String expenseType) {
    this.expenseType = expenseType;
  }

  public void setDateId(final Integer dateId) {
    this.dateId = dateId;
  }

  public void setDortavikStateCode(final String dortavikStateCode) {
    this.dortavikStateCode = dortavikStateCode;
  }

  public void setVendorStateCode(final String vendorStateCode) {
    this.vendorStateCode = vendorStateCode;
  }

  public void setDortavikAddressCode(final String dortavikAddressCode) {
    this.dortavikAddressCode = dortavikAddressCode;
  }

  public void setVendorAddressCode(final String vendorAddressCode) {
    this.vendorAddressCode = vendorAddressCode;
  }

  public void setType(final String type) {
    this.type = type;
  }

  public void setIsFixedCharge(final Boolean isFixedCharge) {
    this.isFixedCharge = isFixedCharge;
  }

  public void setChargeAmount(final BigDecimal chargeAmount) {
    this.chargeAmount = chargeAmount;
  }

  public void setBookTimestamp(final Long bookTimestamp) {
    this.bookTimestamp = bookTimestamp;
  }

  public String getComponentCode() {
    return componentCode;
  }

  public String getVendorCode() {
    return vendorCode;
  }

  public String getContractCode() {
    return contractCode;
  }

  public BigDecimal getTotalCharge() {
    return totalCharge;
  }

  public String getExpenseType() {
    return expenseType;
  }

  public Integer getDateId() {
    return dateId;
  }

  public String getDortavikStateCode() {
    return dortavikStateCode;
  }

  public String getVendorStateCode() {
    return vendorStateCode;
  }

  public String getDortavikAddressCode() {
    return dortavikAddressCode;
  }

  public String getVendorAddressCode() {
    return vendorAddressCode;
  }

  public String getType() {
    return type;
  }

  public Boolean getIsFixedCharge() {
    return isFixedCharge;
  }

  public BigDecimal getChargeAmount() {
    return chargeAmount;
  }

  public Long getBookTimestamp() {
    return bookTimestamp;
  }

  /**
   * Leaves every field null, so all values must then come through the setters.
   */
  public EstimateComponentHelper() {
  }
}
