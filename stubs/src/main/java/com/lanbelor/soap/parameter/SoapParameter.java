// Stand-in for the maker's SOAP library: where and with which action a message goes.
package com.lanbelor.soap.parameter;

import com.lanbelor.soap.io.SoapEndpoint;

public record SoapParameter(SoapEndpoint endpoint, String action) {
}
