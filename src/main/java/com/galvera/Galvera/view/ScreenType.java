/*
 * Chooses which start url ScreenActivity builds and whether it exchanges a code.
 */
package com.galvera.Galvera.view;

public enum ScreenType {
    AUTH, ADD_CONNECTION
}
