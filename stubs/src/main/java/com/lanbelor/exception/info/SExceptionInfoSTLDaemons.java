// Stand-in for the maker's exception library: kinds of errors of the STL daemons.
package com.lanbelor.exception.info;

public enum SExceptionInfoSTLDaemons {
	ErrorWhileLockingIndexDir, ErrorWhileReleasingLockFromIndexDir, ErrorWhileTriggeringIndexesFromSubDirs, UnableToAccessConfigEntry,
	UnableToCreateDirForInputStr, UnableToListSegmentsOfIndex, UnableToZipIndexSegments
}
