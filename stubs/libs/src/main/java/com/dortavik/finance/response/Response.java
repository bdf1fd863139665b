// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.response;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Envelope of every answer of the services: the payload, or an error code and message.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Response<T> {

  private T response;

  private Integer appErrorCode;

  private String errorMessage;

  public Response(T response) {
    this.response = response;
  }
}
