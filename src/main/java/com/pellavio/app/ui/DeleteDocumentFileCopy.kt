package com.pellavio.app.ui

private suspend fun deleteDocumentFile(file: kotlin.jvm.internal.Ref.ObjectRef<java.io.File>): Boolean?
{
// Returns null for an empty reference, else the delete result.
return file.element?.delete()

}
