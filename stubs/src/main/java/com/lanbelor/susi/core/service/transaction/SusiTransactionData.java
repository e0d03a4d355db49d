// Stand-in for the SUSI service framework: what a transaction received.
package com.lanbelor.susi.core.service.transaction;

public abstract class SusiTransactionData {
}
