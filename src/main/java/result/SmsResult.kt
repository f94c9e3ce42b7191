package result

import action.Blocked

/** The outcome of sending an SMS. */
open class SmsResult(success: Boolean, message: String? = null) : OperationResult(success, message)

/** The device can't send SMS. */
class DeviceUnsupported(message: String) : SmsResult(false, message), Blocked

/** A permission that sending needs is not granted; the message names it. */
class PermissionMissing(permission: String) : SmsResult(false, "Missing permission - $permission"), Blocked
