// Stand-in for the company's vendor management (VMS) library: only what the services use.
package com.dortavik.vms.enums;

public enum SiteApplicability {
  FIXED,
  PLACE_OF_SERVICE
}
