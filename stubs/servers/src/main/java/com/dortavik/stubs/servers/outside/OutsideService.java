// Part of the outside-services HTTP stand-in (it stands in for the company's outside servers): one outside
// service; it reads its own section of the data file and adds its endpoints to the router.
package com.dortavik.stubs.servers.outside;

public interface OutsideService {

  void addRoutes(Router router);
}
