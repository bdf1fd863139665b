// Stands in for the company sign-in (oauth2 resource) library: the answer envelope of the SSO service.
package com.dortavik.oauth2.resource.controller;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Response<T> {

  private RequestStatus status;
  private T response;
  private String errorMessage;

  public enum RequestStatus {
    SUCCESS,
    FAILURE
  }
}
