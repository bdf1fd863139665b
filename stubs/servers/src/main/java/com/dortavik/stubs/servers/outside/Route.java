// Part of the outside-services HTTP stand-in (it stands in for the company's outside servers): the answer
// of one endpoint, computed from the request and the data file.
package com.dortavik.stubs.servers.outside;

import java.io.IOException;

@FunctionalInterface
public interface Route {

  Reply answer(Call call) throws IOException;
}
