/*
 * Saves a copy of a stored group with a new name and description and, when given, a new image url.
 */
package com.pellavio.app.ui

internal class UpdateGroupDetails(
    private val viewModel: MainViewModel,
    private val groupId: String,
    private val newImageUrl: String?,
    private val newName: String,
    private val newDescription: String?,
) {
    suspend fun run() {
        val group = viewModel.groupDao.getGroupById(groupId)
        // An unknown group id is ignored. A null description clears the old one, while a null
        // image url keeps it.
        if (group != null) {
            viewModel.groupDao.insertGroup(group.copy(
                name = newName,
                groupImageUrl = newImageUrl ?: group.groupImageUrl,
                description = newDescription
            ))
        }
    }
}
