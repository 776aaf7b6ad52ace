/*
 * Pairs a permission node with the listing limit it grants.
 */
package com.yourname.premiumah.config;

public record LimitPermission(String permission, int amount) {
}
