/*
 * Handles actions a vendor takes through a one-time key instead of a login: viewing an invoice,
 * note or purchase order, changing its status, and downloading estimate documents. Each key-based
 * method first calls validateUUIDRequest, which rejects blank, unknown or already consumed keys
 * and switches the current user context to the system user. The method then dispatches on the
 * key's entity type to the estimate, note or purchase-order service. In this class only the
 * purchase-order status change marks the key consumed itself, and only after the status action
 * returns.
 */
package com.dortavik.expense.invoicing.service.impl;

import com.dortavik.expense.invoicing.dto.EstimateDTO;
import com.dortavik.expense.invoicing.dto.FileDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseOrderResponseDTO;
import com.dortavik.expense.invoicing.entity.mongo.EstimateVendorKey;
import com.dortavik.expense.invoicing.enums.DocumentType;
import com.dortavik.expense.invoicing.enums.EstimateStatus;
import com.dortavik.expense.invoicing.enums.EstimateType;
import com.dortavik.expense.invoicing.enums.StatusAction;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.expense.invoicing.service.EstimateService;
import com.dortavik.expense.invoicing.service.EstimateVendorKeyService;
import com.dortavik.expense.invoicing.service.PurchaseOrderService;
import com.dortavik.expense.invoicing.service.VendorApprovalService;
import com.dortavik.expense.invoicing.service.notes.NoteService;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.enums.ResponseStatus;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class VendorApprovalServiceImpl implements VendorApprovalService {

    private static final Logger log = LoggerFactory.getLogger(VendorApprovalServiceImpl.class);

    @Autowired
    private EstimateVendorKeyService estimateVendorKeyService;

    @Autowired
    private EstimateService estimateService;

    @Autowired
    private NoteService noteService;

    @Autowired
    private PurchaseOrderService purchaseOrderService;

    /**
     * Sends a vendor's status change to the service that owns the key's entity: INVOICE keys go to
     * the estimate service and NOTE keys go to the note service. Any other entity type, such as
     * PURCHASE_ORDER, is rejected with BAD_REQUEST. This method does not call markConsumed itself.
     */
    @Override
    public Boolean changeEstimateStatusByVendor(String key, EstimateStatus action, String reason) {
        EstimateVendorKey estimateVendorKey = validateUUIDRequest(key);
        switch (estimateVendorKey.getEntityType()) {
            case INVOICE:
                return estimateService.changeEstimateStatusByVendor(estimateVendorKey, action, reason);
            case NOTE:
                return noteService.changeNoteStatusByVendor(estimateVendorKey, action, reason);
            default:
                throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
                        "Invalid estimate type update request");
        }
    }

    /**
     * markConsumed runs only after performStatusAction returns, so an action that throws leaves
     * the key unconsumed and usable again. The key's entity id is passed on unchanged as the
     * purchase-order identifier.
     */
    @Override
    @Transactional
    public void changePurchaseOrderStatusByVendor(String key, StatusAction action, String reason) {
        EstimateVendorKey estimateVendorKey = validateUUIDRequest(key);
        this.purchaseOrderService.performStatusAction(action, estimateVendorKey.getEntityId(),
                reason);
        this.estimateVendorKeyService.markConsumed(estimateVendorKey.getKey());
    }

    /**
     * Read-only counterpart of the status change, with the same dispatch: INVOICE keys go to
     * estimate info, NOTE keys go to note info, and all other entity types get BAD_REQUEST.
     */
    @Override
    public EstimateDTO getEstimateInfoByUUID(String uuid) {
        EstimateVendorKey estimateVendorKey = validateUUIDRequest(uuid);
        switch (estimateVendorKey.getEntityType()) {
            case INVOICE:
                return estimateService.getEstimateInfo(estimateVendorKey);
            case NOTE:
                return noteService.getNoteInfo(estimateVendorKey);
            default:
                throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
                        "Invalid estimate type update request");
        }
    }

    @Override
    public PurchaseOrderResponseDTO getPurchaseOrderByUUID(String uuid) {
        EstimateVendorKey estimateVendorKey = validateUUIDRequest(uuid);
        // Only PURCHASE_ORDER keys may read a purchase order; for these keys the entity id is the
        // code passed to getByCode.
        if(!EntityType.PURCHASE_ORDER.equals(estimateVendorKey.getEntityType())) {
            throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(), "Invalid entity type update request");
        }
        return purchaseOrderService.getByCode(estimateVendorKey.getEntityId());
    }

    /**
     * Checks run in order: blank key, then unknown key, then consumed key. Rejecting consumed keys
     * is what makes each key single-use. The user context is switched only after all three checks
     * pass.
     */
    private EstimateVendorKey validateUUIDRequest(String uuid) {
        // Null, empty and whitespace-only keys are rejected before any lookup is made.
        if (uuid == null || StringUtils.isEmpty(uuid) || StringUtils.isBlank(uuid)) {
            throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
                    "Empty UUID sent in request.");
        }

        EstimateVendorKey estimateVendorKey = estimateVendorKeyService.getByKey(uuid);
        if (estimateVendorKey == null) {
            throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
                    "Invalid UUID sent in request.");
        }
        if (estimateVendorKey.isConsumed()) {
            throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
                    "Vendor action is already done.");
        }
        // Vendor actions arrive without a logged-in user, so they run as the system user
        UserContext.current().setUsername("System");
        return estimateVendorKey;
    }

    /**
     * Unlike the other methods, this takes no vendor key, so no key validation or user-context
     * switch happens. A null estimateType makes the enum switch throw NullPointerException.
     */
    @Override
    public FileDTO download(DocumentType documentType, EstimateType estimateType,
                                List<String> estimateNumbers) {
        if (CollectionUtils.isEmpty(estimateNumbers)) {
            throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
                    "Empty estimate number sent in request.");
        }

        switch (estimateType) {
            case INVOICE:
                return estimateService.download(documentType, estimateNumbers, false);
            case NOTE:
                return noteService.download(documentType, estimateNumbers, false);
        }

        // Reached for any estimate type other than INVOICE or NOTE.
        throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
                "Invalid estimate type sent in request");
    }

}
