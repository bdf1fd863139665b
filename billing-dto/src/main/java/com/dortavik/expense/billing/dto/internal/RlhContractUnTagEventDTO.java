/*
 * Untag event payload that adds a book code and an RLH feeder contract to the base header;
 * equality includes the base fields.
 */
package com.dortavik.expense.billing.dto.internal;

import com.dortavik.compass.vendorcontractapi.dto.rlhfeeder.RlhFeederContractDTO;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class RlhContractUnTagEventDTO extends BaseEventPayload {

  private String bookCode;
  private RlhFeederContractDTO rlhFeederContractDTO;

  /**
   * Copy constructor; the contract object is shared by reference with other, not cloned, so
   * changes to it show in both.
   */
  public RlhContractUnTagEventDTO(RlhContractUnTagEventDTO other) {
    super(other);
    this.bookCode = other.bookCode;
    this.rlhFeederContractDTO = other.rlhFeederContractDTO;
  }
}
