// Stand-in for the maker's exception library: kinds of errors of the STL query service.
package com.lanbelor.exception.info;

public enum SExceptionInfoSTL {
	NoSegmentSelected, UnableToGetIndexListConfiguration, UnableToParseDistinctRq, UnableToParseInvalidateSearcherRq, UnableToParseListRq,
	UnableToParseLoadBufferRq, UnableToParseOverviewRq, UnableToParseStatRq, ProcessingOfSTLInvalidateSearcherFailed, ProcessingOfSTLListFailed,
	ProcessingOfSTLLoadBufferFailed, ProcessingOfSTLQueryDistinctFailed, ProcessingOfSTLQueryOverviewFailed, ProcessingOfSTLQueryStatFailed
}
