// Stand-in for the maker's SOAP library: an endpoint and its SOAP protocol (a SOAPConstants
// protocol name such as "SOAP 1.2 Protocol").
package com.lanbelor.soap.io;

import com.lanbelor.config.interfaces.WSE;

public record SoapEndpoint(WSE wse, String protocol) {
}
