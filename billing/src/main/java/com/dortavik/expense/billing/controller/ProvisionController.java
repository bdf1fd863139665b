/*
 * Serves one POST endpoint that filters provision data and returns it one page at a time. The
 * filter comes from the request body and the page number and size come from query parameters.
 */
package com.dortavik.expense.billing.controller;

import com.dortavik.expense.billing.dto.provision.ProvisionFilterLineDTO;
import com.dortavik.expense.billing.dto.provision.ProvisionFilterRequestDTO;
import com.dortavik.expense.billing.service.provision.ProvisionService;
import com.dortavik.finance.response.PaginatedResponse;

import io.swagger.annotations.ApiImplicitParam;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/provision")
public class ProvisionController {

  @Autowired
  private ProvisionService provisionService;

  /**
   * Getting provision data for selected filters.
   * @param page
   * @param size
   * @param provisionFilterRequestDTO
   */
  @RequestMapping(value = "/filter", method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public PaginatedResponse<ProvisionFilterLineDTO> getProvisionByFilters(@RequestParam(value = "page", defaultValue = "1") Integer page,
                                                                  @RequestParam(value = "size", defaultValue = "20") Integer size,
                                                                  @Valid @RequestBody ProvisionFilterRequestDTO provisionFilterRequestDTO){
    // A missing page defaults to 1 and a missing size to 20, so a POST without them asks for page
    // 1 with 20 lines. Because of @Valid, a body that fails validation never reaches this call.
    // The service takes the filter first, then page and size, and its PaginatedResponse is
    // returned unwrapped.
    return provisionService.provisionFilter(provisionFilterRequestDTO, page, size);
  }
}
