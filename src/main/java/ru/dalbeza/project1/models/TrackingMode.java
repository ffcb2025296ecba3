/*
 * Enumerates five tracking modes: hard, safe, invisible, SOS and scheduled.
 */
package ru.dalbeza.project1.models;

public enum TrackingMode
{
    HardMode, SafeMode, Invisible, SOS, Scheduled
}
