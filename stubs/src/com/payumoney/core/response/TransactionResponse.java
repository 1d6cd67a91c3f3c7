// Stand-in for the PayUmoney SDK: holds the transaction status values the app compares with.
package com.payumoney.core.response;

public class TransactionResponse {

    public enum TransactionStatus {
        SUCCESSFUL,
        FORWARDED,
        PG_FORWARD_REQUESTED,
        PG_REJECTED,
        UNKNOWN
    }
}
