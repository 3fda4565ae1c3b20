/*
 * A single abstract method, so a lambda can supply the back action.
 */
package ui;

/**
 * A screen's back action, run by BackInvokeCallback kind 2.
 */
public interface BackDelegate {
    void handleBack();
}
