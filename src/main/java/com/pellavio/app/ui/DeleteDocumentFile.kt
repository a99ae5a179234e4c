package com.pellavio.app.ui

private suspend fun deleteDocumentFile(file: kotlin.jvm.internal.Ref.ObjectRef<java.io.File>): Boolean?
{
// Null when the reference holds no file; otherwise whether deletion succeeded.
return file.element?.delete()

}
