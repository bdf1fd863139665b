/*
 * Requests a spot status change to one RlhFeederSpotStatus, with a free-text reason.
 */
package com.dortavik.expense.billing.dto.rlhfeeder.request;

import com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederSpotStatus;

import lombok.Data;

@Data
public class RlhSpotStatusRequestDTO {

  private RlhFeederSpotStatus spotStatus;
  private String reason;
}
