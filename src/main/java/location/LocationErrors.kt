package location

/** The failures of a location lookup that the answer to a location request tells apart. */
object LocationErrors {
    class NoPermissionException(message: String = "Location permission denied") : Exception(message)

    class LocationException(message: String = "Unable to get location") : Exception(message)
}
