/*
 * Three-valued flag: not applicable, false or true.
 */
package com.evridex.core.geofence;

enum TriState {
    NA,
    False,
    True
}
