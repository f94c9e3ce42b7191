/*
 * Reads the signed-in Firebase user and its uid from the FirebaseAuth instance; both give null
 * when nobody is signed in.
 */
package app.device;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class AuthUtil {
    public static FirebaseUser getCurrentUser() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    public static String getCurrentUserId() {
        FirebaseUser user = getCurrentUser();
        return null != user ? user.getUid() : null;
    }
}
