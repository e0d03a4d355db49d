// Stand-in for the maker's SOAP library: an attachment to send with a message.
package com.lanbelor.soap.parameter;

import jakarta.activation.DataHandler;

public record SoapAttachment(DataHandler dataHandler, String contentType, String contentId) {
}
