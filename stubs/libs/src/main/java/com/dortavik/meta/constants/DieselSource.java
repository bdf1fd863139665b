// Stand-in for the company's meta-store library: only what the services use.
package com.dortavik.meta.constants;

public enum DieselSource {
  MY_PETROL_PRICE
}
