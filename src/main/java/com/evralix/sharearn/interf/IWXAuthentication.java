/*
 * Callback contract with three argument-free outcomes: success, failure or cancel.
 */
package com.evralix.sharearn.interf;

public interface IWXAuthentication {
    void onSuccess();
    void onFailure();
    void onCancel();
}
