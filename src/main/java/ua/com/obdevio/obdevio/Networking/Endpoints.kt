package ua.com.obdevio.obdevio.Networking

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
