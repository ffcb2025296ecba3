/*
 * Declares an empty interface with no members.
 */
package ru.dalbeza.project1.ui.adapter;

public interface ItemFilter {
}
