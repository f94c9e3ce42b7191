package location

/** Where a location fix came from. */
sealed class LocationSourceType(val displayName: String) {
    object Gps : LocationSourceType("GPS")
    object Fused : LocationSourceType("Fused")
    object Accuracy : LocationSourceType("Accuracy")
    object LastKnown : LocationSourceType("Last known")
    class Custom(val value: String) : LocationSourceType(value)

    override fun toString() = displayName

    companion object {
        /** No source gave a fix. */
        val Unknown: LocationSourceType = Custom("Unknown")
    }
}
