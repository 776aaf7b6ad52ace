/*
 * Whether a claim pays out an item or a money amount.
 */
package com.yourname.premiumah.model;

public enum ClaimType {
    ITEM,
    MONEY
}
