package action

/**
 * What an action came to: whether it succeeded and, when it did not, a message that says why.
 * Blocked outcomes never ran (no permission, no device support); Failed ones ran and failed.
 */
interface ActionOutcome {
    val isSuccess: Boolean
    val message: String?
}

interface Blocked : ActionOutcome

interface Failed : ActionOutcome
