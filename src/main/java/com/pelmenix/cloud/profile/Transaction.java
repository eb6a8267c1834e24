package com.pelmenix.cloud.profile;

/** An entry of the earning history; only its kind is named by the screens. */
public class Transaction {
    public enum TransactionType { Credit, Debit }
}
