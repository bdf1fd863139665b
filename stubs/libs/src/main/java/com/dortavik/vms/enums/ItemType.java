// Stand-in for the company's vendor management (VMS) library: only what the services use.
package com.dortavik.vms.enums;

public enum ItemType {
  GOODS,
  SERVICE
}
