// Stand-in for the Realtime Database's server values: the TIMESTAMP placeholder that the database
// stand-in replaces with the time of the write.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
