/*
 * Defines a single callback, fired, that takes no arguments and returns nothing.
 */
package ru.dalbeza.project1.interfaces;

public interface SimpleEventListener {
    void fired();
}
