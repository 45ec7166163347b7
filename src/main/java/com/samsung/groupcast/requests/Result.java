/*
 * Request outcome codes; every value other than SUCCESS, including DRM, NO_DRM and TOO_MANY_PAGE,
 * counts as an error.
 */
package com.samsung.groupcast.requests;

public enum Result {
    SUCCESS, INVALID_ID_ERROR , DATA_UNAVAILABLE_ERROR , LOAD_ERROR ,IO_ERROR ,FETCH_FAILURE_ERROR ,TIMEOUT_ERROR
    , DRM, NO_DRM
    , TOO_MANY_PAGE
    ;

    public boolean isSuccess() {
        return this == SUCCESS;
    }

    public boolean isError() {
        return this != SUCCESS;
    }

    public boolean isTimeout() {
        return this == TIMEOUT_ERROR;
    }
}
