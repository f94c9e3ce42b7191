package result

import action.ActionOutcome
import com.google.gson.annotations.Expose

/** The outcome of an operation: success and a message, both exposed to Gson. */
open class OperationResult(
    @field:Expose var success: Boolean = false,
    @field:Expose override var message: String? = null
) : ActionOutcome {
    override val isSuccess: Boolean
        get() = success
}
