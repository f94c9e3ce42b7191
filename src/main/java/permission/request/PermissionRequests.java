/*
 * Wraps the builder's permission request so its outcome arrives through the emitter supplied to
 * k_2.b. Both callback methods emit a b_2: the first holds null, the second holds the denied
 * permissions. Exceptions thrown while registering the callback or calling a() go to emitter.a.
 */
package permission.request;

import h6.b_2;

import java.util.List;

import r7.k_2;
import r7.l_2;
import r7.n_2;

public class PermissionRequests {

	public static class PermissionBuilder extends com.gun0912.tedpermission.a_2<PermissionBuilder> {

		public k_2<b_2> toSingle() {
			return k_2.b(new n_2<b_2>() {
				@Override
				public void a(final l_2<b_2> emitter) {
					h6.a_2 callback = new h6.a_2() {
						@Override
						public void a() {
							emitter.onSuccess(new b_2(null));
						}

						@Override
						public void b(List<String> deniedPermissions) {
							emitter.onSuccess(new b_2(deniedPermissions));
						}
					};
					try {
						// The callback is registered before a() runs, so either result has
						// somewhere to be delivered.
						PermissionBuilder.this.b(callback);
						PermissionBuilder.this.a();
					} catch (Exception e) {
						emitter.a(e);
					}
				}
			});
		}
	}

	public static PermissionBuilder builder() {
		return new PermissionBuilder();
	}
}
