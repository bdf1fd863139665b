/*
 * Operations a vendor uses to act on estimates and purchase orders, each addressed by estimate
 * UUID. The vendor can change an estimate's status with an optional rejection remark, or accept or
 * reject a purchase order through a status action. It can also read the estimate or purchase
 * order, and download documents of a given document and estimate type for a list of identifiers.
 */
package com.dortavik.expense.invoicing.service;

import com.dortavik.expense.invoicing.dto.EstimateDTO;
import com.dortavik.expense.invoicing.dto.FileDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseOrderResponseDTO;
import com.dortavik.expense.invoicing.enums.DocumentType;
import com.dortavik.expense.invoicing.enums.EstimateStatus;
import com.dortavik.expense.invoicing.enums.EstimateType;
import com.dortavik.expense.invoicing.enums.StatusAction;

import java.util.List;

public interface VendorApprovalService {

    Boolean changeEstimateStatusByVendor(String estimateUuid, EstimateStatus estimateStatus, String rejectionRemark);

    void changePurchaseOrderStatusByVendor(
        String estimateUuid, StatusAction statusAction, String rejectionRemark);

    EstimateDTO getEstimateInfoByUUID(String estimateUuid);

    PurchaseOrderResponseDTO getPurchaseOrderByUUID(String estimateUuid);

    FileDTO download(DocumentType documentType, EstimateType estimateType, List<String> identifiers);
}
