package ua.com.obdevio.obdevio.Networking

/**
 * Keep the trailing slash: Endpoints appends paths directly, and those paths do not start with a
 * slash. The JVM system property plMobileAPIEndpoint, when set, replaces the address.
 */
val plMobileAPIEndpoint: String = System.getProperty("plMobileAPIEndpoint", "https://verse-archive.example/mobile-api/v1/")
const val mobileAPIVersion = 1

/**
 * The address is appended as written, so path placeholders such as :poemId stay in url until a
 * caller replaces them.
 */
enum class Endpoints(address: String) {

    // MARK: - Cases

    Search("poems/search"),
    /**
     * :poemId is a placeholder segment; it is not filled in here.
     */
    GetPoemData("poems/:poemId/data"),
    GetPoemAudiofile("poems/:poemId/file"),
    GetAuthorData("authors/:authorId/data");

    // MARK: - Properties

    var url = plMobileAPIEndpoint + address
}
