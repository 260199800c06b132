/*
 * Callback interface with two onEvent variants: one carrying a result string, one with no
 * argument.
 */
package de.pelronex.picontrol.Classes;

public interface CallbackListener {
    public abstract void onEvent(String result);

    public abstract void onEvent();
}
