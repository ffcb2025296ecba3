/*
 * Exposes a model's id as a nullable Integer; FriendsContactData implements it.
 */
package ru.dalbeza.project1.models;

public interface Identifiable {
    Integer getId();
}
