// Stand-in for the maker's exception library: kinds of errors of SOAP and HTTP handling.
package com.lanbelor.exception.info;

public enum SExceptionInfoSoap {
	HTTPStatusIsNotSuccess, UnableToCloseHttpStream, UnableToGetRootElemFromSoapBody, UnableToOpenStream, UnableToProcessHttpRq,
	UnableToWriteToServletOutPutStream
}
