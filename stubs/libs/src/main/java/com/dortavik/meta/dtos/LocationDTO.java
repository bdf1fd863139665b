// Stand-in for the company's meta-store library: only what the services use.
package com.dortavik.meta.dtos;

import com.dortavik.meta.enums.LocationType;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class LocationDTO implements Serializable {

  private String code;
  private String name;
  private LocationType locationType;
  private String address;
  private String state;
}
