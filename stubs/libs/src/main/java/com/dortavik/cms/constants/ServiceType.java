// Stand-in for the company's CMS constants library: only what the services use.
package com.dortavik.cms.constants;

public enum ServiceType {
  ZOOM_CORPORATE
}
