package com.branezo.inky_secure.msg;

/**
 * Owner of the NamedItem entries of a dropdown selection list.
 */
interface NamedItemOwner {
}
