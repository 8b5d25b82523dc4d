package ua.com.obdevio.obdevio.Networking

/**
 * Keep the trailing slash: Endpoints appends paths directly, and those paths do not start with a
 * slash. The JVM system property plMobileAPIEndpoint, when set, replaces the address.
 */
val plMobileAPIEndpoint: String = System.getProperty("plMobileAPIEndpoint", "https://verse-archive.example/mobile-api/v1/")
const val mobileAPIVersion = 1
