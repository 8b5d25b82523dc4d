/*
 * Holds one poem as Gson parses it; every field, nested author included, is nullable.
 */
package ua.com.obdevio.obdevio.Model

data class Poem(val id: Int?,
                val title: String?,
                val author: Author?,
                val lyrics: String?,
                val hasAudio: Boolean?,
                val isLiked: Boolean?) {
}
