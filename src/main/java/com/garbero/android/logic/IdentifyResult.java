/*
 * Outcome categories of an identify request; isOK treats OFFLINE as acceptable too.
 */
package com.garbero.android.logic;

public enum IdentifyResult
{
OK, WRONG_APPLICATION, WRONG_MODE, WRONG_LIBRARY, OFFLINE;

    public boolean isOK()
    {
        return (this == OK || this == OFFLINE);
    }
}
