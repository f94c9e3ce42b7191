package app.device;

import com.evridex.core.util.FirebaseUserDoc;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.IdTokenResult;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Source;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kotlin.jvm.internal.Intrinsics;

/**
 * Provide a unified way to provide membership expiry from both the ID token claims and firestore.
 */
public final class MembershipExpiryReader {
  public static final MembershipExpiryReader INSTANCE = new MembershipExpiryReader();

  /**
   * Get the unix timestamp of membership from the ID token claims
   * @return unix time in ms or 0 if unavailable
   */
  public final long getExpiryFromClaims(
          long timeoutMs
  ) throws InterruptedException, ExecutionException, TimeoutException {
    // With no signed-in user, 0 is returned without fetching a token.
    FirebaseUser user = AuthUtil.getCurrentUser();
    if (user == null) {
      return 0;
    }
    // getIdToken(false) reuses the cached token unless it has expired, so claims can be stale; a
    // timeout throws TimeoutException.
    IdTokenResult result = Tasks.await(user.getIdToken(false), timeoutMs, TimeUnit.MILLISECONDS);
    Map<String, Object> claims = result.getClaims();
    Intrinsics.checkNotNullExpressionValue(claims, "result.claims");
    Claims cClaims = new Claims(claims);
    // A token without membership claims yields 0.
    if (cClaims.getMembership() == null) {
      return 0;
    }
    Claims.Membership mc = cClaims.getMembership();
    Intrinsics.checkNotNull(mc);
    return mc.getExpiry();
  }

  /**
   * Check the timestamp against the current time
   * @return true if the timestamp is not in the past
   */
  public final boolean isExpired(long timestamp) {
    return timestamp >= System.currentTimeMillis();
  }

  /**
   * Get the unix timestamp of membership from the firestore cache
   * @return unix time in ms or 0 if unavailable
   */
  public final long getExpiryFromFirestore(
          long timeoutMs
  ) throws InterruptedException, ExecutionException, TimeoutException {
    FirebaseUser user = AuthUtil.getCurrentUser();
    if (user == null) {
      return 0;
    }
    // Reads only the local Firestore cache, never the server; a cache miss can surface as
    // ExecutionException rather than 0.
    Task<DocumentSnapshot> task1 = FirebaseFirestore.getInstance()
            .collection("users").document(user.getUid())
            .get(Source.CACHE);
    Intrinsics.checkNotNullExpressionValue(task1, "getInstance().collection\u2026       .get(Source.CACHE)");
    DocumentSnapshot result = Tasks.await(task1, timeoutMs, TimeUnit.MILLISECONDS);
    // A document known to be absent yields 0.
    if(!result.exists()){
      return 0;
    }
    Intrinsics.checkNotNullExpressionValue(result, "snapshot");
    FirebaseUserDoc obj = result.toObject(FirebaseUserDoc.class);
    if (null == obj) {
      return 0;
    }
    // Java null-safe gymnastics
    FirebaseUserDoc.UserClaimsData claims1 = obj.getClaims();
    // A missing claims, membership or expiry value at any level yields 0.
    if (null != claims1) {
      FirebaseUserDoc.UserMembershipClaims expiry1 = claims1.getMembership();
      if (null != expiry1) {
        Long expiry2 = expiry1.getExpiry();
        if (null != expiry2) {
          return expiry2;
        }
      }
    }
    return 0;
  }

  private MembershipExpiryReader() {

  }
}
