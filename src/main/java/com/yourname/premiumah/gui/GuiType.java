/*
 * Lists the seven screen kinds a GuiHolder can be tagged with.
 */
package com.yourname.premiumah.gui;

public enum GuiType {
    MAIN,
    BROWSE,
    MY_LISTINGS,
    CLAIMS,
    SELL,
    CONFIRM_BUY,
    ADMIN
}
