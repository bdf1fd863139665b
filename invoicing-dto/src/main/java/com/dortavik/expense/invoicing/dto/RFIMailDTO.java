/*
 * Holds remarks, recipients and an entity identifier for an RFI mail; the constraints apply only
 * when Bean Validation runs.
 */
package com.dortavik.expense.invoicing.dto;

import com.dortavik.compass.vendorcontractapi.dto.RemarkDTO;

import java.util.List;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class RFIMailDTO {

    @NotEmpty
    private List<RemarkDTO> remarkDTO;

    @NotEmpty
    private List<String> emailTo;

    /**
     * Unlike NotEmpty on the lists, NotNull still accepts an empty string.
     */
    @NotNull
    private String entityIdentifier;


}
