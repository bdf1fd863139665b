// Stand-in for the company's meta-store library: only what the services use.
package com.dortavik.meta.enums;

public enum LocationType {
  PROCESSING_CENTER
}
