// Stand-in for the company's Zoom billing library: only what the services use.
package com.dortavik.zoom.billing.dto;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ConsignmentBookDTO {

  private String cnote;
  private String clientCode;
  private String consignorName;
  private String consigneeName;
  private String fromPincode;
  private String toPincode;
  private String fromPcCode;
  private String toPcCode;
  private String fromBranchCode;
  private String toBranchCode;
  private Long bookingTimestamp;
  private Long deliveryTimestamp;
  private BigDecimal totalCharges;
  private BasicFreightDTO basicFreightDTO;
  private ChargeDTO fovDTO;
  private ChargeDTO fuelSurchargeDTO;
  private ChargeDTO processingChargesDTO;
  private ChargeDTO greenTaxDTO;
  private ChargeDTO odaDTO;
  private ChargeDTO handlingChargesDTO;
  private ChargeDTO appointmentDeliveryDTO;
  private ChargeDTO mallDeliveryDTO;
  private ChargeDTO canteenDeliveryDTO;
  private ChargeDTO governmentCompoundDeliveryDTO;
  private ChargeDTO sezDeliveryDTO;
  private ChargeDTO railwayDeliveryDTO;
  private ChargeDTO metroCongestionDTO;
  private HigherFloorDTO higherFloorDTO;
  private ChargeDTO hazardousHandlingDTO;
  private ChargeDTO liquidHandlingDTO;
  private ChargeDTO codDodDTO;
  private ChargeDTO fodDTO;
  private ChargeDTO deliveryReattemptDTO;
  private ChargeDTO hardCopyPodDTO;
  private ChargeDTO discountDTO;
  private List<OtherAdjustmentChargeDTO> otherAdjustmentChargeDTO;
}
