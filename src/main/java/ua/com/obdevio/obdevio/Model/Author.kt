/*
 * Holds author details parsed from JSON; every field is nullable, including the poem list.
 */
package ua.com.obdevio.obdevio.Model

data class Author(
        val id: Int?,
        val name: String?,
        val occupation: String?,
        val birth: String?,
        val death: String?,
        val imagePath: String?,
        val bio: String?,
        val poems: ArrayList<Poem>?
)
