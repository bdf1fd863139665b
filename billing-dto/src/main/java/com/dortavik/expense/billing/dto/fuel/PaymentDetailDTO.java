/*
 * Carries one book's payment state. With only @Builder, Lombok's generated constructor is
 * package-private, so other callers build instances through builder().
 */
package com.dortavik.expense.billing.dto.fuel;

import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.payment.enums.DueStatus;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class PaymentDetailDTO {

    private String bookCode;

    private Long dueDate;

    private DueStatus.DueStatusDTO dueStatus;

    private BookStatus.BookStatusDTO paymentStatus;

    private Long paymentDate;

}
