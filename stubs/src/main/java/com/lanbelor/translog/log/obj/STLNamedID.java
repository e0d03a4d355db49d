// Stand-in for the maker's STL logging core: the organization or user of a transaction.
package com.lanbelor.translog.log.obj;

public record STLNamedID(String name, String id) {
}
