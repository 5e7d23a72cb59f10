/*
 * Traffic-light rating levels that RatingInfo maps from the JSON color strings.
 */
package com.branezo.inky_secure.msg;

public enum RatingColor
{
    NEUTRAL,
    GREEN,
    YELLOW,
    RED
}
