/*
 * Integer return codes shared by the matrix code: zero for success, and a negative value for each
 * kind of failure.
 */
package com.torvoto.la;

public interface LaConstants {

    int RC_OK                       =  0;
    int RC_NG                       = -1;
    int RC_DIV_BY_ZERO              = -2;
    int RC_ROW_IDX_OUT_OF_BOUNDS    = -3;
    int RC_COL_IDX_OUT_OF_BOUNDS    = -4;
    int RC_INVALID_SIZE             = -5;
}
